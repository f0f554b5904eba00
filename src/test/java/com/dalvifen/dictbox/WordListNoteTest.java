/*
 * Checks that a word's note comes back on a later start, and that emptying the note removes the
 * word from the notes list. The note is written in the dialog opened from the star menu. openNote
 * starts the app anew on each call, so every reopening also reads the note back from what was
 * saved.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class WordListNoteTest {

	/** Looks the word up on a fresh start and opens its note from the star dialog. */
	static EditText openNote(String word) {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, word);
		WordListStarTest.tap(WordListStarTest.openStar(activity), "Notes");
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotesDialog");
		return dialog.getDialog().findViewById(R.id.editTextNotes);
	}

	/**
	 * The Done button sits in the dialog's own view tree, which is reached through the text
	 * field's root view.
	 */
	static void done(EditText text) {
		text.getRootView().findViewById(R.id.btnDone).performClick();
		AppDriver.settle();
	}

	@Test
	public void aNoteShowsAgainAfterARestartAndAnEmptiedNoteIsCleared() {
		EditText text = openNote("apple");
		assertEquals("", text.getText().toString());
		text.setText("crisp\nand red");
		done(text);

		text = openNote("apple");
		assertEquals("crisp\nand red", text.getText().toString());
		text.setText("");
		done(text);

		text = openNote("apple");
		assertEquals("", text.getText().toString());
		assertFalse(WordListManager.getInstance().notes.containsWord("apple"));
	}
}
