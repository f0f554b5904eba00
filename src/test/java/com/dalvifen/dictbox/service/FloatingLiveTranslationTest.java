/*
 * Tests live translation, where a running ServiceFloating watches the clipboard. With the switch
 * on, a copied word shows a bubble whose window looks the word up, and one-step mode opens the
 * window at once. Without the overlay permission, the switch first sends the user to the system
 * setting. Under Robolectric the app's request to start the service is only recorded, so each test
 * starts it through FloatingSearchTest.startAsked. That method's shared list lets the @After
 * method destroy every started service.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvifen.dictbox.AppDriver;
import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.activity.LiveTranslationActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class FloatingLiveTranslationTest {

	@After
	public void endServices() {
		// Uses FloatingSearchTest's cleanup, which destroys the services recorded in its static
		// list of started controllers.
		new FloatingSearchTest().endServices();
	}

	/**
	 * Sets the primary clip and settles the looper, so the service's clipboard handling runs
	 * before the caller checks.
	 */
	static void copy(String text) {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", text));
		AppDriver.settle();
	}

	/**
	 * Completes the window's pending page loads and returns the text of the last setMeaningContent
	 * call, or null when none was made.
	 */
	static String meaningShown(Dialog dialog) {
		WebView page = dialog.findViewById(R.id.webViewMeanings);
		AppDriver.finishPageLoads(page);
		String shown = AppDriver.lastCall(page, "setMeaningContent");
		return shown == null ? null : AppDriver.pageText(shown);
	}

	/**
	 * Sends a down and an up event 50 ms apart at 10,10 in the view's coordinates, which makes a
	 * short tap rather than a drag.
	 */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.settle();
	}

	@Test
	public void withLiveTranslationOnACopiedWordOpensTheBubbleWhoseWindowLooksItUp() {
		ShadowSettings.setCanDrawOverlays(true);
		AppDriver.startMain();
		LiveTranslationActivity screen = Robolectric.buildActivity(LiveTranslationActivity.class).setup().get();
		screen.findViewById(R.id.switchLiveTranslation).performClick();
		assertTrue(DictBoxApp.getPreferences().optBoolean(AppKeys.liveTranslationEnabledKey));
		// Turning the switch on records a start of ServiceFloating, and startAsked runs it as the
		// system would.
		FloatingSearchTest.startAsked(FloatingSearchTest.lastStarted(ServiceFloating.class));

		copy("apple");
		// The bubble is the overlay window sized to wrap its content.
		View bubble = FloatingSearchTest.window(WindowManager.LayoutParams.WRAP_CONTENT);
		assertNotNull("copying showed no bubble", bubble);
		tap(bubble);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("the bubble opened no window", dialog != null && dialog.isShowing());
		assertTrue(meaningShown(dialog).contains("The round fruit of a tree"));
	}

	@Test
	public void oneStepOpensTheWindowAtOnceTheSameClipIsNotLookedUpTwiceAndTheSwitchStopsTheService() {
		ShadowSettings.setCanDrawOverlays(true);
		AppDriver.startMain();
		LiveTranslationActivity screen = Robolectric.buildActivity(LiveTranslationActivity.class).setup().get();
		screen.findViewById(R.id.switchLiveTranslation).performClick();
		screen.findViewById(R.id.switchOneStep).performClick();
		assertTrue(DictBoxApp.getPreferences().optBoolean(AppKeys.showLiveTranslationOneStepKey));
		FloatingSearchTest.startAsked(FloatingSearchTest.lastStarted(ServiceFloating.class));

		copy("dog");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("one step opened no window", dialog != null && dialog.isShowing());
		assertTrue(meaningShown(dialog).contains("A four-legged animal"));
		dialog.cancel();
		AppDriver.settle();

		// The same clip is still on the clipboard when the window reopens. The search box must
		// still be empty after 200 ms, which shows the clip is not looked up twice.
		FloatingSearchTest.openWindow();
		Dialog again = ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		AppDriver.settle();
		assertEquals("the old clip was looked up again", "", ((EditText) again.findViewById(R.id.editTextWord)).getText().toString());
		again.cancel();

		// Turning the switch off stops the service through the application, which records the
		// stop.
		screen.findViewById(R.id.switchLiveTranslation).performClick();
		assertFalse(DictBoxApp.getPreferences().optBoolean(AppKeys.liveTranslationEnabledKey));
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(ServiceFloating.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void withoutTheOverlayPermissionTurningItOnAsksForItAndTheServiceStartsOnReturnAndAtLaunch() {
		ShadowSettings.setCanDrawOverlays(false);
		AppDriver.startMain();
		ActivityController<LiveTranslationActivity> c = Robolectric.buildActivity(LiveTranslationActivity.class).setup();
		c.get().findViewById(R.id.switchLiveTranslation).performClick();
		// Without the permission, the switch opens the overlay-permission setting and starts no
		// service.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(c.get()).getNextStartedActivity().getAction());
		assertNull(FloatingSearchTest.lastStarted(ServiceFloating.class));

		ShadowSettings.setCanDrawOverlays(true);
		// Pausing and resuming stands for the return from the setting. With the permission now
		// granted, the service is started at that point.
		c.pause().resume();
		assertNotNull("no service on return from the permission screen", FloatingSearchTest.lastStarted(ServiceFloating.class));
		// Clearing the record ensures that the next recorded start comes from the new launch.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		AppDriver.startMain();
		assertNotNull("no service at launch", FloatingSearchTest.lastStarted(ServiceFloating.class));
	}
}
