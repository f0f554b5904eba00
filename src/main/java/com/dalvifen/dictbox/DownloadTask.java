/*
 * Reads the whole response body into memory in 8 KB reads, checking for cancellation after each
 * read, and returns it as text. A non-200 status or any exception gives null. onPostExecute stores
 * the text in result and reports success when it is not null. A cancelled task reports failure
 * through onCancelled instead, so the listener gets exactly one onFinished.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the content of one url (params[0]) into result, reporting the percent read and then
 * success or failure to listener. offline marks a request for the offline dictionaries list.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    public interface Listener {
        void onProgress(DownloadTask task, int percent);
        void onFinished(DownloadTask task, boolean success);
    }

    public Listener listener;
    public boolean offline;
    /**
     * url is set from params[0] on the worker thread. Listeners such as DictsManagerActivity
     * compare it to tell their requests apart.
     */
    public String url;
    // The downloaded text, null until the task succeeds.
    public String result;

    @Override
    protected String doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // This is -1 when the server sends no length, and then no progress is published.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Cancellation is seen only after a read returns, so a stalled read waits for the
                // read timeout first.
                if (isCancelled()) {
                    in.close();
                    return null;
                }
                out.write(buffer, 0, n);
                read += n;
                if (total > 0) {
                    // The long multiply comes before the divide; for example, 4096 bytes read of
                    // 8192 gives 50.
                    publishProgress((int) (read * 100 / total));
                }
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(String data) {
        result = data;
        if (listener != null) {
            listener.onFinished(this, data != null);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onFinished(this, false);
        }
    }
}
