package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * Base of the background tasks that hand their result to a callback in onPostExecute.
 */
public abstract class CallbackTask extends AsyncTask<Object, Void, Object> {
}
