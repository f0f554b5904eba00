/*
 * Every screen that extends this class registers itself with DictBoxApp on resume and deregisters
 * on pause. Subclasses that override these methods must call super to keep that tracking.
 */
package com.dalvifen.dictbox;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: tells DictBoxApp which activity is in front (session and full-ad
 * timing) and hides the ad container for upgraded users.
 */
public class BaseAdActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        DictBoxApp.getInstance().setCurrentActivity(this);
        DictBoxApp.getInstance().onMainResumed(this);
        hideAdsIfPremium();
    }

    @Override
    protected void onPause() {
        // The pause is recorded while the activity is still registered, and the registration is
        // cleared afterwards.
        DictBoxApp.getInstance().recordMainPause(this);
        DictBoxApp.getInstance().clearCurrentActivity(this);
        super.onPause();
    }

    public void hideAdsIfPremium() {
        View viewAdsContainer = findViewById(R.id.viewAdsContainer);
        // The null check lets screens whose layout has no viewAdsContainer extend this class.
        if (viewAdsContainer != null && DictBoxApp.isUpgraded()) {
            viewAdsContainer.setVisibility(View.GONE);
        }
    }
}
