/*
 * Forwards every broadcast it receives to the one listener fixed at construction. The intent is
 * not inspected, so which broadcasts arrive depends only on the filter the receiver is registered
 * with.
 */
package com.dalvifen.dictbox.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's "purchases updated" broadcast and tells its listener, so purchases made
 * outside the app are picked up.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, receiving does nothing.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
