/*
 * Robolectric tests of the promotion config fetched at start-up from a local HTTP server. The
 * fetched config lists four other apps, and only the second one has a popup. The apps become
 * drawer rows and a more-apps screen that open store pages, and the popup appears once from the
 * third start. An installed paid package turns all of this off. launch() stands for a restart: it
 * stores the start count, saves the preferences and runs the application's onCreate again.
 * AppKeys.serverUrl is static and is pointed at the server for each test, then restored.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.InHouseAdsActivity;
import com.dalvifen.dictbox.activity.RelatedAppActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class PromoConfigTest {

	HttpServer server;
	String savedServerUrl;
	/**
	 * Counts requests for the config file, so a test can check it was fetched exactly once per
	 * start.
	 */
	int configRequests;

	/** The app's server on this machine: the app config with four other apps, one with a popup. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		JSONArray apps = new JSONArray();
		for (int i = 1; i <= 4; i++) {
			JSONObject app = new JSONObject();
			app.put("title", "Other App " + i);
			app.put("bundleid", "com.example.other" + i);
			app.put("icon-url", "");
			app.put("targeturl", "");
			app.put("description", "About other app " + i);
			app.put("imgurl", base + "/img/promo" + i + ".png");
			// Only app 2 has its popup switched on, and only its image path is served below; the
			// other image URLs get 404.
			app.put("popup-enabled", i == 2);
			app.put("popupid", "promo" + i);
			apps.put(app);
		}
		final byte[] config = new JSONObject().put("admob-banner-id", "").put("db-more-apps", apps).toString()
				.getBytes(StandardCharsets.UTF_8);
		// a 1x1 PNG
		final byte[] image = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		server.createContext("/", exchange -> {
			boolean isConfig = exchange.getRequestURI().getPath().equals("/dictboxapp/appconfig_3.json");
			boolean isImage = exchange.getRequestURI().getPath().equals("/img/promo2.png");
			byte[] body = isConfig ? config : isImage ? image : new byte[0];
			if (isConfig) {
				configRequests++;
			}
			// A length of -1 tells HttpServer there is no body, which is the case for the 404
			// answers; a length of 0 would instead mean a chunked body.
			exchange.sendResponseHeaders(isConfig || isImage ? 200 : 404, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		savedServerUrl = AppKeys.serverUrl;
		AppKeys.serverUrl = base;
	}

	@After
	public void stopServer() {
		AppKeys.serverUrl = savedServerUrl;
		server.stop(0);
	}

	/** A later start of the app, the n-th: the process starts again from the saved preferences. */
	static MainActivity launch(int n) {
		// The count is stored as n - 1 so that the start run by onCreate is the n-th; for n = 3 it
		// holds 2.
		DictBoxApp.putPreference("APPOPENCOUNT", n - 1);
		// Saving first matters because the restarted onCreate reads the preferences back from what
		// was saved.
		DictBoxApp.savePreferences();
		DictBoxApp.getInstance().onCreate();
		AppDriver.settle();
		return AppDriver.startMain();
	}

	static String nextStartedClass(MainActivity main) {
		// Returns the first app screen other than MainActivity, consuming the queue up to it; null
		// means no such screen was started.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(main.getPackageName())
					&& !i.getComponent().getClassName().equals(MainActivity.class.getName())) {
				return i.getComponent().getClassName();
			}
		}
		return null;
	}

	@Test
	public void theServersConfigAddsMoreAppsToTheDrawerWhichOpensThem() {
		MainActivity main = AppDriver.startMain();
		assertEquals(1, configRequests);
		assertTrue("no more-apps item", PremiumScreenTest.hasDrawerItem(main, 11));
		assertTrue("no app rows", PremiumScreenTest.hasDrawerItem(main, 8));

		// The queue is emptied first, so the next started activity is the one from the drawer
		// click.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		AppDriver.clickDrawerItem(main, 8);
		assertEquals("market://details?id=com.example.other1", shadowOf(main).getNextStartedActivity().getDataString());
		AppDriver.clickDrawerItem(main, 11);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RelatedAppActivity.class.getName(), started.getComponent().getClassName());
		RelatedAppActivity related = Robolectric.buildActivity(RelatedAppActivity.class, started).setup().get();
		ListView list = related.findViewById(R.id.listWords);
		assertEquals(4, list.getAdapter().getCount());
		// Position 2 counts from zero, so the third app's store page is expected.
		list.performItemClick(null, 2, 2);
		Intent store = shadowOf(related).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.other3", store.getDataString());
	}

	@Test
	public void theInHousePopupShowsOnceFromTheThirdStart() {
		MainActivity main = AppDriver.startMain();
		// The first start downloads app 2's popup image but must not show the popup yet.
		assertTrue("the popup image was not fetched", new File(DictBoxApp.getPopupImagePath("promo2")).exists());
		assertNull(nextStartedClass(main));

		main = launch(3);
		Intent popup = null;
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(InHouseAdsActivity.class.getName())) {
				popup = i;
			}
		}
		assertTrue("no popup on the third start", popup != null);
		InHouseAdsActivity shown = Robolectric.buildActivity(InHouseAdsActivity.class, popup).setup().get();
		assertEquals("Other App 2", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
		shown.findViewById(R.id.btnOpen).performClick();
		assertEquals("market://details?id=com.example.other2", shadowOf(shown).getNextStartedActivity().getDataString());
		assertTrue(shown.isFinishing());

		// The popup was already shown at start 3, so start 4 must not show it again.
		main = launch(4);
		assertNull("the popup showed twice", nextStartedClass(main));
	}

	@Test
	public void aPaidAppGetsNoPopupAndNoAppRows() {
		AppDriver.startMain();
		// the paid pro app is installed
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.example.dictboxpro";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
		MainActivity main = launch(3);
		assertNull(nextStartedClass(main));
		assertFalse(PremiumScreenTest.hasDrawerItem(main, 8));
		assertFalse(PremiumScreenTest.hasDrawerItem(main, 11));
	}
}
