/*
 * Tests the lookup rules through MainActivity against the local web that LookupJobsTest starts and
 * stops around each test, with canned answers put into LookupJobsTest.answers before the app asks
 * for them. The tests cover spell suggestions that must match the text still in the field, history
 * navigation at both ends, and shared text too long to look up. They also cover a word link that
 * resolves to one candidate, and the sound state of the dictionary and quick speakers.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** The rules, branches and error paths the lookup jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class LookupRulesTest {

	/**
	 * Only its server setup and teardown are used; its helpers below are called statically.
	 */
	final LookupJobsTest web = new LookupJobsTest();

	@Before
	public void startLocalWeb() throws IOException {
		web.startLocalWeb();
	}

	@After
	public void stopLocalWeb() {
		web.stopLocalWeb();
	}

	/**
	 * The spell service request without the word; each key in answers appends the typed word to
	 * it.
	 */
	static final String SPELL = "spell.wordreference.com/spell/spelljs.php?dict=en&w=";

	/**
	 * Builds the script the spell service answers with: one anchor per word, each followed by a
	 * space. spellAnswer("b", "g") gives two anchors, b and g.
	 */
	static String spellAnswer(String... words) {
		String links = "";
		for (String w : words) {
			links += "<a href=\"#\">" + w + "</a> ";
		}
		return "document.getElementById('spellSug').innerHTML = '" + links + "';";
	}

	@Test
	public void spellSuggestionsShowOnlySeveralRealWordsForTheTextStillTyped() {
		// aple has one real suggestion, bg only single letters, and qqzz no registered answer.
		// After all three the chips must stay hidden, and asked shows that qqzz was still
		// requested.
		LookupJobsTest.answers.put(SPELL + "aple", spellAnswer("apple"));
		LookupJobsTest.answers.put(SPELL + "bg", spellAnswer("b", "g"));
		// The answer for dgo carries a late: prefix; the steps below expect it not to show once
		// the field holds dgox.
		LookupJobsTest.answers.put(SPELL + "dgo", "late:" + spellAnswer("dog", "ego"));
		MainActivity activity = AppDriver.startMain();
		RecyclerView chips = activity.findViewById(R.id.listViewWordSuggestion);

		LookupJobsTest.typeSlowly(activity, "aple");
		LookupJobsTest.typeSlowly(activity, "bg");
		LookupJobsTest.typeSlowly(activity, "qqzz");
		assertTrue(LookupJobsTest.asked.toString(), LookupJobsTest.asked.toString().contains("w=qqzz"));
		assertFalse(chips.getVisibility() == View.VISIBLE);

		EditText input = activity.findViewById(R.id.editTextInput);
		input.setText("dgo");
		// Moves the main looper 400 ms ahead, running whatever the text change posted for that
		// span, before the text changes again.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		input.setText("dgox");
		AppDriver.settle();
		assertFalse("suggestions of older text", chips.getVisibility() == View.VISIBLE);
		input.setText("dgo");
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		AppDriver.settle();
		// With dgo back in the field, its suggestions dog and ego show.
		assertEquals(View.VISIBLE, chips.getVisibility());

		// Layout binds the RecyclerView's holders; without it, findViewHolderForAdapterPosition
		// returns null.
		chips.measure(0, 0);
		chips.layout(0, 0, 1000, 200);
		// Clicking the first chip, dog, looks that word up. Its meaning from the local web
		// mentions an animal, and the chips hide.
		chips.findViewHolderForAdapterPosition(0).itemView.performClick();
		AppDriver.settle();
		AppDriver.finishPageLoads(LookupJobsTest.meaningPage(activity));
		assertTrue(LookupJobsTest.lastMeaning(activity), LookupJobsTest.lastMeaning(activity).toLowerCase().contains("animal"));
		assertEquals(View.GONE, chips.getVisibility());
	}

	@Test
	public void previousAndNextStopAtTheEndsOfHistory() {
		MainActivity activity = AppDriver.startMain();
		View prev = activity.findViewById(R.id.buttonPreviousWord);
		View next = activity.findViewById(R.id.buttonNextWord);
		AppDriver.typeAndEnter(activity, "apple");
		AppDriver.typeAndEnter(activity, "dog");
		// At the newest word next is disabled, and calling its handler directly still leaves dog.
		assertFalse(next.isEnabled());

		activity.onNextButtonClicked(next);
		assertEquals("dog", activity.currentWord);
		prev.performClick();
		// prev moves to apple, the oldest word, where prev disables itself; calling its handler
		// anyway keeps apple, and next is enabled again.
		assertFalse(prev.isEnabled());
		activity.onPrevButtonClicked(prev);
		assertEquals("apple", activity.currentWord);
		assertTrue(next.isEnabled());
	}

	@Test
	public void sharedTextOfFiftyCharactersOrTheWordShownIsNotLookedUp() {
		// The first start sets the app up; the second activity is built from the share intent.
		AppDriver.startMain();
		// Exactly 50 characters long, so 50 already counts as too long: nothing enters history and
		// the text does not become the current word.
		String longText = "a sentence that goes on for fifty characters or so";
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, longText)).setup().get();
		AppDriver.settle();
		assertEquals(0, WordListManager.getInstance().history.getWordCount());
		assertFalse(longText.equals(activity.currentWord));
	}

	@Test
	public void aWordLinkWithOneKnownCandidateIsLookedUpDirectly() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		WebView page = LookupJobsTest.meaningPage(activity);
		AppDriver.RecordingWebView shadow = Shadow.extract(page);

		// A word link event carries a URI-encoded JSON array of candidates; only dog is expected
		// to be looked up, in the quick lookup field.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "dbevent://webview_onWLinkClicked&" + android.net.Uri.encode("[\"big\",\"dog\",\"bone\"]"));
		// Advances the main looper 600 ms so work the link posted for that span runs.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		AppDriver.settle();
		assertEquals("dog", ((EditText) activity.findViewById(R.id.editTextQuickLookup)).getText().toString());
		assertTrue(LookupJobsTest.lastQuickMeaning(activity), LookupJobsTest.lastQuickMeaning(activity).toLowerCase().contains("animal"));
	}

	@Test
	public void theSpeakerAsksForTheLanguageOfAWordNoDictionaryKnows() {
		MainActivity activity = AppDriver.startMain();
		// qwzxv gets no dictionary meaning, so pressing the speaker opens the dialog tagged
		// PronunciationDialog.
		AppDriver.typeAndEnter(activity, "qwzxv");

		activity.findViewById(R.id.buttonSound).performClick();
		AppDriver.settle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PronunciationDialog"));
	}

	@Test
	public void aDictionarysSpeakerAndTheQuickSpeakerShowTheirOwnSoundState() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		WebView page = LookupJobsTest.meaningPage(activity);
		AppDriver.RecordingWebView shadow = Shadow.extract(page);

		// The page's speaker event for com_en2en must be answered with an onSoundLoaded call that
		// names it.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "dbevent://onDictSpeakerClicked&com_en2en");
		AppDriver.settle();
		String loaded = AppDriver.lastCall(page, "onSoundLoaded");
		assertTrue(String.valueOf(loaded), loaded != null && loaded.contains("com_en2en"));

		View quickSpeaker = activity.findViewById(R.id.buttonQuickSpeaker);
		View quickProgress = activity.findViewById(R.id.soundProgressBarQuickSpeaker);
		((EditText) activity.findViewById(R.id.editTextQuickLookup)).setText("dog");
		// While the quick sound loads, its button hides and its progress bar shows; settling swaps
		// them back.
		quickSpeaker.performClick();
		assertEquals(View.GONE, quickSpeaker.getVisibility());
		assertEquals(View.VISIBLE, quickProgress.getVisibility());
		AppDriver.settle();
		assertEquals(View.VISIBLE, quickSpeaker.getVisibility());
		assertEquals(View.GONE, quickProgress.getVisibility());
	}
}
