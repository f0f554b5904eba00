// Stand-in for com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage (Firebase ML Kit
// natural language, not on Maven Central): hands out on-device translators.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

public class FirebaseNaturalLanguage {
    private static FirebaseNaturalLanguage instance;

    private FirebaseNaturalLanguage() {
    }

    public static synchronized FirebaseNaturalLanguage getInstance() {
        if (instance == null) {
            instance = new FirebaseNaturalLanguage();
        }
        return instance;
    }

    public FirebaseTranslator getTranslator(FirebaseTranslatorOptions options) {
        return new FirebaseTranslator(options);
    }
}
