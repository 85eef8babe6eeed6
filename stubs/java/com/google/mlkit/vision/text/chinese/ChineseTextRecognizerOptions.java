/*
 * Stand-in for ML Kit's Chinese recognizer options: simplified Chinese with Latin text.
 */
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    @Override public String getLanguages() { return "chi_sim+eng"; }

    public static class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }
}
