/*
 * Runs the main screen's lookup jobs through the real activity under Robolectric, with every web
 * request sent to a local HTTP server. Before each test the server starts on a free port and
 * becomes the proxy for every URI. Requests therefore arrive with absolute URIs, are answered from
 * the answers map and are logged in asked. After each test the proxy selector and
 * AppKeys.serverUrl are put back and the server stops. Tests seed answers first, start the
 * activity, then drive typing, taps and page events, and read back what the WebViews were asked to
 * show.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The lookup jobs of the main screen, each run from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class LookupJobsTest {

	/** Answers, by host and path (and query), what the app asks of the web; the app reaches it as its proxy. */
	static final ConcurrentHashMap<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * Holds every request URI the server receives, in the order they arrive. It is synchronized
	 * because the server thread appends while the test thread reads.
	 */
	static final List<String> asked = Collections.synchronizedList(new java.util.ArrayList<String>());
	HttpServer server;
	/**
	 * Copied when the test instance is made, so stopLocalWeb can undo tests that point
	 * AppKeys.serverUrl at another host.
	 */
	final String serverUrl = AppKeys.serverUrl;
	/**
	 * Holds the process-wide default selector from before the test, restored in stopLocalWeb.
	 */
	ProxySelector oldSelector;

	@Before
	public void startLocalWeb() throws IOException {
		// Both maps are static and outlive a test, so they are emptied first.
		answers.clear();
		asked.clear();
		// Port 0 asks for any free port. The chosen address is read back below to build the proxy.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line holds the full URI, so the host is available to
			// build the lookup key.
			URI uri = exchange.getRequestURI();
			asked.add(uri.toString());
			// An answer keyed by host, path and query wins over one keyed by host and path alone.
			// With no query, getRawQuery is null. A request for sounds.test/en/apple.mp3 therefore
			// first looks up the key ending in ?null, misses, and falls back to
			// sounds.test/en/apple.mp3.
			String body = answers.get(uri.getHost() + uri.getPath() + "?" + uri.getRawQuery());
			body = body != null ? body : answers.get(uri.getHost() + uri.getPath());
			if (body != null && body.startsWith("late:")) {
				// An answer that comes only after the text it was asked for has been typed over.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// The five-character prefix is removed after the delay, and the rest is sent as an
				// ordinary answer.
				body = body.substring(5);
			}
			if (body != null && body.startsWith("cut:")) {
				// Part of the body, then a stall past the app's read timeout, as a dropped download.
				exchange.sendResponseHeaders(200, 1000);
				exchange.getResponseBody().write(body.substring(4).getBytes(StandardCharsets.UTF_8));
				exchange.getResponseBody().flush();
				try {
					Thread.sleep(5500);
				} catch (InterruptedException e) {
				}
				// The reply has already been started here, so returning skips the normal answer
				// below.
				exchange.close();
				return;
			}
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			// No answer gives a 404 with no body. A length of -1 tells HttpServer to send no body
			// at all, whereas 0 would mean a chunked body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		oldSelector = ProxySelector.getDefault();
		// Every URI goes to the local server whatever its host, so made-up hosts such as
		// appserver.test need no name lookup.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	@After
	public void stopLocalWeb() {
		// The URL and selector are put back before the server stops, so the next test starts from
		// the values it had.
		AppKeys.serverUrl = serverUrl;
		ProxySelector.setDefault(oldSelector);
		server.stop(0);
	}

	static WebView meaningPage(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.webViewMeanings);
	}

	/**
	 * Returns null when the page has had no setMeaningContent call. Otherwise it returns the
	 * recorded argument reduced to text by AppDriver.pageText.
	 */
	static String lastMeaning(MainActivity activity) {
		String page = AppDriver.lastCall(meaningPage(activity), "setMeaningContent");
		return page == null ? null : AppDriver.pageText(page);
	}

	/**
	 * Sets the text in one go, then lets 400 ms of main-looper time pass so work posted with a
	 * delay up to that runs before settle. The word is never entered.
	 */
	static void typeSlowly(MainActivity activity, String text) {
		EditText input = activity.findViewById(R.id.editTextInput);
		input.requestFocus();
		input.setText(text);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		AppDriver.settle();
	}

	@Test
	public void firstRunInstallsTheBundledDictionariesUnderAProgressDialogOnce() {
		AppDriver.startMain();

		// After startMain the dictionaries are enabled and configTask is cleared, which the test
		// takes as the install being done.
		assertTrue(DictionaryManager.getInstance().countEnabled() > 0);
		assertNull(DictBoxApp.getInstance().configTask);
		boolean progressShown = false;
		// Every dialog shown counts, even one already dismissed. A ProgressDialog must have
		// appeared, and none may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				progressShown = true;
				assertFalse("the progress dialog stays up", dialog.isShowing());
			}
		}
		assertTrue("no progress dialog while installing", progressShown);

		// A second MainActivity on the same app must leave configTask unset.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull("the second start installs again", DictBoxApp.getInstance().configTask);
	}

	@Test
	public void aTypedWordIsLookedUpEnteredInHistoryWalkedAndStarred() {
		MainActivity activity = AppDriver.startMain();
		ImageButton star = activity.findViewById(R.id.buttonBookmarkAddRemove);
		// dog is bookmarked before any lookup, so its star can be told apart from apple's.
		WordListManager.getInstance().bookmarks.addWord("dog");

		AppDriver.typeAndEnter(activity, "apple");
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("The round fruit of a tree"));
		// apple is not bookmarked, so its star comes from star_0_dark. The bookmarked dog below
		// gets star_10.
		assertEquals(R.drawable.ic_action_star_0_dark, Shadows.shadowOf(star.getDrawable()).getCreatedFromResId());

		EditText input = activity.findViewById(R.id.editTextInput);
		input.setText("dog");
		// The Done action on the input looks the word up just as typeAndEnter does.
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).toLowerCase().contains("animal"));
		assertEquals(R.drawable.ic_action_star_10, Shadows.shadowOf(star.getDrawable()).getCreatedFromResId());

		WordList history = WordListManager.getInstance().history;
		// The newest history entry is the last one.
		assertEquals("dog", history.getWords().get(history.getWordCount() - 1).getWord());
		// Previous walks back to apple and Next forward to dog again. Page loads are finished each
		// time before the meaning is read.
		activity.findViewById(R.id.buttonPreviousWord).performClick();
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("The round fruit of a tree"));
		activity.findViewById(R.id.buttonNextWord).performClick();
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).toLowerCase().contains("animal"));
	}

	@Test
	public void aWordNoDictionaryHoldsGivesAnEmptyMeaningPage() {
		MainActivity activity = AppDriver.startMain();

		AppDriver.typeAndEnter(activity, "qwzxv");

		// An unknown word still produces a meaning page, but it carries no section from the
		// English dictionary.
		assertNotNull(lastMeaning(activity));
		assertFalse(lastMeaning(activity), lastMeaning(activity).contains("DictBox English Dictionary"));
	}

	@Test
	public void suggestionsWhileTypingAreTappedToLookUpAndSpellSuggestionsCome() {
		// The spell answer is keyed without a query, so any query reaches it through the fallback.
		// Its two links are what the two suggestion chips are checked against.
		answers.put("spell.wordreference.com/spell/spelljs.php",
				"document.getElementById('spellSug').innerHTML = '<a href=\"#\">apple</a> <a href=\"#\">apply</a>';");
		MainActivity activity = AppDriver.startMain();

		typeSlowly(activity, "app");

		RecyclerView chips = activity.findViewById(R.id.listViewWordSuggestion);
		assertEquals(View.VISIBLE, chips.getVisibility());
		assertEquals(2, chips.getAdapter().getItemCount());
		ListView list = activity.findViewById(R.id.listViewWords);
		// For app the word list has more than one row, and apple comes first. Clicking row 0 looks
		// it up.
		assertTrue(list.getAdapter().getCount() > 1);
		WordItem first = (WordItem) list.getAdapter().getItem(0);
		assertEquals("apple", first.getWord());
		list.performItemClick(null, 0, 0);
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("The round fruit of a tree"));
	}

	@Test
	public void theWordSuggestionSettingTurnsSpellSuggestionsOff() {
		answers.put("spell.wordreference.com/spell/spelljs.php",
				"document.getElementById('spellSug').innerHTML = '<a href=\"#\">apple</a> <a href=\"#\">apply</a>';");
		MainActivity activity = AppDriver.startMain();
		// With this preference set, no spell request may appear in asked and the chips must not be
		// visible.
		DictBoxApp.putPreference(AppKeys.disabledWordSuggestionsKey, "");

		typeSlowly(activity, "appl");

		RecyclerView chips = activity.findViewById(R.id.listViewWordSuggestion);
		assertFalse(asked.toString(), asked.toString().contains("spell"));
		assertTrue(chips.getVisibility() != View.VISIBLE);
	}

	@Test
	public void onlineSourcesAndTheTranslateRowRunToTheirRequestsWithoutAnErrorOffline() {
		MainActivity activity = AppDriver.startMain();

		typeSlowly(activity, "qwzxv");
		ListView list = activity.findViewById(R.id.listViewWords);
		// The last row of the word list is the translation row, flagged by isTranslation and
		// labelled with translate_online.
		WordHit row = (WordHit) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertTrue(row.isTranslation);
		assertEquals(activity.getString(R.string.translate_online), row.displayText);

		AppDriver.typeAndEnter(activity, "qwzxv");
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("Translate"));
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("Wikipedia"));
		// The page still mentions Translate and Wikipedia, while a hideDictMeaning call names
		// wikipedia_en. No toast may appear, and the page stays shown.
		String hidden = AppDriver.lastCall(meaningPage(activity), "hideDictMeaning");
		assertTrue(hidden, hidden != null && hidden.contains("wikipedia_en"));
		assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
		assertTrue(activity.findViewById(R.id.webViewMeanings).isShown());
	}

	/** Makes the activity's text-to-speech engine, as the system's answer to its voice-data check does. */
	static void passTtsCheck(MainActivity activity) {
		// Both languages are made available before the check result arrives, so the engine can
		// take en and US English.
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("en"));
		org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
		android.content.Intent check = null;
		// Drains every started intent and keeps the last voice-data check among them. All other
		// intents in the queue are dropped.
		for (android.content.Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
			if (android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(i.getAction())) {
				check = i;
			}
		}
		assertNotNull("the voice data is never checked", check);
		// Answering with CHECK_VOICE_DATA_PASS delivers the result to the activity as the system
		// would.
		shadow.receiveResult(check, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		AppDriver.settle();
	}

	static void goOffline() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the ConnectivityManager report no connection.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
	}

	static String lastSpoken(MainActivity activity) {
		// Returns null until the activity's tts engine has spoken.
		return Shadows.shadowOf(activity.tts).getLastSpokenText();
	}

	@Test
	public void theSpeakerSpeaksTheWordAndAutoPronounceTakesEffect() {
		MainActivity activity = AppDriver.startMain();
		goOffline();
		passTtsCheck(activity);

		AppDriver.typeAndEnter(activity, "apple");
		// With auto-pronounce off, a lookup speaks nothing. The sound button then speaks the
		// current word.
		assertNull("spoken with auto-pronounce off", lastSpoken(activity));
		activity.findViewById(R.id.buttonSound).performClick();
		assertEquals("apple", lastSpoken(activity));

		// The menu item toggles. With it on, dog is spoken on lookup. After toggling it off again
		// cat is not spoken, so the last spoken text stays dog.
		Shadows.shadowOf(activity).clickMenuItem(R.id.action_AutoPronounce);
		AppDriver.typeAndEnter(activity, "dog");
		assertEquals("dog", lastSpoken(activity));
		Shadows.shadowOf(activity).clickMenuItem(R.id.action_AutoPronounce);
		AppDriver.typeAndEnter(activity, "cat");
		assertEquals("dog", lastSpoken(activity));
	}

	@Test
	public void aDownloadedSoundPlaysWhileTheSoundButtonWaitsAndComesBack() {
		// The app config now comes from a host the local server answers. stopLocalWeb restores the
		// URL.
		AppKeys.serverUrl = "http://appserver.test";
		// The config gives a general sound URL with __LANG__ and __WORD__ to fill in. Both en and
		// en-US are answered, because the final check accepts either.
		answers.put("appserver.test/dictboxapp/appconfig_3.json",
				"{\"admob-banner-id\":\"\",\"general-sound-url-and-langs\":{\"url\":\"http://sounds.test/__LANG__/__WORD__.mp3\"}}");
		answers.put("sounds.test/en/apple.mp3", "ID3 sound");
		answers.put("sounds.test/en-US/apple.mp3", "ID3 sound");
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		View button = activity.findViewById(R.id.buttonSound);
		View progress = activity.findViewById(R.id.soundProgressBar);

		button.performClick();
		// The button is swapped for the progress bar during the click itself, before any settle.
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		AppDriver.settle();

		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		// The pattern en[^/]* matches both sounds.test/en/apple.mp3 and
		// sounds.test/en-US/apple.mp3.
		assertTrue(asked.toString(), asked.toString().matches(".*sounds.test/en[^/]*/apple.mp3.*"));
	}

	@Test
	public void aSoundDownloadCutShortIsNotKeptAndTheGeneralSoundIsFetchedInstead() throws Exception {
		AppKeys.serverUrl = "http://appserver.test";
		// The per-language sound URLs point at cut.test, whose answer is cut short. The general
		// URL points at sounds.test.
		answers.put("appserver.test/dictboxapp/appconfig_3.json", "{\"admob-banner-id\":\"\","
				+ "\"sound_urls_and_langs\":{\"en\":[\"http://cut.test/__WORD__\"],\"en-US\":[\"http://cut.test/__WORD__\"]},"
				+ "\"general-sound-url-and-langs\":{\"url\":\"http://sounds.test/__LANG__/__WORD__.mp3\"}}");
		// The cut: prefix makes the server send "ID3 so" and then stall. The full "ID3 sound" is
		// available only from sounds.test.
		answers.put("cut.test/apple", "cut:ID3 so");
		answers.put("sounds.test/en/apple.mp3", "ID3 sound");
		answers.put("sounds.test/en-US/apple.mp3", "ID3 sound");
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		View button = activity.findViewById(R.id.buttonSound);

		button.performClick();
		// The stall lasts real seconds, so settle is repeated up to ten times until the button is
		// back.
		for (int i = 0; i < 10 && button.getVisibility() != View.VISIBLE; i++) {
			AppDriver.settle();
		}

		assertKeptTheGeneralSound();

		// The same for the sound player that flash cards play through.
		org.apache.commons.io.FileUtils.deleteDirectory(new File(DictBoxApp.getInternalFilesDir(), "sounds"));
		asked.clear();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The network is reported as connected Wi-Fi before SpeechPlayer is asked to play.
		Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		SpeechPlayer.getInstance().playSound("apple", false, 0);
		// Settles until sounds.test has been asked, at most ten times, then once more before the
		// files are read.
		for (int i = 0; i < 10 && !asked.toString().contains("sounds.test"); i++) {
			AppDriver.settle();
		}
		AppDriver.settle();
		assertKeptTheGeneralSound();
	}

	static void assertKeptTheGeneralSound() throws IOException {
		// Order matters in asked: cut.test/apple must come before the general sound URL. Exactly
		// one file may remain under sounds, holding the full "ID3 sound", so the partial "ID3 so"
		// was not kept.
		assertTrue(asked.toString(), asked.toString().matches(".*cut.test/apple.*sounds.test/en[^/]*/apple.mp3.*"));
		java.util.Collection<File> kept = org.apache.commons.io.FileUtils.listFiles(new File(DictBoxApp.getInternalFilesDir(), "sounds"), null, true);
		assertEquals(1, kept.size());
		assertEquals("ID3 sound", org.apache.commons.io.FileUtils.readFileToString(kept.iterator().next(), StandardCharsets.UTF_8));
	}

	/** Taps the row of a shown dialog's list whose text holds the given words. */
	static void chooseInDialog(MainActivity activity, String tag, String rowText) {
		androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " is not shown", dialog);
		// Rows are built through the adapter rather than read from the list's children, so rows
		// that are not laid out still count.
		ListView list = dialog.getView().findViewById(R.id.listWords);
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = textOf(row);
			rows.add(text);
			// The first row whose text contains rowText is clicked. If none does, the error lists
			// every row's text.
			if (text.contains(rowText)) {
				list.performItemClick(row, i, i);
				AppDriver.settle();
				return;
			}
		}
		throw new AssertionError(rowText + " not in " + rows);
	}

	/**
	 * A TextView gives its own text. A ViewGroup joins its children's text depth first, each piece
	 * prefixed by a space. Any other view gives an empty string. A row holding TextViews "Move"
	 * and "Up" gives " Move Up".
	 */
	static String textOf(View view) {
		if (view instanceof android.widget.TextView) {
			return ((android.widget.TextView) view).getText().toString();
		}
		String text = "";
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				text += " " + textOf(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}

	static List<String> resultDictIds(MainActivity activity) {
		List<String> ids = new java.util.ArrayList<String>();
		// The ids follow the order of activity.currentMeanings, which is what the reordering
		// checks compare.
		for (DictionaryEntry entry : activity.currentMeanings) {
			ids.add(entry.dictionary.getDictionaryId());
		}
		return ids;
	}

	/** What the meaning page does when the title of a dictionary is tapped. */
	static void tapDictTitle(MainActivity activity, String dictId) {
		WebView web = meaningPage(activity);
		AppDriver.RecordingWebView shadow = org.robolectric.shadow.api.Shadow.extract(web);
		// The client is handed the dbevent URL the page would load, with the dictionary id after
		// the ampersand, and the test then settles.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "dbevent://webview_onDictTitleClicked&" + dictId);
		AppDriver.settle();
	}

	@Test
	public void quickNavigationJumpsToADictionaryOfThisResult() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");

		activity.findViewById(R.id.buttonQuickNavigate).performClick();
		AppDriver.settle();
		chooseInDialog(activity, "QuickNavigationDialog", "DictBox English Dictionary");

		String jump = AppDriver.lastCall(meaningPage(activity), "jumpToSelectDict");
		// The jump call recorded on the page must name com_en2en.
		assertTrue(jump, jump != null && jump.contains("com_en2en"));
	}

	@Test
	public void theDictionaryTitleMenuReordersTheResultsAndTheOrderIsSaved() throws Exception {
		// Singletons are reset and the activity is built by hand, so the controller is kept for
		// the pause and stop at the end.
		AppDriver.resetSingletons();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		AppDriver.settle();
		MainActivity activity = controller.get();
		AppDriver.typeAndEnter(activity, "apple");
		List<String> before = resultDictIds(activity);
		// com_en2en must be present with wikipedia_en after it, so each move below has a known
		// effect.
		assertTrue(before.toString(), before.indexOf("com_en2en") >= 0 && before.indexOf("wikipedia_en") > before.indexOf("com_en2en"));

		tapDictTitle(activity, "wikipedia_en");
		// Move to First puts wikipedia_en ahead. Move Down then puts it after com_en2en, and Move
		// Up ahead again, each checked on currentMeanings.
		chooseInDialog(activity, "QuickDictOrderDialog", "Move to First");
		AppDriver.finishPageLoads(meaningPage(activity));
		List<String> after = resultDictIds(activity);
		assertTrue(after.toString(), after.indexOf("wikipedia_en") < after.indexOf("com_en2en"));

		tapDictTitle(activity, "wikipedia_en");
		chooseInDialog(activity, "QuickDictOrderDialog", "Move Down");
		assertTrue(resultDictIds(activity).toString(), resultDictIds(activity).indexOf("wikipedia_en") > resultDictIds(activity).indexOf("com_en2en"));
		tapDictTitle(activity, "wikipedia_en");
		chooseInDialog(activity, "QuickDictOrderDialog", "Move Up");
		assertTrue(resultDictIds(activity).toString(), resultDictIds(activity).indexOf("wikipedia_en") < resultDictIds(activity).indexOf("com_en2en"));

		// The activity is paused and stopped before the preferences file is read. The file is
		// JSON, and each dictionary's order is an int under dm.orderKey.
		controller.pause().stop();
		org.json.JSONObject saved = new org.json.JSONObject(org.apache.commons.io.FileUtils.readFileToString(
				new java.io.File(DictBoxApp.getInstance().getPreferencesPath()), StandardCharsets.UTF_8));
		DictionaryManager dm = DictionaryManager.getInstance();
		assertTrue(saved.getInt(dm.orderKey("wikipedia_en")) < saved.getInt(dm.orderKey("com_en2en")));
	}

	@Test
	public void theDictionaryTitleMenuOpensTheManagerAndSharesThatMeaning() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
		// Earlier started intents are drained, so the manager's intent is the next one.
		while (shadow.getNextStartedActivity() != null) {
		}

		tapDictTitle(activity, "com_en2en");
		chooseInDialog(activity, "QuickDictOrderDialog", "Manage");
		assertEquals(DictsManagerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		tapDictTitle(activity, "com_en2en");
		chooseInDialog(activity, "QuickDictOrderDialog", "Share");
		AppDriver.RecordingWebView web = org.robolectric.shadow.api.Shadow.extract(meaningPage(activity));
		// Share asks the page for the section's text through script. The test answers the callback
		// with a JSON-quoted string, the form evaluateJavascript results take. The send intent
		// wrapped in the chooser must then carry that text.
		assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("com_en2en"));
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"apple: the round fruit\"");
		android.content.Intent chooser = shadow.getNextStartedActivity();
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT), send.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("the round fruit"));
	}

	static WebView quickPage(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.webViewQuickLookup);
	}

	static String lastQuickMeaning(MainActivity activity) {
		// Loads are finished first, so the last call read is the current one.
		AppDriver.finishPageLoads(quickPage(activity));
		String page = AppDriver.lastCall(quickPage(activity), "setMeaningContent");
		return page == null ? null : AppDriver.pageText(page);
	}

	@Test
	public void aWordLinkInAMeaningAndAChosenDoubleTapCandidateAreLookedUp() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		WebView web = meaningPage(activity);
		AppDriver.RecordingWebView shadow = org.robolectric.shadow.api.Shadow.extract(web);

		// A bword link to "dog." with a trailing dot must open dog in the quick-lookup page, whose
		// meaning mentions animal.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "bword://dog.");
		AppDriver.settle();
		assertTrue(lastQuickMeaning(activity), lastQuickMeaning(activity).toLowerCase().contains("animal"));

		// The word-link event carries a URI-encoded JSON array. After 600 ms of looper time a
		// ListPopup must offer good, and choosing it fills both the quick-lookup input and its
		// page.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web,
				"dbevent://webview_onWLinkClicked&" + android.net.Uri.encode("[\"\",\"go\",\"od\"]"));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		AppDriver.settle();
		chooseInDialog(activity, "ListPopup", "good");
		assertTrue(lastQuickMeaning(activity), lastQuickMeaning(activity).contains("good"));
		assertEquals("good", ((EditText) activity.findViewById(R.id.editTextQuickLookup)).getText().toString());
	}

	@Test
	public void sharedAndSelectedTextOpenTheAppOnThatText() {
		AppDriver.startMain();
		android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
				.setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, "apple");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).contains("The round fruit of a tree"));

		android.content.Intent select = new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT)
				.setType("text/plain").putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, " dog ");
		activity = Robolectric.buildActivity(MainActivity.class, select).setup().get();
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertTrue(lastMeaning(activity), lastMeaning(activity).toLowerCase().contains("animal"));
		WordList history = WordListManager.getInstance().history;
		assertEquals("dog", history.getWords().get(history.getWordCount() - 1).getWord());
	}

	@Test
	public void withAutoClipboardLookupOnANewClipboardWordIsLookedUpOnResume() {
		// Singletons are reset and the activity is built by hand, so the controller can be paused
		// and resumed.
		AppDriver.resetSingletons();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		AppDriver.settle();
		MainActivity activity = controller.get();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);

		// The clipboard holds cat before the first resume. With the setting left as it starts,
		// resuming does not look it up.
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "cat"));
		controller.pause().resume();
		AppDriver.settle();
		assertFalse("looked up with the setting off", "cat".equals(activity.currentWord));

		// Setting the disabled key to false turns the lookup on, and the next resume looks cat up.
		DictBoxApp.putPreference(AppKeys.disabledAutoClipboardLookupKey, false);
		controller.pause().resume();
		AppDriver.settle();
		AppDriver.finishPageLoads(meaningPage(activity));
		assertEquals("cat", activity.currentWord);
		assertTrue(lastMeaning(activity), lastMeaning(activity).toLowerCase().contains("cat"));

		// After dog is typed the clipboard still holds cat. Resuming again keeps dog, so a
		// clipboard word already looked up is not looked up a second time.
		AppDriver.typeAndEnter(activity, "dog");
		controller.pause().resume();
		AppDriver.settle();
		assertEquals("the same clipboard word again", "dog", activity.currentWord);
	}

	@Test
	public void backClosesTheSearchPanelFirstThenLeavesWithoutAnExitDialog() {
		MainActivity activity = AppDriver.startMain();
		View panel = activity.findViewById(R.id.editTextInputViewGroup);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The first back press hides the search panel and keeps the activity. The second one
		// finishes it without showing an exit dialog fragment.
		activity.onBackPressed();
		AppDriver.settle();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		AppDriver.settle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog"));
		assertTrue(activity.isFinishing());
	}
}
