// Stand-in for com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateModelManager
// (Firebase ML Kit on-device translation, not on Maven Central). No model can be downloaded here:
// a download ends in failure, the set of downloaded models is empty unless a test puts models on
// the "device" with setDownloadedModelsForTest, and deleting one removes it and succeeds.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.HashSet;
import java.util.Set;

public class FirebaseTranslateModelManager {
    private static FirebaseTranslateModelManager instance;
    private static final Set<Integer> downloaded = new HashSet<Integer>();

    /** The models the device holds (languages as FirebaseTranslateLanguage numbers them). */
    public static synchronized void setDownloadedModelsForTest(Integer... languages) {
        downloaded.clear();
        downloaded.addAll(java.util.Arrays.asList(languages));
    }

    private FirebaseTranslateModelManager() {
    }

    public static synchronized FirebaseTranslateModelManager getInstance() {
        if (instance == null) {
            instance = new FirebaseTranslateModelManager();
        }
        return instance;
    }

    /**
     * The app is ignored here.
     */
    public Task<Set<FirebaseTranslateRemoteModel>> getAvailableModels(FirebaseApp app) {
        Set<FirebaseTranslateRemoteModel> models = new HashSet<FirebaseTranslateRemoteModel>();
        synchronized (FirebaseTranslateModelManager.class) {
            for (Integer language : downloaded) {
                models.add(new FirebaseTranslateRemoteModel.Builder(language).build());
            }
        }
        return Tasks.forResult(models);
    }

    public Task<Void> downloadRemoteModelIfNeeded(FirebaseTranslateRemoteModel model) {
        return Tasks.forException(new FirebaseException("The "
                + FirebaseTranslateLanguage.languageCodeForLanguage(model.getLanguage())
                + " translation model cannot be downloaded here"));
    }

    public Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        synchronized (FirebaseTranslateModelManager.class) {
            downloaded.remove(model.getLanguage());
        }
        return Tasks.forResult(null);
    }
}
