/*
 * Checks single rules of the flash-card screen. An empty list opens no cards, a card first shown
 * as a picture shows its meaning when tapped, auto-flip waits while a card is held, settings come
 * back when the list is reopened, and the sound of an unknown word offers dictionaries. openCards
 * builds a fresh list picker on every call. Opening the same list twice therefore gives a second
 * card activity that reads back what the first one saved. settings opens the settings dialog of a
 * card activity and returns its controls.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class FlashCardRulesTest {

	/** Opens the flash cards of a list from the list picker, as the home row does. */
	static FlashCardActivity openCards(String row) {
		// The picker is built with no intent each time, as it would be when opened from the home
		// row.
		ListFlashCardActivity lists = Robolectric.buildActivity(ListFlashCardActivity.class).setup().get();
		// Intents started earlier are drained, so the one read after the tap is the one that tap
		// started.
		while (Shadows.shadowOf(lists).getNextStartedActivity() != null) {
			// what was started before
		}
		WordListScreenTest.tapRow((ListView) lists.findViewById(R.id.listWords), row);
		Intent open = Shadows.shadowOf(lists).getNextStartedActivity();
		// A row that starts nothing gives null, as an empty list does. anEmptyListOpensNoCards
		// relies on that.
		if (open == null) {
			return null;
		}
		assertEquals(FlashCardActivity.class.getName(), open.getComponent().getClassName());
		FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, open).setup().get();
		AppDriver.settle();
		return cards;
	}

	/**
	 * Opens the settings dialog from the toolbar button and returns its root view, reached through
	 * checkBox, so any of its controls can be found from it.
	 */
	static View settings(FlashCardActivity cards) {
		cards.findViewById(R.id.btnSettings).performClick();
		AppDriver.settle();
		return ((DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("SettingsDialog")).getDialog()
				.findViewById(R.id.checkBox).getRootView();
	}

	@Test
	public void anEmptyListOpensNoCards() {
		AppDriver.startMain();
		// The row label shows zero words. The picker starts no activity and shows the empty-list
		// toast instead.
		assertNull(openCards("Remembered (0)"));
		assertEquals(DictBoxApp.getInstance().getString(R.string.text_empty_list), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCardFirstShownAsAPictureShowsItsMeaningWhenTapped() {
		AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		// The first card activity only switches to image mode. The second one, opened on the same
		// list, must start with the meaning hidden, which shows that the mode outlives the
		// activity.
		openCards("Bookmarks (1)").findViewById(R.id.btnImageMode).performClick();

		FlashCardActivity cards = openCards("Bookmarks (1)");
		View page = FlashCardJobTest.card(cards, "dog").getView();
		WebView meaning = page.findViewById(R.id.webViewMeaning);
		AppDriver.finishPageLoads(meaning);
		assertEquals(View.GONE, meaning.getVisibility());
		page.findViewById(R.id.imgViewFlashCard).performClick();
		AppDriver.settle();

		assertEquals(View.VISIBLE, meaning.getVisibility());
		String content = AppDriver.lastCall(meaning, "setMeaningContent");
		assertNotNull("the card shows no meaning", content);
		assertTrue(content, AppDriver.pageText(content).contains("an animal that barks"));
	}

	@Test
	public void autoFlipWaitsWhileACardIsHeldAndTheSettingsShowAgain() {
		AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		WordListManager.getInstance().bookmarks.addWordQuietly("cat");
		FlashCardActivity cards = openCards("Bookmarks (2)");
		// Only random order and hide-word are turned on. The seek bar is left untouched, so the
		// default interval applies.
		View dialog = settings(cards);
		((CheckBox) dialog.findViewById(R.id.checkBoxHideWord)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
		AppDriver.settle();

		ViewPager pager = cards.findViewById(R.id.viewPager);
		WebView meaning = FlashCardJobTest.card(cards, "dog").getView().findViewById(R.id.webViewMeaning);
		// A down event with no matching up holds the card. Nine seconds pass without a flip, more
		// than twice the 4 s default.
		long now = SystemClock.uptimeMillis();
		meaning.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals("a held card flipped", 0, pager.getCurrentItem());
		// The up event uses the same event times as the down. Once the card is released, 4 s of
		// looper time flips to card 1.
		meaning.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("the default interval is 4 s", 1, pager.getCurrentItem());

		// A second card activity on the same list reads the settings back. Both boxes are checked
		// and the untouched seek bar sits at 12, the value that goes with the 4 s default, just as
		// 13 gave 3 s in FlashCardJobTest.
		dialog = settings(openCards("Bookmarks (2)"));
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxHideWord)).isChecked());
		assertEquals(12, ((SeekBar) dialog.findViewById(R.id.seekBarTimeInterval)).getProgress());
	}

	@Test
	public void theSoundOfAWordNoDictionaryHoldsOffersDictionaries() {
		AppDriver.startMain();
		// zzqx is a word no dictionary here holds, so tapping its sound must bring up the offer
		// dialog instead of speech.
		WordListManager.getInstance().bookmarks.addWordQuietly("zzqx");
		FlashCardActivity cards = openCards("Bookmarks (1)");
		FlashCardJobTest.card(cards, "zzqx").getView().findViewById(R.id.imgSound).performClick();
		AppDriver.settle();

		android.app.AlertDialog offer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no offer to install dictionaries", offer);
		// Accepting the offer starts the dictionary manager. Its SHOW_AS extra must be 2, and it
		// is read with a default of 0 so that a missing extra fails.
		offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		Intent install = Shadows.shadowOf(cards).getNextStartedActivity();
		assertEquals(DictsManagerActivity.class.getName(), install.getComponent().getClassName());
		assertEquals(2, install.getIntExtra("SHOW_AS", 0));
	}
}
