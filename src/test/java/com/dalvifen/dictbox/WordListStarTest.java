/*
 * Checks the star dialog on the main screen. Tapping a list toggles the looked-up word in it, and
 * a tick marks the lists that hold it. Notes and Manage Lists open their screens. The ticks and
 * the bookmark survive a fresh start. Rows are found by the text their views show, so the helpers
 * build each row's view through the adapter rather than reading its items.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class WordListStarTest {

	/** Clicks the star button and returns the list of the BookmarkDialog it opened. */
	static ListView openStar(MainActivity activity) {
		activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
		AppDriver.settle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
		assertNotNull("the star button opened no BookmarkDialog", dialog);
		ListView list = dialog.getDialog().findViewById(R.id.listWords);
		// Measures and lays out the list at a fixed size before row views are built against it.
		list.measure(0, 0);
		list.layout(0, 0, 600, 4000);
		return list;
	}

	/**
	 * Builds each row's view with adapter.getView and compares its tv_word text. The first match
	 * wins, and a missing title fails the test.
	 */
	static int row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			if (title.equals(((TextView) v.findViewById(R.id.tv_word)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * A row counts as ticked when its imgView is visible.
	 */
	static boolean ticked(ListView list, String title) {
		View v = list.getAdapter().getView(row(list, title), null, list);
		return v.findViewById(R.id.imgView).getVisibility() == View.VISIBLE;
	}

	static void tap(ListView list, String title) {
		int i = row(list, title);
		// The built row view is passed along so that the click handler receives a real view.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		AppDriver.settle();
	}

	@Test
	public void theStarFilesTheWordInListsThatKeepItAcrossARestart() {
		MainActivity activity = AppDriver.startMain();
		WordListManager.getInstance().getOrCreateList("Verbs");
		AppDriver.typeAndEnter(activity, "apple");

		ListView list = openStar(activity);
		assertFalse(ticked(list, "Bookmarks"));
		tap(list, "Bookmarks");
		tap(openStar(activity), "Remembered");
		tap(openStar(activity), "Verbs");

		list = openStar(activity);
		assertTrue(ticked(list, "Bookmarks"));
		assertTrue(ticked(list, "Remembered"));
		assertTrue(ticked(list, "Verbs"));
		// A second tap on Remembered removes the word again.
		tap(list, "Remembered");
		assertFalse(ticked(openStar(activity), "Remembered"));

		tap(openStar(activity), "Notes");
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NotesDialog") instanceof NoteDialog);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotesDialog")).dismiss();
		AppDriver.settle();
		tap(openStar(activity), "Manage Lists");
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(WordListOrderActivity.class.getName(), next.getComponent().getClassName());

		// A new start reloads the lists, so the ticks below come from saved state.
		MainActivity again = AppDriver.startMain();
		AppDriver.typeAndEnter(again, "apple");
		list = openStar(again);
		assertTrue(ticked(list, "Bookmarks"));
		assertFalse(ticked(list, "Remembered"));
		assertTrue(ticked(list, "Verbs"));
		assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));
	}
}
