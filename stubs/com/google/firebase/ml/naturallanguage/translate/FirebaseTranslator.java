// Stand-in for com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator (Firebase ML Kit
// on-device translation, not on Maven Central). No language model can be downloaded here, so every
// translation ends in failure.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseTranslator {
    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        // Fails even with models given to setDownloadedModelsForTest; the library translates once
        // both are downloaded.
        return Tasks.forException(new FirebaseException("No translation model for "
                + FirebaseTranslateLanguage.languageCodeForLanguage(options.getSourceLanguage()) + " -> "
                + FirebaseTranslateLanguage.languageCodeForLanguage(options.getTargetLanguage())
                + " is downloaded"));
    }
}
