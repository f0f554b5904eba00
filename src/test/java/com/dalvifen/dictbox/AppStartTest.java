/*
 * Types a word into MainActivity's search box and checks two outcomes. The meaning from the
 * bundled dictionary must reach the meaning WebView, and the word must be added to history.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class AppStartTest {

	@Test
	public void aWordTypedOnTheMainScreenIsLookedUpInTheBundledDictionary() {
		MainActivity activity = AppDriver.startMain();
		// the app's own package is its Vietnamese edition
		assertEquals("English or Vietnamese", ((android.widget.EditText) activity.findViewById(R.id.editTextInput)).getHint().toString());

		AppDriver.typeAndEnter(activity, "apple");

		String page = AppDriver.lastCall((WebView) activity.findViewById(R.id.webViewMeanings), "setMeaningContent");
		assertNotNull("no meaning reached the meaning page", page);
		// pageText strips escaping and markup, so the check runs against visible text; the raw
		// call serves as the failure message.
		assertTrue(page, AppDriver.pageText(page).contains("The round fruit of a tree, with red"));
		assertTrue(page, AppDriver.pageText(page).contains("Translate English to Vietnamese"));
		WordList history = WordListManager.getInstance().history;
		// The newest history entry is expected last, at index count − 1.
		assertEquals("apple", history.getWords().get(history.getWordCount() - 1).getWord());
	}
}
