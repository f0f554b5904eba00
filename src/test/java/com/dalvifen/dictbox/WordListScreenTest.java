/*
 * Tests the word-list browser opened from the main menu. Tapping a word sends it back to the main
 * screen for lookup. A word's long-press menu copies it to an existing or new list, or deletes it.
 * The static helpers here are shared by the other word-list tests. They find rows by the string
 * form of adapter items, pick items from the latest alert dialog, and fill the new-list name
 * prompt.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.BookmarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class WordListScreenTest {

	/**
	 * Matches a row by String.valueOf of its adapter item, so it suits adapters whose items print
	 * as their label. The first match is clicked and the looper settled.
	 */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				AppDriver.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void longTapRow(ListView list, String text, int action) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// The long-click listener is called directly. The menu it shows is then the latest
				// alert dialog, and the given item is picked from it.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				AppDriver.settle();
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				Shadows.shadowOf(menu).clickOnItem(action);
				AppDriver.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Opens the word lists from the menu as a user would; returns the screen and the intent. */
	static BookmarkActivity openWordLists(MainActivity main) {
		Shadows.shadowOf(main).clickMenuItem(R.id.action_wordbook);
		// The menu starts the screen for a result, and that intent is replayed into a screen built
		// by Robolectric.
		Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
		BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		AppDriver.settle();
		return screen;
	}

	@Test
	public void aWordTappedInAListIsLookedUpOnTheMainScreen() {
		MainActivity main = AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		BookmarkActivity screen = openWordLists(main);
		ListView list = screen.findViewById(R.id.listWords);

		tapRow(list, "Bookmarks");
		tapRow(list, "dog");

		// Tapping a word finishes the list screen, and its result is handed back to the main
		// screen by hand.
		assertTrue(screen.isFinishing());
		Intent data = Shadows.shadowOf(screen).getResultIntent();
		Shadows.shadowOf(main).receiveResult(new Intent(main, BookmarkActivity.class), Shadows.shadowOf(screen).getResultCode(), data);
		AppDriver.settle();
		AppDriver.finishPageLoads((WebView) main.findViewById(R.id.webViewMeanings));
		String page = AppDriver.lastCall((WebView) main.findViewById(R.id.webViewMeanings), "setMeaningContent");
		assertNotNull(page);
		assertTrue(page, AppDriver.pageText(page).toLowerCase().contains("animal"));
	}

	@Test
	public void aWordIsCopiedToAListAndToANewListAndDeleted() {
		MainActivity main = AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		WordListManager.getInstance().getOrCreateList("Pets");
		BookmarkActivity screen = openWordLists(main);
		ListView list = screen.findViewById(R.id.listWords);
		tapRow(list, "Bookmarks");

		longTapRow(list, "dog", 0);
		ListView targets = copyTargets(screen);
		WordListStarTest.tap(targets, "Pets");
		assertTrue(WordListManager.getInstance().getOrCreateList("Pets").containsWord("dog"));

		longTapRow(list, "dog", 0);
		WordListStarTest.tap(copyTargets(screen), "New List…");
		// A name containing a slash is refused, so no list of that name appears, and the copy is
		// then retried with a valid name.
		nameNewList("bad/name");
		assertFalse(WordListManager.getInstance().findList("bad/name") != null);
		longTapRow(list, "dog", 0);
		WordListStarTest.tap(copyTargets(screen), "New List…");
		nameNewList("Animals");
		assertTrue(WordListManager.getInstance().getOrCreateList("Animals").containsWord("dog"));
		// A new list made from the copy dialog is registered in wordlist-info as well as created.
		assertTrue(DictBoxApp.getPreferences().optJSONArray("wordlist-info").toString().contains("Animals"));

		// Action 1 deletes the word. Bookmarks held only dog, so the open list becomes empty.
		longTapRow(list, "dog", 1);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(WordListManager.getInstance().bookmarks.containsWord("dog"));
	}

	/**
	 * Fails unless the copy dialog is showing, then returns its list of target lists.
	 */
	static ListView copyTargets(BookmarkActivity screen) {
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CopyToWordListDialog");
		assertNotNull(dialog);
		return dialog.getDialog().findViewById(R.id.listWords);
	}

	/**
	 * Takes the latest alert dialog's custom view as the name field, fills it and presses the
	 * positive button. Callers must open the prompt first.
	 */
	static void nameNewList(String name) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		EditText nameText = (EditText) Shadows.shadowOf(ask).getView();
		nameText.setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
	}
}
