/*
 * Drives the list-management screen through its row menu, then checks two things: the saved
 * registry of list names, and the lists reloaded after a fresh start. The helpers add a list
 * through the add button and the shared name prompt, open a row's action menu, and read the
 * registry from preferences. The second test calls the manager directly instead of using the
 * screen. Checks made after AppDriver.startMain read what a new start loaded, so they pass only if
 * the change was written out.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.WordListOrderActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class WordListManageTest {

	/**
	 * Clicks the add button, then fills and confirms the name prompt it opened, so that prompt
	 * must be the latest alert dialog.
	 */
	static void add(WordListOrderActivity screen, String name) {
		screen.findViewById(R.id.btnAddList).performClick();
		WordListScreenTest.nameNewList(name);
	}

	/** Taps the list's row and picks an action: 0 up, 1 down, 2 rename, 3 delete. */
	static void act(WordListOrderActivity screen, String list, int action) {
		// Rows are matched by an adapter item equal to the name. The first match is tapped, its
		// menu item picked and the main looper settled. A missing name fails with an
		// AssertionError.
		ListView rows = screen.findViewById(R.id.listWords);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (list.equals(rows.getAdapter().getItem(i))) {
				rows.performItemClick(null, i, i);
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				Shadows.shadowOf(menu).clickOnItem(action);
				AppDriver.settle();
				return;
			}
		}
		throw new AssertionError("no row " + list);
	}

	/**
	 * Joins the fileNameSave of every entry in the wordlist-info array with single spaces, in
	 * stored order. Trim drops the trailing space, so three lists give "Verbs Nouns Colors".
	 */
	static String registry() {
		JSONArray info = DictBoxApp.getPreferences().optJSONArray("wordlist-info");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < info.length(); i++) {
			names.append(info.optJSONObject(i).optString("fileNameSave")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void listsAreAddedRenamedDeletedAndReorderedInTheRegistry() {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		WordListStarTest.tap(WordListStarTest.openStar(main), "Manage Lists");
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(WordListOrderActivity.class.getName(), intent.getComponent().getClassName());
		WordListOrderActivity screen = Robolectric.buildActivity(WordListOrderActivity.class, intent).setup().get();

		add(screen, "Verbs");
		add(screen, "Nouns");
		add(screen, "Colors");
		// A name with a colon is expected to be refused; the next line checks that it is absent
		// from the registry.
		add(screen, "a:b");
		assertEquals("Verbs Nouns Colors", registry());
		// A word in Nouns lets the later rename to Things be checked for carrying its contents
		// along.
		WordListManager.getInstance().getOrCreateList("Nouns").addWordQuietly("dog");

		// Moving Colors up from third place swaps it with Nouns.
		act(screen, "Colors", 0);
		assertEquals("Verbs Colors Nouns", registry());
		act(screen, "Verbs", 2);
		WordListScreenTest.nameNewList("Actions");
		act(screen, "Nouns", 2);
		WordListScreenTest.nameNewList("Things");
		assertEquals("a renamed list keeps its place", "Actions Colors Things", registry());
		act(screen, "Actions", 3);
		assertEquals("Colors Things", registry());

		// A new start reloads the manager, so the lookups below see only what was saved, and the
		// deleted list's file must also be gone.
		AppDriver.startMain();
		WordListManager manager = WordListManager.getInstance();
		assertNull(manager.findList("Actions"));
		assertNull(manager.findList("Verbs"));
		assertNull(manager.findList("Nouns"));
		assertTrue(manager.findList("Things").containsWord("dog"));
		assertEquals("Colors Things", registry());
		assertFalse(new java.io.File(WordListManager.getListPath("Actions.json")).exists());
	}

	@Test
	public void aMovedListKeepsItsWordsAndMovingOntoAListAddsToIt() {
		AppDriver.startMain();
		WordListManager manager = WordListManager.getInstance();
		manager.getOrCreateList("Verbs").addWordQuietly("run");
		manager.getOrCreateList("Nouns").addWordQuietly("dog");
		manager.getOrCreateList("Things").addWordQuietly("cup");
		// Moving Nouns onto the existing Things merges it into that list rather than replacing it,
		// which the checks on dog and cup confirm.
		manager.moveList(manager.getOrCreateList("Verbs"), "Actions");
		manager.moveList(manager.getOrCreateList("Nouns"), "Things");
		manager.save(true, false);

		AppDriver.startMain();
		manager = WordListManager.getInstance();
		assertEquals("Things Actions", registry());
		assertTrue(manager.findList("Actions").containsWord("run"));
		assertTrue(manager.findList("Things").containsWord("dog"));
		assertTrue(manager.findList("Things").containsWord("cup"));
	}
}
