// Stand-in for NativeAdsManager of the maker's AdMob native-ads library
// (com.dictbox.admobnativeadsadvancelib, not on Maven Central). No ad loads here: loadAds tells the
// listener onAdsFailed() on the main looper and loadedAds stays empty.
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {
    public interface AdsListener {
        void onAdsFailed();

        void onAdsLoaded();
    }

    /** One loaded native ad. */
    public static class LoadedAd {
        public UnifiedNativeAd nativeAd;
    }

    public final List<LoadedAd> loadedAds = new ArrayList<LoadedAd>();

    private AdsListener listener;

    public NativeAdsManager(Context context) {
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }

    public void setAdsCount(int count) {
    }

    public void loadAds(String adUnitId) {
        final AdsListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                l.onAdsFailed();
            }
        });
    }
}
