// Stand-in for AdMob's com.google.android.gms.ads.reward.RewardedVideoAd (Google Mobile Ads SDK,
// not on Maven Central). Nothing is ever loaded: loadAd makes the listener hear
// onRewardedVideoAdFailedToLoad on the main looper, isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A class in this stub, whereas the SDK declares RewardedVideoAd as an interface got from
 * MobileAds.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final RewardedVideoAdListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
