// Stand-in for com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel
// (Firebase ML Kit on-device translation, not on Maven Central): names the model of one language.
package com.google.firebase.ml.naturallanguage.translate;

/**
 * Without equals, two models of one language differ; the library's compare equal.
 */
public class FirebaseTranslateRemoteModel {
    private final int language;

    private FirebaseTranslateRemoteModel(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }

    public static class Builder {
        private final int language;

        public Builder(int language) {
            this.language = language;
        }

        public FirebaseTranslateRemoteModel build() {
            return new FirebaseTranslateRemoteModel(language);
        }
    }
}
