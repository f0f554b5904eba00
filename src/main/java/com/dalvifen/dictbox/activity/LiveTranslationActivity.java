/*
 * Mirrors two stored booleans in two switches and keeps ServiceFloating running to match the first
 * one. Turning live translation on starts the service at once when overlays may be drawn.
 * Otherwise, on API 23 and later, it sends the user to the system overlay permission screen, and
 * onResume starts the service once DictBoxApp.isOverlayEnabled reports true.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.service.ServiceFloating;

/**
 * Live translation: ServiceFloating watches the clipboard while AppKeys.liveTranslationEnabledKey
 * is on. The second switch opens its dialog at once instead of the bubble.
 */
public class LiveTranslationActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	SwitchCompat liveSwitch;
	SwitchCompat oneStepSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_translation);
		liveSwitch = (SwitchCompat) findViewById(R.id.switchLiveTranslation);
		oneStepSwitch = (SwitchCompat) findViewById(R.id.switchOneStep);
		liveSwitch.setChecked(DictBoxApp.getPreferences().optBoolean(AppKeys.liveTranslationEnabledKey, false));
		oneStepSwitch.setChecked(DictBoxApp.getPreferences().optBoolean(AppKeys.showLiveTranslationOneStepKey, false));
		// Listeners are attached after setChecked, so restoring the stored state neither writes
		// preferences nor starts the service.
		liveSwitch.setOnCheckedChangeListener(this);
		oneStepSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from the overlay permission screen
		if (DictBoxApp.isOverlayEnabled()) {
			startService(new Intent(this, ServiceFloating.class));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The one-step switch only stores its preference and leaves the service as it is.
		if (buttonView == oneStepSwitch) {
			DictBoxApp.putPreference(AppKeys.showLiveTranslationOneStepKey, isChecked);
			DictBoxApp.savePreferences();
			return;
		}
		DictBoxApp.putPreference(AppKeys.liveTranslationEnabledKey, isChecked);
		DictBoxApp.savePreferences();
		if (!isChecked) {
			stopService(new Intent(this, ServiceFloating.class));
		} else if (!DictBoxApp.canDrawOverlays() && Build.VERSION.SDK_INT >= 23) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
		} else {
			startService(new Intent(this, ServiceFloating.class));
		}
	}
}
