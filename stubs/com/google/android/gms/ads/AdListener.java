// Stand-in for AdMob's com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not on Maven
// Central). Here an ad only ever fails to load, so onAdFailedToLoad is the callback that is heard.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
