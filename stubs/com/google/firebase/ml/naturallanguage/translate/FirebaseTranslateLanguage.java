// Stand-in for com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage (Firebase
// ML Kit on-device translation, not on Maven Central): the languages it supports, numbered in the
// order of their ISO 639-1 codes as the library numbers them (EN = 11).
package com.google.firebase.ml.naturallanguage.translate;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseTranslateLanguage {
    public static final int EN = 11;

    private static final String[] CODES = {
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"};

    /** The language's number, or null when it is not supported. */
    public static Integer languageForLanguageCode(String languageCode) {
        int i = Arrays.asList(CODES).indexOf(languageCode);
        return i < 0 ? null : i;
    }

    public static String languageCodeForLanguage(int language) {
        return language >= 0 && language < CODES.length ? CODES[language] : "";
    }

    public static Set<Integer> getAllLanguages() {
        Set<Integer> all = new LinkedHashSet<Integer>();
        for (int i = 0; i < CODES.length; i++) {
            all.add(i);
        }
        return all;
    }
}
