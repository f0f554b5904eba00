/*
 * Serializes app data to JSON and uploads it to Dropbox as a timestamped file on a background
 * thread, then shows a toast with the outcome. doInBackground hands its String params to
 * runBackup. runBackup notifies the callback, checks for a saved token, builds BackupData and
 * calls uploadBackup. The token check also initializes the shared Dropbox client. onPostExecute
 * passes the Boolean to showResult on the UI thread, which toasts and then notifies the callback.
 * Every failure ends as false: no token, empty JSON, no client, or an I/O or Dropbox error.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.BackupData;
import com.dalvifen.dictbox.model.DropboxHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DropboxBackupTask extends AsyncTask<String , Void, Boolean >{

    private String key = "";
    private String value = "";
    /**
     * Optional; both hooks are skipped when it is null.
     */
    public TaskCallback callback;

    @Override
    protected Boolean doInBackground(String... params) {
        return runBackup(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * A non-empty token initializes the client that uploadBackup later fetches from DropboxHelper,
     * so this check must run before uploading; an empty token leaves the client alone and returns
     * false.
     */
    public boolean hasDropboxToken() {
        String token = DictBoxApp.getPreferences().optString("DROPBOX_TOKEN_V2");
        if (!token.equals("")) {
            DropboxHelper.initClient(token) ;
            return true;
        } else {
            return false;
        }
    }

    private boolean uploadBackup(String backupJson) {

        try {
            // The name carries the current local time to the second, so backups made in different
            // seconds get different paths; OVERWRITE only applies when two land in the same
            // second.
            String filename = "backup - " + new SimpleDateFormat("yyyy:MM:dd-HHmmss").format(new Date()) + ".json";
            ByteArrayInputStream in = new ByteArrayInputStream(backupJson.getBytes("UTF-8"));
            DbxClientV2 dbxClientV2 =DropboxHelper.getClient();
            // A null client is reported as a failed backup rather than thrown.
            if (dbxClientV2 != null) {
                dbxClientV2.files().uploadBuilder("/autobackup/" + filename).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                return true;
            } else{
                return false;
            }

        } catch (IOException e) {
            // Both failure kinds are only logged and fall through to return false.
            Log.d("text", "error" + e.getMessage());
        } catch (DbxException e) {
            Log.d("text", "error" + e.getMessage());
        }

        return false;
    }

    /**
     * Needs at least two params; fewer throws ArrayIndexOutOfBoundsException before the callback
     * runs.
     */
    protected Boolean runBackup(String ...param) {
        key = param[0];
        value = param[1];
        // onTaskStarted runs on the background thread, while onTaskFinished runs on the UI thread
        // from onPostExecute.
        if (callback != null) {
            callback.onTaskStarted();
        }
        if (hasDropboxToken()) {
            // Only @Expose-annotated fields of BackupData are written, because the Gson builder
            // excludes all others.
            BackupData backupData = new BackupData(true);

            String json = "";
            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                json = gson.toJson(backupData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty string marks a serialization failure caught above, so no upload is
            // attempted.
            if (!json.equals("")) {
                return uploadBackup(json);
            }
        }
        return false;
    }


    protected void showResult(Boolean result) {

        // Calls AsyncTask's own onPostExecute rather than this class's override, so showResult
        // does not recurse.
        super.onPostExecute(result);
        if (result) {
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Backup succeeded", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Backup failed", Toast.LENGTH_SHORT).show();
        }
        // Runs after the toast, on the UI thread.
        if (callback != null) {
            callback.onTaskFinished();
        }

    }
}
