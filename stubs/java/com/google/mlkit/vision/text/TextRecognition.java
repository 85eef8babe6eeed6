/*
 * Stand-in for ML Kit's TextRecognition entry point: gives a recognizer for the options' script.
 */
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getLanguages());
    }
}
