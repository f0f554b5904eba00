/*
 * Robolectric tests that drive the word overlay the way a user would. The static helpers walk from
 * MainActivity through the drawer into Settings and on to WordOverlaySettingActivity, with
 * nextStarted asserting each hop, and overlayWindow finds the overlay among the views the window
 * manager holds. The first test picks a list through ListFlashCardActivity and hands its result
 * back. It then flips the row switch, builds the OverlayService the switch started, and checks the
 * shown word, its rotation, the tap into MainActivity and the stop. The other tests cover picks
 * that carry no list, an empty list, and a denied overlay permission. Robolectric neither passes
 * activity results between separately built activities nor runs started services, so the tests do
 * both steps by hand.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.AppDriver;
import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.SettingItem;
import com.dalvifen.dictbox.ui.SettingsAdapter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class OverlayWordTest {

	/**
	 * Takes the next activity start recorded for from and fails unless it targets screen; each
	 * call consumes that record, so a second call for the same start finds nothing.
	 */
	static Intent nextStarted(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was opened", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens Settings from the drawer and the word overlay row in it. */
	static ActivityController<WordOverlaySettingActivity> openOverlaySettings() {
		MainActivity main = AppDriver.startMain();
		// Drawer position 5 must open PreferenceActivity, or the nextStarted call below fails.
		AppDriver.clickDrawerItem(main, 5);
		PreferenceActivity settings = Robolectric
				.buildActivity(PreferenceActivity.class, nextStarted(main, PreferenceActivity.class)).setup().get();
		ListView rows = settings.findViewById(R.id.listWords);
		// Every row whose key is WORD_OVERLAY is clicked; no row matching makes nextStarted fail
		// with "nothing was opened".
		for (int i = 0; i < rows.getCount(); i++) {
			if (((SettingItem) rows.getItemAtPosition(i)).key == SettingsAdapter.SettingKey.WORD_OVERLAY)
				rows.performItemClick(null, i, i);
		}
		ActivityController<WordOverlaySettingActivity> c = Robolectric.buildActivity(WordOverlaySettingActivity.class,
				nextStarted(settings, WordOverlaySettingActivity.class)).setup();
		AppDriver.settle();
		return c;
	}

	/**
	 * The overlay is recognised by holding tvOverlayWord, not by its position among the added
	 * views; null means no overlay window is attached, which the tests use to check removal.
	 */
	static View overlayWindow() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.tvOverlayWord) != null)
				return v;
		}
		return null;
	}

	/**
	 * Throws NullPointerException if the overlay has no view with this id.
	 */
	static String shown(View overlay, int id) {
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}

	@Test
	public void theOverlayShowsTheChosenListWordByWordAndATapOpensTheWordInTheApp() {
		// Grants the overlay permission; the third test shows that the service stops itself
		// without it.
		ShadowSettings.setCanDrawOverlays(true);
		WordOverlaySettingActivity screen = openOverlaySettings().get();
		// The order of adding matters: the overlay is expected to show cat first and dog after the
		// clock moves on.
		WordListManager.getInstance().bookmarks.addWord("cat");
		WordListManager.getInstance().bookmarks.addWord("dog");
		ListView rows = screen.findViewById(R.id.listWords);

		// Position 1 (id 2) is the row that must start the list picker checked on the next line.
		rows.performItemClick(null, 1, 2);
		Intent pick = nextStarted(screen, ListFlashCardActivity.class);
		ListFlashCardActivity lists = Robolectric.buildActivity(ListFlashCardActivity.class, pick).setup().get();
		((ListView) lists.findViewById(R.id.listWords)).performItemClick(null, 0, 0);
		assertTrue(lists.isFinishing());
		// Copies the picker's result code and intent back into the settings screen, which
		// Robolectric would not do between these separately built activities.
		shadowOf(screen).receiveResult(pick, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
		assertEquals(lists.getString(R.string.wordlist_bookmark), WordOverlaySettingActivity.getDefaultListTitle());

		// Without measure and layout the ListView creates no child views and getChildAt(0) returns
		// null; 480 by 800 is enough room for the first row.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.getChildAt(0).findViewById(R.id.switchButton).performClick();
		assertTrue(DictBoxApp.getPreferences().optBoolean(AppKeys.wordOverlayEnabledKey));
		// FloatingSearchTest.lastStarted is expected to give the recorded start intent of
		// OverlayService, or null.
		Intent start = FloatingSearchTest.lastStarted(OverlayService.class);
		assertNotNull("the switch started no overlay", start);
		// The service is created from the very intent the switch sent, so it sees the same extras.
		ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create();
		AppDriver.settle();

		View overlay = overlayWindow();
		assertNotNull("no overlay window", overlay);
		assertEquals("cat", shown(overlay, R.id.tvOverlayWord));
		// The meaning text is the assertion message, so a failure shows what was displayed
		// instead.
		assertTrue(shown(overlay, R.id.tvOverlayMeaning), shown(overlay, R.id.tvOverlayMeaning).contains("small animal with soft fur"));
		// Advancing the main looper by 10 seconds runs the overlay's timed work due in that span,
		// which must move it on from cat to dog.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("dog", shown(overlay, R.id.tvOverlayWord));

		// A tap on the overlay's root view opens MainActivity with the word now shown (dog) under
		// the extra "word".
		overlay.performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("dog", open.getStringExtra("word"));

		rows.getChildAt(0).findViewById(R.id.switchButton).performClick();
		assertFalse(DictBoxApp.getPreferences().optBoolean(AppKeys.wordOverlayEnabledKey));
		// Switching off must request a stop of OverlayService; Robolectric only records that
		// request, so the service is destroyed by hand before checking the window is gone.
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(OverlayService.class.getName(), stop.getComponent().getClassName());
		service.destroy();
		assertEquals(null, overlayWindow());
	}

	@Test
	public void aPickWithoutExtrasOrNoPickKeepsTheListAndAnEmptyListHidesTheOverlay() {
		ShadowSettings.setCanDrawOverlays(true);
		WordOverlaySettingActivity screen = openOverlaySettings().get();
		// Remembers the chosen list so that the two empty results below can be shown to leave it
		// unchanged.
		String before = WordOverlaySettingActivity.getDefaultListFile();
		((ListView) screen.findViewById(R.id.listWords)).performItemClick(null, 1, 2);
		Intent pick = nextStarted(screen, ListFlashCardActivity.class);
		// RESULT_OK without extras and RESULT_CANCELED with null data must both be ignored.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(before, WordOverlaySettingActivity.getDefaultListFile());

		// The extras word_fileNameSave and word_title are what the screen reads from a pick.
		Intent bookmarks = new Intent().putExtra("word_fileNameSave", "Bookmarks").putExtra("word_title", "Bookmarks");
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, bookmarks);
		// No words are added in this test, so the chosen Bookmarks list is expected to be empty:
		// the window must still be added but hidden. A missing window ends the test with a
		// NullPointerException on the next lines.
		Robolectric.buildService(OverlayService.class).create();
		AppDriver.settle();
		assertEquals(View.GONE, overlayWindow().getVisibility());
	}

	@Test
	public void theOverlayRunsAtLaunchOnlyWhenOnAndAllowedAndStopsItselfWithoutThePermission() {
		// The overlay is switched on in preferences but not allowed, so launching MainActivity
		// must not start the service.
		DictBoxApp.putPreference(AppKeys.wordOverlayEnabledKey, true);
		ShadowSettings.setCanDrawOverlays(false);
		AppDriver.startMain();
		assertEquals(null, FloatingSearchTest.lastStarted(OverlayService.class));
		// Created directly without the permission, the service must stop itself and add no window.
		ServiceController<OverlayService> denied = Robolectric.buildService(OverlayService.class).create();
		assertTrue(shadowOf(denied.get()).isStoppedBySelf());
		assertEquals(null, overlayWindow());

		// The same launch with the permission granted must start the service.
		ShadowSettings.setCanDrawOverlays(true);
		AppDriver.startMain();
		assertNotNull("the overlay did not start at launch", FloatingSearchTest.lastStarted(OverlayService.class));
	}
}
