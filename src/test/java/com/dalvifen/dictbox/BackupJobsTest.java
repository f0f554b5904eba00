package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.model.DropboxHelper;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class BackupJobsTest {

	MainActivity main;
	HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence the synchronized
	 * add.
	 */
	final List<String> uploads = new ArrayList<String>();
	/**
	 * HTTP status every upload is answered with. It is read per request, so changing it between
	 * backups affects only later uploads.
	 */
	int status = 200;
	/**
	 * Captured when the test instance is built, before any test swaps it, so stopServer can put it
	 * back.
	 */
	final DbxRequestConfig realConfig = DropboxHelper.requestConfig;

	@After
	public void stopServer() {
		// Restored first, so the next test gets the app's own config whatever happens to the
		// server.
		DropboxHelper.requestConfig = realConfig;
		if (server != null) {
			// A delay of 0 frees the port at once. Tests that never start a server leave the field
			// null.
			server.stop(0);
		}
	}

	@Test
	public void backupNowUploadsTheWordsToDropbox() throws Exception {
		main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		linkDropbox();
		BackupSyncActivity screen = openBackupSync();

		assertEquals("Backup succeeded", backupNow(screen));
		assertEquals(1, uploads.size());
		// Each record is the Dropbox-API-Arg header, a newline, then the body. The header JSON
		// must start with a path under /autobackup/, and the body must hold the word looked up
		// earlier.
		assertTrue(uploads.get(0), uploads.get(0).startsWith("{\"path\":\"/autobackup/backup - "));
		assertTrue(uploads.get(0), uploads.get(0).contains("\"word\":\"apple\""));
	}

	@Test
	public void theSwitchAndTheDaysAreSavedAndShownAgain() throws Exception {
		main = AppDriver.startMain();
		BackupSyncActivity screen = openBackupSync();

		// One click turns the switch on (it is checked at the end) and two plus presses bring the
		// days to 5, so the starting value is 3.
		DialogFragment dialog = openBackupDialog(screen);
		((SwitchCompat) dialog.getView().findViewById(R.id.switchButton)).performClick();
		dialog.getView().findViewById(R.id.btnPlus).performClick();
		dialog.getView().findViewById(R.id.btnPlus).performClick();
		dialog.dismiss();
		AppDriver.settle();
		// The checks run in the dialog opened again after the first one was dismissed.
		dialog = openBackupDialog(screen);
		assertEquals("5 " + screen.getString(R.string.text_day_backup), ((TextView) dialog.getView().findViewById(R.id.tv_NotifyBackupValue)).getText().toString());
		// Ten minus presses from 5 would go below zero, yet both the saved value and the label
		// read 1, so the count stops at 1.
		for (int i = 0; i < 10; i++) {
			dialog.getView().findViewById(R.id.btnMinus).performClick();
		}

		// Reads the preferences JSON file from disk, so the values must have been written there.
		JSONObject saved = new JSONObject(FileUtils.readFileToString(new File(DictBoxApp.getInstance().getPreferencesPath()), StandardCharsets.UTF_8));
		assertTrue(saved.getBoolean("BACKUP_ENABLED"));
		assertTrue(((SwitchCompat) dialog.getView().findViewById(R.id.switchButton)).isChecked());
		assertEquals(1, saved.getInt("NUMBER_DAY_BACKUP_SCHEDULE"));
		assertEquals("1 " + screen.getString(R.string.text_day_backup), ((TextView) dialog.getView().findViewById(R.id.tv_NotifyBackupValue)).getText().toString());
	}

	@Test
	public void withoutATokenTheButtonSaysNotLinkedAndNothingIsUploaded() throws Exception {
		main = AppDriver.startMain();
		// The server is running but no token is stored, so any attempted upload would be recorded;
		// zero uploads means none was tried.
		startServer();
		BackupSyncActivity screen = openBackupSync();

		assertEquals(screen.getString(R.string.text_dropbox_not_linked), ((Button) screen.findViewById(R.id.btnDropboxBackup)).getText().toString());
		assertEquals("Backup failed", backupNow(screen));
		assertEquals(0, uploads.size());
	}

	@Test
	public void aFailedUploadSaysSoAndLetsTheNextBackupRun() throws Exception {
		main = AppDriver.startMain();
		linkDropbox();
		// The first backup is answered 500 and must report failure. The second is answered 200 and
		// must succeed. Both reach the server, so the failure does not block the next run.
		status = 500;
		BackupSyncActivity screen = openBackupSync();
		assertEquals("Backup failed", backupNow(screen));

		status = 200;
		assertEquals("Backup succeeded", backupNow(screen));
		assertEquals(2, uploads.size());
	}

	// ----- helpers -----

	/**
	 * Linking is Dropbox's own sign-in, which is not here: the test stores the token the link
	 * leaves, and points the real SDK at a local server standing in for Dropbox's API.
	 */
	void linkDropbox() throws IOException {
		startServer();
		// Stored under the preference key the test links with; the local server never checks it.
		DictBoxApp.putPreference("DROPBOX_TOKEN_V2", "test-token");
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One standard requestor does the actual I/O, and the wrapper below only rewrites each
		// url.
		final StandardHttpRequestor http = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
		DropboxHelper.requestConfig = DbxRequestConfig.newBuilder("DictBox").withHttpRequestor(new HttpRequestor() {
			public Response doGet(String url, Iterable<Header> headers) throws IOException {
				return http.doGet(url.replaceFirst("^https://[^/]+", base), headers);
			}

			public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
				return http.startPost(url.replaceFirst("^https://[^/]+", base), headers);
			}

			public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
				return http.startPut(url.replaceFirst("^https://[^/]+", base), headers);
			}
		}).build();
	}

	/** Answers /2/files/upload as Dropbox does, keeping the file's argument header and content. */
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which linkDropbox reads back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/2/files/upload", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The body is read in full before replying, and only the first Dropbox-API-Arg
				// value is kept.
				String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				synchronized (uploads) {
					uploads.add(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg") + "\n" + body);
				}
				// A 200 returns file metadata whose size is the body's character count; any other
				// status returns an error summary.
				byte[] answer = (status == 200
						? "{\".tag\":\"file\",\"name\":\"backup.json\",\"id\":\"id:a4ayc_80_OEAAAAAAAAAXw\",\"client_modified\":\"2026-01-01T00:00:00Z\",\"server_modified\":\"2026-01-01T00:00:00Z\",\"rev\":\"a1c10ce0dd78\",\"size\":"
								+ body.length() + "}"
						: "{\"error_summary\":\"internal/\"}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				// The length passed is the answer's byte count, so the client reads exactly that
				// many bytes.
				exchange.sendResponseHeaders(status, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
	}

	BackupSyncActivity openBackupSync() {
		// Drawer item 16 is expected to start BackupSyncActivity. Robolectric only records the
		// intent, so the screen is built here from that same intent.
		AppDriver.clickDrawerItem(main, 16);
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		BackupSyncActivity screen = Robolectric.buildActivity(BackupSyncActivity.class, started).setup().get();
		AppDriver.settle();
		return screen;
	}

	/** Presses Backup now in the dialog and waits (at most 20 s) for the toast that tells the outcome. */
	static String backupNow(BackupSyncActivity screen) {
		// Counts toasts before the click, so only a toast shown after it is taken as the answer.
		int shown = ShadowToast.shownToastCount();
		openBackupDialog(screen).getView().findViewById(R.id.btnBackupNow).performClick();
		// Thirteen rounds of settle, at about 1.5 s each, give roughly 20 s. Toasts not starting
		// with "Backup " are skipped. On timeout the latest text is returned with a prefix, so
		// assertEquals prints it.
		for (int i = 0; i < 13; i++) {
			AppDriver.settle();
			if (ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast().startsWith("Backup ")) {
				return ShadowToast.getTextOfLatestToast();
			}
		}
		return "no answer: " + ShadowToast.getTextOfLatestToast();
	}

	static DialogFragment openBackupDialog(BackupSyncActivity screen) {
		screen.findViewById(R.id.btnDropboxBackup).performClick();
		AppDriver.settle();
		// Null when no fragment tagged BackupDialog was added.
		return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BackupDialog");
	}
}
