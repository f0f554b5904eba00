/*
 * Robolectric tests for the ongoing quick-search notification. One test checks that MainActivity
 * posts it at launch, that its content intent opens a quick-search dialog, and that the Settings
 * row switch removes it and posts it again. The other checks that nothing is posted when the
 * setting is off beforehand or its channel is blocked, and that switching on over a blocked
 * channel raises an alert dialog instead. quickSearch finds the notification by its flags rather
 * than by id. clickNotificationSwitch locates the row by its SettingKey. After each test, the
 * service cleanup of FloatingSearchTest runs.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dalvifen.dictbox.AppDriver;
import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.model.SettingItem;
import com.dalvifen.dictbox.ui.SettingsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class QuickSearchNotificationTest {

	@After
	public void endServices() {
		// Reuses FloatingSearchTest's cleanup on a fresh instance so that no service started here
		// outlives the test.
		new FloatingSearchTest().endServices();
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The ongoing quick-search notification, or null. */
	static Notification quickSearch() {
		// The first notification that is both ongoing and has a content intent counts as the
		// quick-search one; null means none is posted.
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && n.contentIntent != null)
				return n;
		}
		return null;
	}

	/** Clicks the switch of the quick-search notification row of the Settings screen. */
	static void clickNotificationSwitch(PreferenceActivity settings) {
		ListView rows = settings.findViewById(R.id.listWords);
		rows.measure(0, 0);
		// A 4000-pixel height lays out enough rows for the notification row to get a child view;
		// subtracting getFirstVisiblePosition turns the adapter position into a child index.
		rows.layout(0, 0, 480, 4000);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((SettingItem) rows.getItemAtPosition(i)).key == SettingsAdapter.SettingKey.QUICK_TRANSLATE_NOTIFICATION) {
				rows.getChildAt(i - rows.getFirstVisiblePosition()).findViewById(R.id.switchButton).performClick();
				AppDriver.settle();
				return;
			}
		}
		// Reached only when no row has the QUICK_TRANSLATE_NOTIFICATION key.
		throw new AssertionError("no notification row");
	}

	@Test
	public void theNotificationIsPostedAtLaunchOpensQuickSearchAndFollowsTheSettingsSwitch() {
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = AppDriver.startMain();
		Notification posted = quickSearch();
		assertNotNull("no quick-search notification at launch", posted);

		// The intent wrapped in the notification's PendingIntent is replayed through
		// FloatingSearchTest.startAsked, as a tap would deliver it.
		Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
		FloatingSearchTest.startAsked(tapped);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("tapping the notification opened no window", dialog != null && dialog.isShowing());
		// Cancelling the dialog keeps it from being taken as the latest dialog later on.
		dialog.cancel();

		AppDriver.clickDrawerItem(main, 5);
		PreferenceActivity settings = Robolectric
				.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		clickNotificationSwitch(settings);
		// The stored key records the off state, so switching the notification off sets it to true.
		assertTrue(DictBoxApp.getPreferences().optBoolean(AppKeys.disabledQuickTranslateNotificationKey));
		assertNull("switching off left the notification", quickSearch());
		clickNotificationSwitch(settings);
		assertNotNull("switching on posted no notification", quickSearch());
	}

	@Test
	public void nothingIsPostedWhenTheSettingIsOffOrTheChannelIsBlockedWhichTheSwitchReports() {
		DictBoxApp.putPreference(AppKeys.disabledQuickTranslateNotificationKey, true);
		AppDriver.startMain();
		assertNull("posted though switched off", quickSearch());

		DictBoxApp.putPreference(AppKeys.disabledQuickTranslateNotificationKey, false);
		// A channel with the id quick_search and IMPORTANCE_NONE is created before launch, so the
		// channel the notification is expected to use is already blocked.
		notifications().createNotificationChannel(
				new NotificationChannel("quick_search", "Quick search", NotificationManager.IMPORTANCE_NONE));
		MainActivity main = AppDriver.startMain();
		assertNull("posted on a blocked channel", quickSearch());

		AppDriver.clickDrawerItem(main, 5);
		PreferenceActivity settings = Robolectric
				.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		clickNotificationSwitch(settings);
		// Two clicks turn the switch off and on again; the setting ends on, but nothing is posted
		// on the blocked channel and an alert dialog is expected to report it.
		clickNotificationSwitch(settings);
		assertFalse(DictBoxApp.getPreferences().optBoolean(AppKeys.disabledQuickTranslateNotificationKey));
		assertNull(quickSearch());
		assertTrue("the blocked channel was not reported", ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
