/*
 * Stand-in for ML Kit's recognizer options; here it names the tesseract languages to read.
 */
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getLanguages();
}
