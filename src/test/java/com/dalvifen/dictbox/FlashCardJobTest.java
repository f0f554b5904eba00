/*
 * Drives the flash-card screen from start to finish under Robolectric. Two bookmarked words are
 * opened from the home screen through the list picker, and one card is then checked for its word,
 * meaning page, cached picture, spoken sound, remembered tick and settings. The static helpers
 * card and cachePicture are shared with FlashCardRulesTest. The order of steps matters. Speech
 * languages, bookmarks, the cached picture and the network state are all set before the picker
 * opens. Each tap is followed by AppDriver.settle before its effect is asserted.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.dialogs.FlashCardFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class FlashCardJobTest {

	/**
	 * Finds the card for the word among the fragments held by the card activity's fragment
	 * manager. Only a fragment whose view has already been created counts, so a card that is not
	 * yet laid out is passed over. If nothing matches, the test fails with an AssertionError that
	 * names the word.
	 */
	static FlashCardFragment card(FlashCardActivity cards, String word) {
		for (Fragment f : cards.getSupportFragmentManager().getFragments()) {
			if (f instanceof FlashCardFragment && word.equals(((FlashCardFragment) f).word) && f.getView() != null) {
				return (FlashCardFragment) f;
			}
		}
		throw new AssertionError("no card " + word);
	}

	/** A picture stored for the word, as a download leaves it (one of the app's own PNGs). */
	static void cachePicture(String word) throws Exception {
		File file = new File(ImageCache.getImagePath(word));
		// The parent directories are made first because Files.copy creates none. The copy has no
		// REPLACE_EXISTING option, so it throws if a picture for the word is already there, and a
		// word can be cached only once per test. The source path is relative, so the test has to
		// run from the module directory.
		file.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/ic_action_tick_green.png").toPath(), file.toPath());
	}

	@Test
	public void aListOpensAsCardsWithMeaningPictureSoundTickAndSettings() throws Exception {
		// the device has the Google speech engine, with English
		PackageInfo engine = new PackageInfo();
		// A package with this name is installed, and English and US English are marked available.
		// This lets the sound check below expect the word to be spoken with language "en".
		engine.packageName = "com.google.android.tts";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		MainActivity main = AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		WordListManager.getInstance().bookmarks.addWordQuietly("cat");
		cachePicture("dog");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network, so the picture asserted below can only be the file cached
		// above.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);

		// ReminderJobTest's helper taps home row 9. The next started activity must be the list
		// picker, which is then built from that same intent.
		ReminderJobTest.homeRow(main, 9);
		Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ListFlashCardActivity.class.getName(), pick.getComponent().getClassName());
		ListFlashCardActivity lists = Robolectric.buildActivity(ListFlashCardActivity.class, pick).setup().get();
		// The row label carries the word count, which is two after the bookmarks added above.
		WordListScreenTest.tapRow((ListView) lists.findViewById(R.id.listWords), "Bookmarks (2)");
		Intent open = Shadows.shadowOf(lists).getNextStartedActivity();
		FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, open).setup().get();
		AppDriver.settle();

		// page is kept for the taps that follow. Only the tick is looked up again through card().
		View page = card(cards, "dog").getView();
		assertEquals("dog", ((TextView) page.findViewById(R.id.tv_Word)).getText().toString());
		WebView meaning = page.findViewById(R.id.webViewMeaning);
		// Page loads are finished before the recorded setMeaningContent argument is read. The
		// definition text is then searched for in its page text.
		AppDriver.finishPageLoads(meaning);
		String content = AppDriver.lastCall(meaning, "setMeaningContent");
		assertNotNull("no meaning on the card", content);
		assertTrue(content, AppDriver.pageText(content).contains("an animal that barks"));

		// Image mode is switched by the activity's button but shows on the card. Tapping the
		// picture hides it and brings the meaning page back.
		cards.findViewById(R.id.btnImageMode).performClick();
		ImageView picture = page.findViewById(R.id.imgViewFlashCard);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull("the cached picture is not shown", picture.getDrawable());
		picture.performClick();
		assertEquals(View.GONE, picture.getVisibility());
		assertEquals(View.VISIBLE, meaning.getVisibility());

		page.findViewById(R.id.imgSound).performClick();
		AppDriver.settle();
		// The last TextToSpeech instance created is taken to be the one that spoke.
		ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("dog", tts.getLastSpokenText());
		assertEquals("en", tts.getCurrentLanguage().getLanguage());

		// The bookmark icon puts the word in the remembered list. The icon is then found again
		// through card(), so a page rebuilt after the tap is still reached, and its drawable must
		// now come from the green tick resource.
		page.findViewById(R.id.imgBookMark).performClick();
		AppDriver.settle();
		assertTrue(WordListManager.getInstance().remembered.containsWord("dog"));
		ImageView tick = card(cards, "dog").getView().findViewById(R.id.imgBookMark);
		assertEquals(R.drawable.ic_action_tick_green, Shadows.shadowOf(tick.getDrawable()).getCreatedFromResId());

		cards.findViewById(R.id.btnSettings).performClick();
		AppDriver.settle();
		// The dialog's root view is reached through its checkBox, so the other controls can be
		// found from it.
		View settings = ((DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("SettingsDialog")).getDialog()
				.findViewById(R.id.checkBox).getRootView();
		((CheckBox) settings.findViewById(R.id.checkBoxHideWord)).setChecked(true);
		((SeekBar) settings.findViewById(R.id.seekBarTimeInterval)).setProgress(13);
		((CheckBox) settings.findViewById(R.id.checkBox)).setChecked(true);
		AppDriver.settle();
		// Each setting takes effect at once. Hide-word hides tv_Word and is saved as 1, the
		// checkBox turns random order on, and the seek bar value 13 is stored as the flash-card
		// progress.
		assertEquals(View.GONE, card(cards, "dog").getView().findViewById(R.id.tv_Word).getVisibility());
		assertEquals(1, ReminderJobTest.savedPreferences().getInt("HIDE_WORD_FLASHCARD"));
		assertTrue(DictBoxUtils.isRandom());
		assertEquals(13, DictBoxUtils.getFlashCardProgress());

		// With progress 13 the pager starts on card 0 and shows card 1 after 3 s of main-looper
		// time.
		ViewPager pager = cards.findViewById(R.id.viewPager);
		assertEquals(0, pager.getCurrentItem());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("the cards flip every 3 s", 1, pager.getCurrentItem());
	}
}
