/*
 * Runs the asset install off the main thread. Rates reported by installFromAssets are cut to int
 * on the worker thread and reach listener on the main thread. Completion and cancellation both
 * clear DictBoxApp.configTask.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * First-run set-up: installs the dictionaries bundled in the assets. Unzip progress goes to
 * listener; when done the install flag is stored, DictBoxApp.configTask is cleared and
 * listener.onProgressFinished runs.
 */
public class ConfigTask extends AsyncTask<String, Integer, String> {

    /**
     * listener may be set after execute. Every use checks it for null, so updates sent before it
     * is set are dropped.
     */
    public ProgressCallback listener;
    /**
     * This flag is passed unchanged to installFromAssets.
     */
    boolean copyFromAssets;

    public ConfigTask(boolean copyFromAssets) {
        this.copyFromAssets = copyFromAssets;
    }

    @Override
    protected String doInBackground(String... params) {
        DictionaryManager.installFromAssets(DictBoxApp.getInstance(), new RateListener() {
            @Override
            public void onRateChanged(String dicName, double rate) {
                // The cast truncates, so a rate of 42.9 is published as 42.
                publishProgress((int) rate);
            }
        }, copyFromAssets);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The flag is stored only on normal completion. onCancelled leaves it unset, so a
        // cancelled install is not recorded as finished.
        DictBoxApp.putPreference(AppKeys.finishedInstallDictsFromAssetsKey, true);
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().configTask = null;
        if (listener != null) {
            listener.onProgressFinished();
        }
    }

    @Override
    protected void onCancelled() {
        DictBoxApp.getInstance().configTask = null;
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
