/*
 * Robolectric tests of the word picture and the screen that swaps it: a picture already in the
 * image cache must reach the meaning page and the picture tab. A picture fetched from a local HTTP
 * server, standing in for the page-image search, must replace the cached file and be shown once
 * its result returns to MainActivity. With no network the images screen must close at once and the
 * page must keep its picture. The server and the static search URL belong to one test at a time
 * and are reset after each.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class OnlineImagesTest {

	HttpServer server;
	/**
	 * JUnit builds a new instance for each test, so this holds the search URL format as it was
	 * before the test changed it.
	 */
	String savedSearchUrl = ImageCache.searchUrlFormat;

	@After
	public void stopServer() {
		// searchUrlFormat is static, so without this reset a later test would still query a server
		// that has been stopped.
		ImageCache.searchUrlFormat = savedSearchUrl;
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Encodes a 4x4 bitmap filled with one ARGB colour as PNG bytes; the tests use different
	 * colours so the file written before a test and the one served during it never hold the same
	 * bytes.
	 */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Serves the page-image search (as the Wikipedia API answers it) and one picture on 127.0.0.1. */
	void startServer(final byte[] picture) throws Exception {
		// Port 0 lets the system pick a free port, so the base URL is built from the port the
		// server actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/w/api.php", exchange -> {
			// Answers every title with one page whose thumbnail source points back at this
			// server's picture path, so the images screen's download also stays local.
			byte[] body = ("{\"query\":{\"pages\":{\"12\":{\"title\":\"Apple\",\"thumbnail\":{\"source\":\"" + base
					+ "/pictures/apple.png\"}}}}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/pictures/apple.png", exchange -> {
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		// The %d and %s slots take the thumbnail size and the title; requests for any title reach
		// the /w/api.php context above.
		ImageCache.searchUrlFormat = base + "/w/api.php?format=json&pithumbsize=%d&titles=%s";
	}

	/**
	 * No server is started here: the picture is written to the cache path before the search, so it
	 * can only come from the cache.
	 */
	@Test
	public void theCachedPictureOfAWordIsShownInItsBlockAndOnThePictureTab() throws Exception {
		// the word tabs come with a "dbgdict" dictionary
		File pack = new File(DictBoxApp.getInstance().getCacheDir(), "pack.zip");
		// Builds a dictionary pack holding "apple", unzips it into the extra dictionaries folder
		// and loads it, so the search for "apple" has a page with word tabs.
		FileUtils.writeByteArrayToFile(pack, DictsManagerTest.buildPack("en_dbgdict", "apple", "a fruit"));
		new ZipExtractor().unzipFile(pack, new File(DictionaryManager.getExtraDictsPath(true)), null);
		DictionaryManager.getInstance().loadDictionaries();
		MainActivity main = AppDriver.startMain();
		String path = ImageCache.getImagePath("apple");
		FileUtils.writeByteArrayToFile(new File(path), png(0xff00aa00));

		AppDriver.typeAndEnter(main, "apple");
		WebView web = main.findViewById(R.id.webViewMeanings);
		// unescapeEcmaScript undoes JavaScript string escaping in the recorded call, so the plain
		// file path can be matched in it.
		String shown = StringEscapeUtils.unescapeEcmaScript(AppDriver.lastCall(web, "updatePicDictWithURL"));
		assertNotNull("the picture block gets the cached picture", shown);
		assertTrue(shown, shown.contains(path));

		// The picture tab's script only appears after the queued work runs, so settle() must come
		// before the last evaluated JavaScript is read.
		main.picTab.select();
		AppDriver.settle();
		String tab = StringEscapeUtils.unescapeEcmaScript(Shadows.shadowOf(web).getLastEvaluatedJavascript());
		assertTrue(tab, tab.contains("showPicTab('" + path + "')"));
	}

	/**
	 * The file at the cache path is first written blue so the picture block shows a picture and
	 * offers to change it; the red bytes served by the server must then overwrite it.
	 */
	@Test
	public void aPictureChosenOnTheImagesScreenReplacesTheWordsPicture() throws Exception {
		byte[] served = png(0xffff0000);
		startServer(served);
		MainActivity main = AppDriver.startMain();
		// The image search is switched on before the search, so the picture block's change link is
		// not blocked by that setting.
		DictBoxApp.putPreference(AppKeys.disabledThreeGImageSearchKey, false);
		File picture = new File(ImageCache.getImagePath("apple"));
		FileUtils.writeByteArrayToFile(picture, png(0xff0000ff));
		AppDriver.typeAndEnter(main, "apple");
		WebView web = main.findViewById(R.id.webViewMeanings);
		assertTrue("the picture block offers another picture",
				StringEscapeUtils.unescapeEcmaScript(AppDriver.lastCall(web, "setMeaningContent")).contains("dbevent://changePictureImage"));

		AppDriver.RecordingWebView shadowWeb = Shadow.extract(web);
		// Feeding the dbevent link to the page's WebViewClient does what a tap in the page does;
		// returning true means MainActivity handled it and started the images screen for a result.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "dbevent://changePictureImage"));
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(OnlineImagesActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("apple", started.intent.getStringExtra("word"));
		// setup() runs the images screen through create, start and resume, and settle() lets the
		// search and the picture download finish before the use button is checked.
		OnlineImagesActivity images = Robolectric.buildActivity(OnlineImagesActivity.class, started.intent).setup().get();
		AppDriver.settle();
		assertTrue("the found picture can be used", images.findViewById(R.id.btnUsePicture).isEnabled());
		images.findViewById(R.id.btnUsePicture).performClick();

		// Comparing the whole file with the served bytes shows the download replaced the cached
		// picture rather than writing beside it.
		assertArrayEquals(served, FileUtils.readFileToByteArray(picture));
		ShadowActivity shadowImages = Shadows.shadowOf(images);
		assertEquals("apple", shadowImages.getResultIntent().getStringExtra("word"));
		// The recorded loads are cleared so that the lookup below can only find a call made in
		// answer to the returned result.
		shadowWeb.loaded.clear();
		Shadows.shadowOf(main).receiveResult(started.intent, shadowImages.getResultCode(), shadowImages.getResultIntent());
		String shown = StringEscapeUtils.unescapeEcmaScript(AppDriver.lastCall(web, "updatePicDictWithURL"));
		assertNotNull("the caller shows the chosen picture", shown);
		assertTrue(shown, shown.contains(picture.getAbsolutePath()));
	}

	/**
	 * The network is removed only after the search, so the page already shows "apple" when the
	 * change-picture request starts the images screen.
	 */
	@Test
	public void withoutANetworkTheImagesScreenClosesAndTheCallerKeepsItsPage() {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		Shadows.shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WebView web = main.findViewById(R.id.webViewMeanings);
		main.changePictureImage(web, null);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();

		// Only create() is run, because the screen is expected to finish while it is being
		// created.
		OnlineImagesActivity images = Robolectric.buildActivity(OnlineImagesActivity.class, started.intent).create().get();
		assertTrue(images.isFinishing());
		assertEquals(main.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
		ShadowActivity shadowImages = Shadows.shadowOf(images);
		assertEquals(Activity.RESULT_CANCELED, shadowImages.getResultCode());
		((AppDriver.RecordingWebView) Shadow.extract(web)).loaded.clear();
		Shadows.shadowOf(main).receiveResult(started.intent, shadowImages.getResultCode(), shadowImages.getResultIntent());
		// After the cancelled result is delivered, no picture update may reach the page.
		assertNull(AppDriver.lastCall(web, "updatePicDictWithURL"));
	}
}
