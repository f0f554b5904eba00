// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, not on
// Maven Central). Nothing is ever loaded: loadAd makes the listener hear onAdFailedToLoad on the
// main looper (isLoading() is true until then), isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped here; the SDK requires one to be set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loading = false;
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** True from loadAd until the listener hears the outcome. */
    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
