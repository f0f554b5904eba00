/*
 * Wraps a NativeAdsManager for a single native ad. load starts a request whose callbacks set
 * loaded, isLoaded checks that an ad really arrived, getView wraps that ad once in a TemplateView,
 * and show puts the view in a full-screen dialog over the current activity. Dismissing the dialog
 * clears loaded, so load has to succeed again before the next show, and the listener hears of each
 * close.
 */
package com.dalvifen.dictbox.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dalvifen.dictbox.DictBoxApp;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.ads.nativetemplates.TemplateView;

/**
 * One full-screen native ad, the fallback when no interstitial is loaded: load, then show it in a
 * full-screen dialog; closing the dialog calls the listener's onAdClosed.
 */
public class NativeAdHolder {

    public interface Listener {
        void onAdClosed();
    }

    Context context;
    Listener listener;
    NativeAdsManager manager;
    boolean loaded;
    TemplateView view;

    public NativeAdHolder(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        // Each load makes a fresh manager, and the previous manager's callbacks no longer update
        // this holder's state through it.
        loaded = false;
        manager = new NativeAdsManager(context);
        manager.setListener(new NativeAdsManager.AdsListener() {
            @Override
            public void onAdsFailed() {
                loaded = false;
            }

            @Override
            public void onAdsLoaded() {
                loaded = true;
            }
        });
        // One ad is enough, since getView only ever uses the first loaded ad.
        manager.setAdsCount(1);
        manager.loadAds(DictBoxApp.getAdmobNativeId());
    }

    public boolean isLoaded() {
        // Both the flag and the manager's ad list must agree, so a success callback that leaves no
        // ad in the list still counts as not loaded.
        return loaded && manager != null && manager.loadedAds.size() > 0;
    }

    public View getView() {
        if (!isLoaded()) {
            return null;
        }
        if (view == null) {
            view = new TemplateView(context);
            view.setNativeAd(manager.loadedAds.get(0).nativeAd);
        }
        return view;
    }

    public void show() {
        View adView = getView();
        Context activity = DictBoxApp.getInstance().getCurrentActivity();
        // Nothing is shown without a loaded ad or a foreground activity, since the dialog is built
        // on the activity.
        if (adView == null || activity == null) {
            return;
        }
        // The cached view may still sit in an earlier dialog; a view can have only one parent, so
        // it is detached before setContentView.
        if (adView.getParent() != null) {
            ((android.view.ViewGroup) adView.getParent()).removeView(adView);
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Marks the ad as used, so isLoaded and getView report nothing until a new load
                // succeeds.
                loaded = false;
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();
    }
}
