package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class DictsManagerTest {

	HttpServer server;
	/**
	 * Taken at construction, before startServer replaces it, so stopServer can restore it for
	 * later tests.
	 */
	String savedServerUrl = AppKeys.serverUrl;

	@After
	public void stopServer() {
		AppKeys.serverUrl = savedServerUrl;
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the offline dictionaries list and one pack "test_fr2en" (bonjour = hello) on 127.0.0.1. */
	void startServer(final int listStatus) throws Exception {
		// listStatus lets a test make only the list request fail; the pack route always answers
		// 200.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		final byte[] pack = buildPack("test_fr2en", "bonjour", "hello (greeting)");
		// The list names com_en2en and test_fr2en. The first is already installed and is expected
		// to be left off the offer list.
		server.createContext("/dictboxapp/offline_dicts.json", exchange -> {
			byte[] body = ("[{\"id\":\"com_en2en\",\"name\":\"English\",\"url\":\"" + base + "/packs/com.zip\"},"
					+ "{\"id\":\"test_fr2en\",\"name\":\"French-English\",\"url\":\"" + base + "/packs/test_fr2en.zip\"}]")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(listStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/packs/test_fr2en.zip", exchange -> {
			exchange.sendResponseHeaders(200, pack.length);
			exchange.getResponseBody().write(pack);
			exchange.close();
		});
		server.start();
		// Set only after the server has started, so the app is pointed at a server that is already
		// listening.
		AppKeys.serverUrl = base;
	}

	/** A zip holding one StarDict dictionary of one word, in its own folder, as the bundled pack is. */
	static byte[] buildPack(String id, String word, String meaning) throws Exception {
		byte[] data = meaning.getBytes(StandardCharsets.UTF_8);
		byte[] w = word.getBytes(StandardCharsets.UTF_8);
		// For bonjour: 7 word bytes, a NUL, a 4-byte offset of 0 and a 4-byte meaning length make
		// a 16-byte index entry, matching w.length + 9. ByteBuffer writes the ints big-endian, the
		// byte order StarDict uses.
		ByteBuffer idx = ByteBuffer.allocate(w.length + 9);
		idx.put(w).put((byte) 0).putInt(0).putInt(data.length);
		// idxfilesize must equal the index's byte count, 16 here. sametypesequence=h marks every
		// entry's data as HTML with no per-entry type byte.
		String ifo = "StarDict's dict ifo file\nversion=2.4.2\nbookname=French-English\nwordcount=1\nidxfilesize="
				+ idx.capacity() + "\nsametypesequence=h\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// All three files sit in a folder named after the id, each named id plus .ifo, .idx or
		// .dict.
		put(zip, id + "/" + id + ".ifo", ifo.getBytes(StandardCharsets.UTF_8));
		put(zip, id + "/" + id + ".idx", idx.array());
		put(zip, id + "/" + id + ".dict", data);
		// Closing writes the zip's central directory, so the bytes are read only after it.
		zip.close();
		return bytes.toByteArray();
	}

	static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	static String meaningOf(MainActivity main, String word) {
		AppDriver.typeAndEnter(main, word);
		String page = AppDriver.lastCall((WebView) main.findViewById(R.id.webViewMeanings), "setMeaningContent");
		// Empty text when no meaning was sent, so contains checks fail instead of throwing.
		return page == null ? "" : AppDriver.pageText(page);
	}

	static int indexOf(ListView list, String name) {
		// Compares each adapter item with the name by equals; returns -1 when none matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aDictionaryTurnedOffFromTheMenuStopsAnsweringAndTheCallerReloads() {
		MainActivity main = AppDriver.startMain();
		ShadowActivity shadowMain = Shadows.shadowOf(main);
		// The manager is started for a result, and the request is kept so the result can be
		// delivered to MainActivity later.
		shadowMain.clickMenuItem(R.id.action_dicts_manager);
		ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
		assertEquals(DictsManagerActivity.class.getName(), started.intent.getComponent().getClassName());

		// Robolectric only records the start, so the manager is built from the recorded intent.
		DictsManagerActivity manager = Robolectric.buildActivity(DictsManagerActivity.class, started.intent).setup().get();
		ListView list = manager.findViewById(R.id.listWords);
		int row = indexOf(list, "DictBox English Dictionary");
		assertTrue("the bundled dictionary is listed", row >= 0);
		assertTrue(list.isItemChecked(row));
		// Clicking the checked bundled dictionary unchecks it.
		Shadows.shadowOf(list).performItemClick(row);
		assertFalse(list.isItemChecked(row));
		// Finishing sets the result: RESULT_OK with RELOADBOOKMARK set to true.
		manager.finish();
		ShadowActivity shadowManager = Shadows.shadowOf(manager);
		assertEquals(Activity.RESULT_OK, shadowManager.getResultCode());
		assertTrue(shadowManager.getResultIntent().getBooleanExtra("RELOADBOOKMARK", false));

		// This lookup runs before MainActivity receives the result, so the dictionary is already
		// off without any reload.
		assertFalse("a turned-off dictionary answers no lookup", meaningOf(main, "apple").contains("The round fruit"));

		// The list is hidden first, so seeing it visible again can only come from handling the
		// manager's result.
		main.findViewById(R.id.layoutListView).setVisibility(View.GONE);
		shadowMain.receiveResult(started.intent, shadowManager.getResultCode(), shadowManager.getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutListView).getVisibility());
	}

	@Test
	public void aPackChosenFromTheServerListIsDownloadedUnzippedAndAnswersLookups() throws Exception {
		startServer(200);
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "bonjour");
		// the "More dictionaries" link of the meaning page
		WebView web = main.findViewById(R.id.webViewMeanings);
		// Clears earlier starts, so the next one popped is the one the link caused.
		Shadows.shadowOf(main).clearNextStartedActivities();
		((AppDriver.RecordingWebView) Shadow.extract(web)).getWebViewClient().shouldOverrideUrlLoading(web, "dbevent://webview_installMoreDictionaries");
		// The dbevent url was handed to the WebView client as a clicked link; the manager is
		// expected to open with SHOW_AS 2.
		Intent prompt = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(DictsManagerActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals(2, prompt.getIntExtra("SHOW_AS", 0));
		DictsManagerActivity manager = Robolectric.buildActivity(DictsManagerActivity.class, prompt).setup().get();
		// Lets the server list download and fill the list.
		AppDriver.settle();
		ListView list = manager.findViewById(R.id.listWords);
		// com_en2en, listed as English, is already installed, so only French-English should be
		// offered.
		assertEquals("installed packs are not offered", -1, indexOf(list, "English"));
		int row = indexOf(list, "French-English");
		assertTrue("the server's pack is listed", row >= 0);

		// One click starts the download and unzip; settle waits for them before the checks.
		Shadows.shadowOf(list).performItemClick(row);
		AppDriver.settle();

		// hasDict shows the pack is registered under its id, and the bonjour lookup shows its
		// files are read.
		assertTrue(DictionaryManager.getInstance().hasDict("test_fr2en"));
		assertTrue(meaningOf(main, "bonjour").contains("hello (greeting)"));
		assertTrue(Shadows.shadowOf(manager).getResultIntent().getBooleanExtra("RELOADBOOKMARK", false));
	}

	@Test
	public void aFailingServerShowsNoConnectionAndTheInstalledList() throws Exception {
		startServer(500);
		AppDriver.startMain();
		// Built directly with SHOW_AS 2, the same extra the link produces.
		Intent prompt = new Intent(DictBoxApp.getInstance(), DictsManagerActivity.class).putExtra("SHOW_AS", 2);
		DictsManagerActivity manager = Robolectric.buildActivity(DictsManagerActivity.class, prompt).setup().get();
		AppDriver.settle();

		// With the list request answered 500, the manager shows the no-connection toast and still
		// lists the installed bundled dictionary.
		assertEquals(manager.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(indexOf((ListView) manager.findViewById(R.id.listWords), "DictBox English Dictionary") >= 0);
	}

	@Test
	public void aLongPressMovesADictionaryDownAndDeletesItsFiles() {
		MainActivity main = AppDriver.startMain();
		DictsManagerActivity manager = Robolectric.buildActivity(DictsManagerActivity.class,
				new Intent(main, DictsManagerActivity.class)).setup().get();
		ListView list = manager.findViewById(R.id.listWords);
		int row = indexOf(list, "DictBox English Dictionary");
		// Moving down needs a row after the bundled one.
		assertTrue("a dictionary follows the bundled one", row + 1 < list.getAdapter().getCount());
		// Kept before deletion, so the test can later check that the .ifo file at this path prefix
		// is gone.
		String folder = DictionaryManager.getInstance().findDict("com_en2en").folder;

		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		// Menu item 1 moves the dictionary down one row, both in the list and in
		// DictionaryManager's order.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(row + 1, indexOf(list, "DictBox English Dictionary"));
		assertEquals("com_en2en", DictionaryManager.getInstance().getDicts().get(row + 1).getDictionaryId());

		list.getOnItemLongClickListener().onItemLongClick(list, null, row + 1, row + 1);
		// Menu item 2 deletes it: the row, the DictionaryManager entry and the files all go, and
		// apple no longer resolves.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(-1, indexOf(list, "DictBox English Dictionary"));
		assertNull(DictionaryManager.getInstance().findDict("com_en2en"));
		assertFalse(new java.io.File(folder + ".ifo").exists());
		assertFalse(meaningOf(main, "apple").contains("The round fruit"));
	}
}
