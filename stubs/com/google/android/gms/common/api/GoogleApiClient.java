// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base, not on
// Maven Central). There are no Google Play services here: a client never connects, and one built
// with enableAutoManage tells its OnConnectionFailedListener so (SERVICE_MISSING) on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public static final class Builder {
        private OnConnectionFailedListener autoManageListener;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManageListener = listener;
            return this;
        }

        /**
         * Callbacks are dropped, so onConnected is never called; the library calls it once the
         * client connects.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        /**
         * The API and its options are ignored.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            final OnConnectionFailedListener l = autoManageListener;
            if (l != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                });
            }
            return new GoogleApiClient();
        }
    }
}
