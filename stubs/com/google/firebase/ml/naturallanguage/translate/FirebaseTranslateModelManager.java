// Stand-in for com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateModelManager
// (Firebase ML Kit on-device translation, not on Maven Central). No model can be downloaded here:
// a download ends in failure, the set of downloaded models is empty, and deleting one has nothing
// to remove and succeeds.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.HashSet;
import java.util.Set;

public class FirebaseTranslateModelManager {
    private static FirebaseTranslateModelManager instance;

    private FirebaseTranslateModelManager() {
    }

    public static synchronized FirebaseTranslateModelManager getInstance() {
        if (instance == null) {
            instance = new FirebaseTranslateModelManager();
        }
        return instance;
    }

    public Task<Set<FirebaseTranslateRemoteModel>> getAvailableModels(FirebaseApp app) {
        return Tasks.forResult((Set<FirebaseTranslateRemoteModel>) new HashSet<FirebaseTranslateRemoteModel>());
    }

    public Task<Void> downloadRemoteModelIfNeeded(FirebaseTranslateRemoteModel model) {
        return Tasks.forException(new FirebaseException("The "
                + FirebaseTranslateLanguage.languageCodeForLanguage(model.getLanguage())
                + " translation model cannot be downloaded here"));
    }

    public Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        return Tasks.forResult(null);
    }
}
