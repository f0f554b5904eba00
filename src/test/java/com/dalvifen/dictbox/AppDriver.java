/*
 * Drives the app under Robolectric for every test class. startMain clears static singletons and
 * builds MainActivity, the click and type helpers act through the real views, and settle runs
 * posted work after each step. RecordingWebView is installed as the WebView shadow through each
 * test class's @Config and logs every loadUrl. finishPageLoads and lastCall read that log: the
 * first fires the page-finished callbacks, the second finds the javascript: calls the app made.
 */
package com.dalvifen.dictbox;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.arasthel.googlenavdrawermenu.adapters.NavigationItem;
import org.jsoup.Jsoup;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Does the host's part for the tests and the start: starts MainActivity, types into its search box,
 * and plays the WebView, which under Robolectric neither runs JavaScript nor reports finished pages.
 */
public class AppDriver {

	/** A WebView that keeps every url and javascript: command it is given, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Shared log read by finishPageLoads and lastCall. Entries stay in call order, and
		 * finishPageLoads rewrites file: entries in place.
		 */
		public final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			// Still delegated, so the base shadow keeps its own record of the last url.
			super.loadUrl(url);
		}
	}

	/**
	 * Robolectric gives each test a new application and data folder but keeps static fields: the
	 * app's singletons are dropped so that they load again from this test's files.
	 */
	public static void resetSingletons() {
		// Only static, non-final fields whose declared type is the class itself are cleared, for
		// example a DictionaryManager field inside DictionaryManager. Other statics are left as
		// they are.
		Class<?>[] singletons = { DictionaryManager.class, WordListManager.class, SpeechPlayer.class,
				FirebaseSyncManager.class, DictDownloadManager.class, TaskQueue.class,
				com.dalvifen.dictbox.reminder.ReminderManager.class,
				com.dalvifen.dictbox.notification.NotificationHelper.class,
				com.dalvifen.dictbox.manager.RatingManager.class,
				com.dalvifen.dictbox.camera.CameraTracker.class, com.dalvifen.dictbox.dropbox.DropboxLink.class };
		for (Class<?> c : singletons) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					// setAccessible lets private fields be written. A failure becomes an
					// AssertionError, so the test stops instead of running on old instances.
					f.setAccessible(true);
					try {
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	public static MainActivity startMain() {
		// Must run before the activity is built, so anything created during startup loads fresh
		// from this test's files.
		resetSingletons();
		// setup() takes the activity through create, start, resume and visible; settle then runs
		// what those steps posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** The drawer's menu: the ListView the drawer adds beside the screen's content. */
	public static ListView drawerMenu(MainActivity activity) {
		ViewGroup drawer = activity.findViewById(R.id.navigation_drawer_container);
		// Returns the first ListView child of the drawer container, or null when there is none.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (drawer.getChildAt(i) instanceof ListView) {
				return (ListView) drawer.getChildAt(i);
			}
		}
		return null;
	}

	/** Clicks the drawer row of the given item id, as a user does. */
	public static void clickDrawerItem(MainActivity activity, int id) {
		ListView menu = drawerMenu(activity);
		for (int i = 0; i < menu.getCount(); i++) {
			// Matches on NavigationItem.id rather than on row position; an id found in no row ends
			// in an AssertionError.
			if (((NavigationItem) menu.getItemAtPosition(i)).id == id) {
				// The view argument is null, and the row id passed equals the position.
				menu.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + id);
	}

	/** Lets background tasks finish and the main looper run what they posted. */
	public static void settle() {
		// Thirty rounds of idling the main looper and sleeping 50 ms give background threads about
		// 1.5 s to finish and post back. A final idle runs whatever was posted during the last
		// sleep. An interrupt returns at once and skips that final idle.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public static void typeAndEnter(MainActivity activity, String word) {
		EditText input = activity.findViewById(R.id.editTextInput);
		input.requestFocus();
		input.setText(word);
		// Both key-down and key-up of Enter are sent, as a hardware keyboard would send them.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		// Reports the meaning page's file: loads as finished; the tests then read the javascript:
		// calls from the log.
		finishPageLoads((WebView) activity.findViewById(R.id.webViewMeanings));
	}

	/** As a real WebView does, reports each file page it was told to load as finished. */
	public static void finishPageLoads(WebView web) {
		RecordingWebView shadow = Shadow.extract(web);
		for (int i = 0; i < shadow.loaded.size(); i++) {
			String url = shadow.loaded.get(i);
			// Each file: entry is relabelled finished: so a later call does not report it twice.
			// size() is read on every pass, so urls loaded in reaction during settle are handled
			// too.
			if (url.startsWith("file:")) {
				shadow.loaded.set(i, "finished:" + url);
				shadow.getWebViewClient().onPageFinished(web, url);
				settle();
			}
		}
	}

	/** The text a javascript: command puts on the page, without its markup. */
	public static String pageText(String command) {
		// The JavaScript string escaping is undone first, so Jsoup parses real markup; only the
		// text is kept.
		return Jsoup.parse(StringEscapeUtils.unescapeEcmaScript(command)).text();
	}

	/** The last javascript: command of the given function sent to the WebView, or null. */
	public static String lastCall(WebView web, String function) {
		RecordingWebView shadow = Shadow.extract(web);
		String found = null;
		for (String url : shadow.loaded) {
			// The prefix includes the opening parenthesis, so a function whose name merely begins
			// the same way does not match. The loop keeps the last match.
			if (url.startsWith("javascript:" + function + "(")) {
				found = url;
			}
		}
		return found;
	}
}
