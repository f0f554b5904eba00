/*
 * Tests the quick-search overlay run by ServiceFloating, which the drawer item and the menu item
 * open. Its window suggests words, looks them up and bookmarks them, offers an online lookup for
 * unknown words, hands a word to the main screen and plays fetched pronunciations. Closing or
 * dragging its bubble stops or keeps the service. Under Robolectric a service start is only
 * recorded, so lastStarted finds the request. startAsked then builds the service and adds its
 * controller to the shared started list, which endServices drains after each test.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvifen.dictbox.AppDriver;
import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class FloatingSearchTest {

	/** The last intent the app sent to start the given service, or null. */
	static Intent lastStarted(Class<?> service) {
		// Scans every recorded start and keeps the last match, so a repeated start returns the
		// newest intent. Starts without a component are skipped.
		Intent found = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				found = i;
		}
		return found;
	}

	static final List<ServiceController<ServiceFloating>> started = new ArrayList<ServiceController<ServiceFloating>>();

	/** Starts the service the app asked for, as the system does. */
	static ServiceController<ServiceFloating> startAsked(Intent asked) {
		assertNotNull("the app started no ServiceFloating", asked);
		// Calls create, then startCommand with flags 0 and start id 1, so the service receives the
		// asked intent as its first command.
		ServiceController<ServiceFloating> c = Robolectric.buildService(ServiceFloating.class, asked).create()
				.startCommand(0, 1);
		started.add(c);
		AppDriver.settle();
		return c;
	}

	/** The system ends the services a test started, so that none keeps listening to the clipboard. */
	@After
	public void endServices() {
		for (ServiceController<ServiceFloating> c : started)
			c.destroy();
		started.clear();
	}

	/**
	 * An intent with showServiceFloatingKey set to true asks the service to show its search window
	 * straight away.
	 */
	static ServiceController<ServiceFloating> openWindow() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ServiceFloating.class);
		open.putExtra(AppKeys.showServiceFloatingKey, true);
		return startAsked(open);
	}

	/** Types into the quick-search box and waits out its debounce and the suggestion thread. */
	static void type(Dialog dialog, String text) {
		EditText input = dialog.findViewById(R.id.editTextWord);
		input.requestFocus();
		input.setText(text);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		AppDriver.settle();
	}

	static String enter(Dialog dialog) {
		EditText input = dialog.findViewById(R.id.editTextWord);
		// Enter is sent as a key down and a key up on the search box. The page loads are then
		// finished and the last setMeaningContent text is returned, and a lookup that never
		// reached the page fails the test.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppDriver.settle();
		WebView page = dialog.findViewById(R.id.webViewMeanings);
		AppDriver.finishPageLoads(page);
		String shown = AppDriver.lastCall(page, "setMeaningContent");
		assertNotNull("nothing reached the quick-search page", shown);
		return AppDriver.pageText(shown);
	}

	@Test
	public void theDrawerOpensQuickSearchWhichSuggestsLooksUpBookmarksAndOpensTheWordInTheApp() {
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity activity = AppDriver.startMain();
		// Drawer item 4 first shows a prompt about the missing overlay permission and starts no
		// service. The prompt's positive button opens the permission setting.
		AppDriver.clickDrawerItem(activity, 4);
		assertNull(lastStarted(ServiceFloating.class));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		Intent opened;
		String actions = "";
		// Collects the actions of every started activity, so the permission setting is found
		// wherever it sits in the queue.
		while ((opened = shadowOf(activity).getNextStartedActivity()) != null)
			actions += opened.getAction() + " ";
		assertTrue(actions, actions.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
		ShadowSettings.setCanDrawOverlays(true);

		AppDriver.clickDrawerItem(activity, 4);
		startAsked(lastStarted(ServiceFloating.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no quick-search window", dialog != null && dialog.isShowing());

		type(dialog, "app");
		ListView suggestions = dialog.findViewById(R.id.listViewWords);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals("apple", ((WordItem) suggestions.getItemAtPosition(0)).getWord());
		// A touch on the clear button, sent through the dialog as a whole, must hide the
		// suggestion list.
		tapOn(dialog, dialog.findViewById(R.id.buttonClear));
		assertEquals("a touch outside left the suggestions open", View.GONE, suggestions.getVisibility());

		type(dialog, "apple");
		assertTrue(enter(dialog).contains("The round fruit of a tree"));
		WordList history = WordListManager.getInstance().history;
		// The lookup is appended to history as its newest word.
		assertEquals("apple", history.getWords().get(history.getWordCount() - 1).getWord());

		dialog.findViewById(R.id.buttonBookmarkAddRemove).performClick();
		assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));

		dialog.findViewById(R.id.imgMenu).performClick();
		((ListView) dialog.findViewById(R.id.listViewMenu)).performItemClick(null, 0, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertFalse(dialog.isShowing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		AppDriver.settle();
		AppDriver.finishPageLoads((WebView) main.findViewById(R.id.webViewMeanings));
		String page = AppDriver.lastCall((WebView) main.findViewById(R.id.webViewMeanings), "setMeaningContent");
		assertTrue(page, AppDriver.pageText(page).contains("The round fruit of a tree"));
	}

	@Test
	public void theQuickSearchMenuItemOpensTheWindowWhereAnUnknownWordIsOfferedOnline() {
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = AppDriver.startMain();

		shadowOf(activity).clickMenuItem(R.id.action_quicksearch);
		AppDriver.settle();
		startAsked(lastStarted(ServiceFloating.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("the menu item opened no window", dialog != null && dialog.isShowing());

		type(dialog, "qzxv");
		ListView suggestions = dialog.findViewById(R.id.listViewWords);
		// An unknown word yields a single suggestion, the online-translation entry. Picking it
		// shows a page naming the word, hides the list and records the word in history.
		assertEquals(1, suggestions.getCount());
		WordItem online = (WordItem) suggestions.getItemAtPosition(0);
		assertEquals(activity.getString(R.string.translate_online), online.getDisplayText());
		suggestions.performItemClick(null, 0, 0);
		AppDriver.settle();
		AppDriver.finishPageLoads((WebView) dialog.findViewById(R.id.webViewMeanings));
		String page = AppDriver.lastCall((WebView) dialog.findViewById(R.id.webViewMeanings), "setMeaningContent");
		assertTrue(page, AppDriver.pageText(page).contains("qzxv"));
		assertEquals(View.GONE, suggestions.getVisibility());
		WordList history = WordListManager.getInstance().history;
		assertEquals("qzxv", history.getWords().get(history.getWordCount() - 1).getWord());
	}

	@Test
	public void exitAndTheCloseBarStopTheServiceWhileADragElsewhereKeepsItAndItsPlace() {
		ShadowSettings.setCanDrawOverlays(true);
		AppDriver.startMain();
		ServiceController<ServiceFloating> c = openWindow();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.imgMenu).performClick();
		((ListView) dialog.findViewById(R.id.listViewMenu)).performItemClick(null, 1, 1);
		AppDriver.settle();
		assertFalse(dialog.isShowing());
		assertTrue("exit left the service running", shadowOf(c.get()).isStoppedBySelf());

		c = openWindow();
		ShadowDialog.getLatestDialog().cancel();
		// Cancelling the window leaves the bubble overlay, which is found after 100 ms of looper
		// time.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View bubble = window(WindowManager.LayoutParams.WRAP_CONTENT);
		assertNotNull("no bubble after the window closed", bubble);
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
		// A 40, -60 drag starting inside the bubble keeps the service running. It saves the
		// bubble's place under QUICK_SEARCH_SETTING, where location_x matches the bubble's layout
		// x.
		drag(bubble, at.x + 5, at.y + 5, 40, -60);
		assertFalse(shadowOf(c.get()).isStoppedBySelf());
		JSONObject place = DictBoxApp.getPreferences().optJSONObject("QUICK_SEARCH_SETTING");
		assertEquals(at.x, place.optInt("location_x"));

		// The close bar is the full-width overlay.
		WindowManager.LayoutParams bar = (WindowManager.LayoutParams) window(WindowManager.LayoutParams.MATCH_PARENT).getLayoutParams();
		int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// The drag starts 5 px inside the bubble, and the offsets bring the finger to x =
		// screenWidth / 2 + 4 and y = bar.y + 5, wherever the bubble sat. On a 480 px screen that
		// is x = 244. Releasing there, over the close bar, stops the service.
		drag(bubble, at.x + 5, at.y + 5, screenWidth / 2 - 1 - at.x, bar.y - at.y);
		assertTrue("the close bar left the service running", shadowOf(c.get()).isStoppedBySelf());
	}

	/** The overlay window of the given width (the bubble wraps its icon, the close bar spans the screen). */
	static View window(int width) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Returns the first view held by Robolectric's window manager whose params are an
		// application overlay of exactly this width, or null if there is none. WRAP_CONTENT and
		// MATCH_PARENT are sizing constants, not pixels.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
			if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && lp.width == width)
				return v;
		}
		return null;
	}

	/** Touches the dialog over the given view, as a finger does. */
	static void tapOn(Dialog dialog, View target) {
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		// Aims at the target's centre in screen coordinates, because the events go to the dialog
		// as a whole and the dialog routes them by position.
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.settle();
	}

	/**
	 * Sends a down event at x,y, one move to x+dx,y+dy and an up event there, 50 ms apart. The
	 * coordinates are dispatched straight to the view.
	 */
	static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		AppDriver.settle();
	}

	@Test
	public void withAutoPronounceOnALookupPlaysTheSoundFetchedFromTheConfiguredServer() throws Exception {
		// A local HTTP server on a free port records the requested path and answers with a short
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StringBuilder asked = new StringBuilder();
		server.createContext("/", exchange -> {
			asked.append(exchange.getRequestURI().getPath());
			byte[] body = new byte[] { 'R', 'I', 'F', 'F' };
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			ShadowSettings.setCanDrawOverlays(true);
			AppDriver.startMain();
			JSONObject sound = new JSONObject().put("url",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/__LANG__/__WORD__");
			DictBoxApp.getPreferences().put(AppKeys.appConfigKey, new JSONObject().put("general-sound-url-and-langs", sound));
			// Auto-pronounce is turned on before the window opens.
			DictBoxApp.putPreference(AppKeys.disabledAutoPronounceKey, false);
			ServiceFloating service = openWindow().get();
			Dialog dialog = ShadowDialog.getLatestDialog();

			type(dialog, "cat");
			enter(dialog);
			AppDriver.settle();
			assertEquals("/en/cat", asked.toString());
			// The sound file is expected at the service's sound path for the language plus the
			// word. The shadow SoundPool is told the file loaded, then checked for having played
			// it.
			String path = service.getSoundPath("en") + "/cat";
			shadowOf(service.soundPool).notifyPathLoaded(path, true);
			assertTrue("the fetched sound was not played", shadowOf(service.soundPool).wasPathPlayed(path));
		} finally {
			// The server is stopped even when an assertion fails, so its port is not left bound.
			server.stop(0);
		}
	}
}
