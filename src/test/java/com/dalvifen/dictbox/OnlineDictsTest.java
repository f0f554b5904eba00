/*
 * Points the app's config server at a local HTTP server that lists three online dictionaries, each
 * URL holding a __WORD__ placeholder, and restores the old address afterwards. The tests open
 * OnlineActivity from MainActivity and find which of its WebViews loaded a given URL through
 * RecordingWebView's record of loads. They check the word substitution, the remembered page index,
 * the translation page's script and saved languages, and the page order set on the reorder screen.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class OnlineDictsTest {

	HttpServer server;
	/**
	 * Read when each test instance is made, before startServer changes the static, so stopServer
	 * can put it back.
	 */
	String savedServerUrl = AppKeys.serverUrl;

	/** The app's config server, on 127.0.0.1, with three online dictionaries. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the backlog of 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this config path is served; the third dictionary is the translation page the later
		// tests use.
		server.createContext("/dictboxapp/appconfig_3.json", exchange -> {
			byte[] body = ("{\"admob-banner-id\":\"\",\"online-dicts\":["
					+ "{\"name\":\"Wiktionary\",\"url\":\"https://en.wiktionary.org/wiki/__WORD__\"},"
					+ "{\"name\":\"Cambridge\",\"url\":\"https://dictionary.cambridge.org/dictionary/english/__WORD__\"},"
					+ "{\"name\":\"Google Translate\",\"url\":\"https://translate.google.com/#auto/vi/__WORD__\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			// The exact length is sent before the body is written, and close ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The port the system chose is read back from the server.
		AppKeys.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		AppKeys.serverUrl = savedServerUrl;
		server.stop(0);
	}

	static void collectWebViews(View view, List<WebView> found) {
		// A WebView is not searched further even though it is a ViewGroup; other groups are walked
		// depth first.
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectWebViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** The WebView of the online page that was told to load url, or null. */
	static WebView pageLoading(OnlineActivity online, String url) {
		List<WebView> webViews = new ArrayList<WebView>();
		collectWebViews(online.getWindow().getDecorView(), webViews);
		for (WebView web : webViews) {
			// Matches the exact URL among the loads RecordingWebView recorded for that view.
			if (((AppDriver.RecordingWebView) Shadow.extract(web)).loaded.contains(url)) {
				return web;
			}
		}
		return null;
	}

	static OnlineActivity openOnline(MainActivity main, int expectedIndex) {
		// The handler is called with no view. The next started intent must open OnlineActivity at
		// the expected page index, where -1 means the extra was absent.
		main.onShowOnlineActivityButtonClicked(null);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(expectedIndex, intent.getIntExtra("index", -1));
		OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, intent).setup().get();
		AppDriver.settle();
		return online;
	}

	@Test
	public void theOnlinePagesOpenTheirDictionaryForTheWordAndTheLastPageIsRemembered() {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");

		OnlineActivity online = openOnline(main, 0);
		// The first page's URL has apple in place of __WORD__.
		assertTrue("the first page opens its dictionary for the word",
				pageLoading(online, "https://en.wiktionary.org/wiki/apple") != null);
		((ViewPager) online.findViewById(R.id.viewPager)).setCurrentItem(2);
		// The check runs after settling, once the pager has built the page at index 2.
		AppDriver.settle();
		WebView google = pageLoading(online, "https://translate.google.com/#auto/vi/apple");
		assertTrue("the Google Translate page opens with the word in place", google != null);
		online.finish();

		// Reopening starts at index 2, the page last shown.
		OnlineActivity again = openOnline(main, 2);
		assertEquals(2, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void theGoogleTranslatePageGetsItsScriptAndItsLanguageReportIsKept() throws Exception {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		OnlineActivity online = openOnline(main, 0);
		((ViewPager) online.findViewById(R.id.viewPager)).setCurrentItem(2);
		AppDriver.settle();
		String url = "https://translate.google.com/#auto/vi/apple";
		WebView google = pageLoading(online, url);
		AppDriver.RecordingWebView shadow = Shadow.extract(google);

		// Finishing the translation page injects registerGTEvents, and its onLanguagesChanged
		// event is handled, returning true.
		shadow.getWebViewClient().onPageFinished(google, url);
		assertTrue(shadow.loaded.contains("javascript:registerGTEvents();"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(google, "dbevent://onLanguagesChanged&fr/de"));

		// The event's fr/de is split at the slash into source and target, both saved in the
		// preferences JSON file.
		JSONObject saved = new JSONObject(FileUtils.readFileToString(
				new File(DictBoxApp.getInstance().getPreferencesPath()), StandardCharsets.UTF_8));
		assertEquals("fr", saved.getString("GTSource"));
		assertEquals("de", saved.getString("GTTarget"));
	}

	@Test
	public void theOrderSetOnTheReorderScreenIsTheOrderOfThePages() {
		MainActivity main = AppDriver.startMain();
		Shadows.shadowOf(main).clickMenuItem(R.id.action_manageonlineDict);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ReOrderActivity.class.getName(), intent.getComponent().getClassName());
		ReOrderActivity reorder = Robolectric.buildActivity(ReOrderActivity.class, intent).setup().get();
		ListView list = reorder.findViewById(R.id.listWords);
		// Before reordering, the third dictionary is at position 2.
		assertEquals("Google Translate", list.getAdapter().getItem(2));

		// Clicking its row opens a dialog; its first option leaves the dictionary at position 1,
		// and the online pager then shows it as page 1.
		list.performItemClick(null, 2, 2);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Google Translate", list.getAdapter().getItem(1));

		AppDriver.typeAndEnter(main, "apple");
		OnlineActivity online = openOnline(main, 0);
		assertEquals("Google Translate",
				((ViewPager) online.findViewById(R.id.viewPager)).getAdapter().getPageTitle(1).toString());
	}
}
