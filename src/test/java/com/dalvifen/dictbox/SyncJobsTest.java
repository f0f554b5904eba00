/*
 * Exercises word-list syncing with FirebaseDatabase and FirebaseAuth running inside the test
 * process. Each test starts MainActivity and signs in through BackupSyncActivity. It then changes
 * lists locally or writes nodes remotely, calls sync so the batched uploads and downloads
 * complete, and reads the tree back. Remote nodes live under USER_PATH, keyed list__word such as
 * Starred__cat, with word, list, count, timestamp and added-to fields. dropServer clears the
 * singletons before each test so no data or listeners carry over. Sync work runs on AsyncTask's
 * serial executor and posts back to the main looper, so the helpers advance the looper and drain
 * that executor in turn.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.model.SoundCompleteEvent;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class SyncJobsTest {

	/**
	 * The account used by signIn; USER_PATH is where its words are expected, with the email's dot
	 * written as %2E because database keys may not contain dots.
	 */
	static final String EMAIL = "reader@example.com";
	static final String USER_PATH = "words/reader@example%2Ecom";

	MainActivity main;

	@Before
	public void dropServer() throws Exception {
		// the in-process database and auth stand-ins are singletons too, and the sync managers of
		// earlier tests would still hear this test's events on the kept EventBus
		for (Class<?> c : new Class<?>[] { FirebaseDatabase.class, FirebaseAuth.class, EventBus.class }) {
			// EventBus keeps its default in defaultInstance and the other two classes keep theirs
			// in instance; nulling them makes the next lookup create new ones.
			Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Clears any account an earlier test set for the sign-in flow.
		GoogleSignInApi.signInForTest(null);
	}

	@Test
	public void wordsLookedUpBeforeAndAfterSigningInReachTheUsersPath() {
		main = AppDriver.startMain();
		// apple is looked up before signing in, so the sync after sign-in must upload it as well
		// as dog.
		AppDriver.typeAndEnter(main, "apple");
		BackupSyncActivity screen = openBackupSync();

		signIn(screen);
		AppDriver.typeAndEnter(main, "dog");
		sync();

		assertEquals(EMAIL, ((TextView) screen.findViewById(R.id.tvAccount)).getText().toString());
		// History__apple proves the earlier lookup was uploaded, and History__dog proves the later
		// one was.
		assertEquals("apple", remote("History__apple").get("word"));
		assertEquals("History", remote("History__dog").get("list"));
	}

	@Test
	public void addsAndRemovesInEveryListAreWrittenAndAWordRecordedAgainStays() {
		main = AppDriver.startMain();
		signIn(openBackupSync());
		WordListManager lists = WordListManager.getInstance();

		// As the keys checked below show, local bookmarks, notes and remembered words sync as
		// Starred, Notes and Remembered, while a named list such as Travel keeps its name.
		lists.bookmarks.addWordQuietly("cat");
		lists.notes.addWordQuietly("book");
		lists.remembered.addWordQuietly("eat");
		lists.getOrCreateList("Travel").addWordQuietly("go");
		lists.bookmarks.addWordQuietly("big");
		sync();
		// big is added and synced before its removal, so the second sync must delete an existing
		// remote node, not merely skip an upload.
		lists.bookmarks.removeWordQuietly("big");
		// recording a word that is already there replaces its entry: it must not go away remotely
		lists.notes.addWordQuietly("book");
		sync();

		assertNotNull(remote("Starred__cat"));
		// Adding book a second time must raise its remote count to 2.
		assertEquals(2L, remote("Notes__book").get("count"));
		assertNotNull(remote("Remembered__eat"));
		assertNotNull(remote("Travel__go"));
		assertNull(remote("Starred__big"));
	}

	@Test
	public void wordsWithPathCharactersSync() {
		main = AppDriver.startMain();
		signIn(openBackupSync());
		// Each word holds a character with a meaning in database paths or keys: slash, hash,
		// dollar and dot.
		String[] words = { "and/or", "C#", "US$", "e.g." };
		for (String word : words) {
			WordListManager.getInstance().bookmarks.addWordQuietly(word);
		}
		sync();

		Set<String> found = new HashSet<String>();
		// Keys may be encoded, so words are compared through each node's word field rather than
		// its key.
		for (Object node : remoteUser().values()) {
			found.add((String) ((Map) node).get("word"));
		}
		for (String word : words) {
			assertTrue(word + " not synced: " + found, found.contains(word));
		}
	}

	@Test
	public void changesWrittenByAnotherDeviceAreApplied() {
		main = AppDriver.startMain();
		signIn(openBackupSync());

		// The node is written with an added-to map naming only otherdevice, so this device has not
		// applied it yet and the sync must bring it in.
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("word", "friend");
		node.put("list", "Starred");
		node.put("count", 1);
		// Timestamps are stored as seconds in a double.
		node.put("timestamp", System.currentTimeMillis() / 1000.0);
		node.put("added-to", java.util.Collections.singletonMap("otherdevice", true));
		// updateChildren writes straight into the database without going through the app's sync,
		// so only the download side is tested.
		ref("Starred__friend").updateChildren(node, null);
		sync();
		assertTrue(WordListManager.getInstance().bookmarks.containsWord("friend"));

		// The remover field is set to another device before the deletion, so the removal is
		// attributed to that device and applied here.
		ref("Starred__friend").child("remover").setValue("otherdevice");
		ref("Starred__friend").removeValue(null);
		sync();
		assertFalse(WordListManager.getInstance().bookmarks.containsWord("friend"));
	}

	@Test
	public void restoreBringsBackTheWordsOfTheAccount() {
		main = AppDriver.startMain();
		// words this device wrote before its lists were lost: marked as added here, so only a
		// restore brings them back
		DictBoxApp.putPreference("syncerid", "thisdevice");
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("word", "happy");
		node.put("list", "Notes");
		node.put("count", 3);
		node.put("notes", "glad");
		node.put("timestamp", 1700000000.0);
		node.put("added-to", java.util.Collections.singletonMap("thisdevice", true));
		ref("Notes__happy").updateChildren(node, null);
		BackupSyncActivity screen = openBackupSync();
		signIn(screen);
		sync();
		// An ordinary sync must not download the node, so finding it later can only come from the
		// restore.
		assertFalse(WordListManager.getInstance().notes.containsWord("happy"));

		screen.findViewById(R.id.btnRestoreSync).performClick();
		sync();

		WordEntry entry = WordListManager.getInstance().notes.findWord("happy");
		assertNotNull("restore brought nothing back", entry);
		// The restore must keep the node's fields, checked here through its notes.
		assertEquals("glad", entry.getNotes());
	}

	@Test
	public void uploadsWaitingWhenTheAppStopsAreSentAfterTheNextStart() throws Exception {
		main = AppDriver.startMain();
		signIn(openBackupSync());
		sync();
		WordListManager.getInstance().bookmarks.addWordQuietly("child");
		// the upload is written, but its completion has not come back: the batch is held until the
		// main looper has stopped running, so the completion it posts stays queued
		final CountDownLatch hold = new CountDownLatch(1);
		// The latch is awaited for at most 30 s, so the executor is never blocked for good if the
		// test fails before releasing it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		// Advancing 3.1 s passes the 3 s batch delay, so the upload is queued behind the blocking
		// task.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		hold.countDown();
		// Once released, the executor runs the upload; the main looper is not idled, so the
		// completion it posts stays queued.
		drainSerialTasks();
		// remoteNoIdle is used because read idles the main looper, which would run the queued
		// completion.
		assertNotNull(remoteNoIdle("Starred__child"));
		// what MainActivity.onStop posts
		EventBus.getDefault().post(new SoundCompleteEvent(AppKeys.notificationPrepareForSaving));
		File prefs = new File(DictBoxApp.getInstance().getPreferencesPath());
		String saved = "";
		// The save runs off the test thread, so the preferences file is polled every 50 ms for up
		// to 400 tries, about 20 s, until uncommittedactions mentions child. A half-written file
		// that fails to parse counts as not saved yet.
		for (int i = 0; i < 400 && !saved.contains("child"); i++) {
			Thread.sleep(50);
			try {
				saved = new org.json.JSONObject(FileUtils.readFileToString(prefs, StandardCharsets.UTF_8)).getJSONArray("uncommittedactions").toString();
			} catch (org.json.JSONException e) {
				saved = e.toString();
			}
		}
		assertTrue(saved, saved.contains("child"));

		// the stand-in server lives in this process: dropped, it is as if the upload never got there;
		// the sync manager of the stopped app leaves with its EventBus
		dropServer();
		AppDriver.resetSingletons();
		DictBoxApp.getInstance().onCreate();
		sync();

		assertNotNull("the waiting upload was not sent after the start", remote("Starred__child"));
	}

	@Test
	public void signingOutStopsTheSync() {
		main = AppDriver.startMain();
		BackupSyncActivity screen = openBackupSync();
		signIn(screen);
		sync();

		// After sign-out a local add and a remote write both happen, and neither may reach the
		// other side.
		screen.findViewById(R.id.btnSignOut).performClick();
		AppDriver.settle();
		WordListManager.getInstance().bookmarks.addWordQuietly("good");
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("word", "dictionary");
		node.put("list", "Starred");
		node.put("timestamp", 1700000000.0);
		ref("Starred__dictionary").updateChildren(node, null);
		sync();

		assertEquals(screen.getString(R.string.text_not_signed_in), ((TextView) screen.findViewById(R.id.tvAccount)).getText().toString());
		assertNull(remote("Starred__good"));
		assertFalse(WordListManager.getInstance().bookmarks.containsWord("dictionary"));
	}

	@Test
	public void signingInWithoutAnAccountFailsCleanly() {
		main = AppDriver.startMain();
		BackupSyncActivity screen = openBackupSync();

		// No account was set with signInForTest here, and the request is answered with
		// RESULT_CANCELED.
		screen.findViewById(R.id.btnSignIn).performClick();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// The sign-in request must use code 9001.
		assertEquals(9001, request.requestCode);
		shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		AppDriver.typeAndEnter(main, "cat");
		sync();

		assertEquals("Sign In failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.text_not_signed_in), ((TextView) screen.findViewById(R.id.tvAccount)).getText().toString());
		// Nothing at all may be written, not even outside USER_PATH.
		assertTrue(remoteAll().isEmpty());
	}

	// ----- helpers -----

	BackupSyncActivity openBackupSync() {
		// Drawer item 16 must start BackupSyncActivity, which is built from that Intent; settle
		// then runs its start-up work.
		AppDriver.clickDrawerItem(main, 16);
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(BackupSyncActivity.class.getName(), started.getComponent().getClassName());
		BackupSyncActivity screen = Robolectric.buildActivity(BackupSyncActivity.class, started).setup().get();
		AppDriver.settle();
		return screen;
	}

	/** Signs in as a user does: the Sign-in button, and the account's result delivered as the host does. */
	static void signIn(BackupSyncActivity screen) {
		// The account is set before the button is clicked, so the result delivered back resolves
		// to it.
		GoogleSignInApi.signInForTest(EMAIL);
		screen.findViewById(R.id.btnSignIn).performClick();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		AppDriver.settle();
	}

	/** Lets the 3 s batches of local and remote changes run, twice (a change may answer a change). */
	static void sync() {
		// Each pass advances the main clock past the 3 s batch delay, waits for the serial
		// executor, then settles what its tasks posted back.
		for (int i = 0; i < 2; i++) {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
			drainSerialTasks();
			AppDriver.settle();
		}
	}

	/** Waits (at most 30 s) for the tasks queued on the serial executor, without running the main looper. */
	static void drainSerialTasks() {
		// A marker task queued behind all earlier ones can only run after them, since the serial
		// executor runs one task at a time; its countdown signals they are done.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interruption fails the test rather than returning while tasks are still pending.
			throw new AssertionError(e);
		}
	}

	static DatabaseReference ref(String key) {
		// The key is appended to USER_PATH as one path string, so a slash in it adds a level.
		return FirebaseDatabase.getInstance().getReference().child(USER_PATH + "/" + key);
	}

	static Map remote(String key) {
		Object value = read(USER_PATH + "/" + key);
		// Returns null when nothing is stored at that key.
		return (Map) value;
	}

	static Map remoteUser() {
		Map m = (Map) read(USER_PATH);
		// Missing data becomes an empty map, so callers can iterate without a null check.
		return m != null ? m : new HashMap();
	}

	static Map remoteAll() {
		// Missing data becomes an empty map, so an empty database passes isEmpty.
		Map m = (Map) read("");
		return m != null ? m : new HashMap();
	}

	static Object read(String path) {
		final Object[] out = new Object[1];
		FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				// A one-slot array carries the value out, since the anonymous listener can only
				// capture final locals.
				out[0] = snapshot.getValue();
			}

			public void onCancelled(DatabaseError error) {
			}
		});
		// The answer arrives through the main looper, so idling it is what fills out[0]; without
		// this step read would return null.
		ShadowLooper.idleMainLooper();
		return out[0];
	}

	/** Reads the stand-in's tree without running the main looper. */
	static Object remoteNoIdle(String key) {
		try {
			// Calls FirebaseDatabase's private read(List) by reflection, with USER_PATH and the
			// key split into path segments at each slash.
			java.lang.reflect.Method m = FirebaseDatabase.class.getDeclaredMethod("read", java.util.List.class);
			m.setAccessible(true);
			return m.invoke(FirebaseDatabase.getInstance(), java.util.Arrays.asList((USER_PATH + "/" + key).split("/")));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
