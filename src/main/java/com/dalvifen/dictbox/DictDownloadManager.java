/*
 * Keeps two sets of translate-model language ids, installed and downloading, plus a list of
 * listeners. refreshDownloadedModels replaces installed with what the model manager reports.
 * download adds an id to downloading, then on success moves it to installed; on failure it drops
 * the id and calls onDownloadFailed. Every change ends with onDownloadStateChanged on each
 * listener. Callers pass language codes, and getLanguageId maps them to ids, with -1 meaning no
 * model.
 */
package com.dalvifen.dictbox;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateModelManager;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * On-device translation models (Firebase ML translate): which languages are downloaded, which are
 * downloading, and their download. Listeners hear every change on the main thread.
 */
public class DictDownloadManager {

    public interface DownloadListener {
        void onDownloadStateChanged();
        void onDownloadFailed(int code);
        void onDownloadProgress(int code);
    }

    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot each create
     * an instance.
     */
    private static DictDownloadManager instance;

    /**
     * The sets are not synchronized. Tasks listeners added without an executor run on the main
     * thread, so the asynchronous updates happen there.
     */
    private final Set<Integer> installed = new HashSet<>();
    private final Set<Integer> downloading = new HashSet<>();
    /**
     * addListener skips duplicates, so a listener added twice is called once and is removed by a
     * single removeListener.
     */
    private final List<DownloadListener> listeners = new ArrayList<>();

    public static synchronized DictDownloadManager getInstance() {
        if (instance == null) {
            instance = new DictDownloadManager();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    private void notifyStateChanged() {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (DownloadListener l : new ArrayList<>(listeners)) {
            l.onDownloadStateChanged();
        }
    }

    /**
     * "zh_CN", "pt-BR" and the like become the bare language code the models use.
     */
    public String normalizeLang(String code) {
        if (code == null) {
            return "";
        }
        // For example, 'zh_CN' splits to 'zh' and 'PT-br' becomes 'pt'. An empty code stays ''.
        return code.split("[_-]")[0].toLowerCase();
    }

    /**
     * The model id of a language code, -1 when no model exists for it.
     */
    public int getLanguageId(String code) {
        Integer id = FirebaseTranslateLanguage.languageForLanguageCode(normalizeLang(code));
        // A null answer means no model exists for the code, and that includes the '' that a null
        // code becomes.
        return id == null ? -1 : id;
    }

    public boolean isInstalled(int langId) {
        return installed.contains(langId);
    }

    public boolean isDownloading(int langId) {
        return downloading.contains(langId);
    }

    public boolean areBothDownloaded(String src, String tgt) {
        int s = getLanguageId(src);
        int t = getLanguageId(tgt);
        // Both codes must map to a model, and both models must be in installed. For example,
        // 'en-US' and 'zh_CN' need the 'en' and 'zh' models.
        return s != -1 && t != -1 && isInstalled(s) && isInstalled(t);
    }

    /**
     * This changes only the local set and does not remove the model from the device.
     */
    public void markUninstalled(int langId) {
        installed.remove(langId);
        notifyStateChanged();
    }

    /**
     * Asks the model manager which models are on the device.
     */
    public void refreshDownloadedModels() {
        try {
            // No failure listener is attached, so if the query fails, installed keeps its old
            // contents.
            FirebaseTranslateModelManager.getInstance().getAvailableModels(FirebaseApp.getInstance())
                    .addOnSuccessListener(new OnSuccessListener<Set<FirebaseTranslateRemoteModel>>() {
                        @Override
                        public void onSuccess(Set<FirebaseTranslateRemoteModel> models) {
                            // Clearing first makes installed match the device's report exactly,
                            // including dropping models that are gone.
                            installed.clear();
                            for (FirebaseTranslateRemoteModel model : models) {
                                installed.add(model.getLanguage());
                            }
                            notifyStateChanged();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void download(final int langId) {
        // A -1 id, a download in progress or an installed model each make this call do nothing, so
        // repeated requests start only one download.
        if (langId == -1 || isDownloading(langId) || isInstalled(langId)) {
            return;
        }
        downloading.add(langId);
        // Listeners are told before the request starts, so they can show the downloading state at
        // once.
        notifyStateChanged();
        try {
            FirebaseTranslateModelManager.getInstance()
                    .downloadRemoteModelIfNeeded(new FirebaseTranslateRemoteModel.Builder(langId).build())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            downloading.remove(langId);
                            installed.add(langId);
                            notifyStateChanged();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            downloadFailed(langId);
                        }
                    });
        } catch (Exception e) {
            // A synchronous throw gets the same handling as an asynchronous failure.
            e.printStackTrace();
            downloadFailed(langId);
        }
    }

    private void downloadFailed(int langId) {
        downloading.remove(langId);
        // onDownloadFailed is called before the state-change call, and by then the id has already
        // left downloading.
        for (DownloadListener l : new ArrayList<>(listeners)) {
            l.onDownloadFailed(langId);
        }
        notifyStateChanged();
    }

    /**
     * Downloads the models of both languages of a translation pair.
     */
    public void downloadLanguagePair(String src, String tgt) {
        // Each side is skipped on its own when it is unknown, installed or downloading. A pair
        // where one model is already present therefore downloads only the other.
        download(getLanguageId(src));
        download(getLanguageId(tgt));
    }
}
