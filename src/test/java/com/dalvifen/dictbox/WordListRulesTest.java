/*
 * Covers list rules as seen from the UI. The star icon follows whether the word is bookmarked, and
 * the copy dialog leaves out the list being viewed. A rename onto a taken name is refused. The
 * drawer and the home row open the list, flash-card and reminder screens. Helpers from the other
 * word-list tests drive rows and dialogs, and each test ends by checking state in WordListManager
 * or in the registry.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class WordListRulesTest {

	/**
	 * Reads back the resource id that Robolectric records for the star button's drawable, which
	 * tells which star image is shown.
	 */
	static int starIcon(MainActivity activity) {
		ImageButton star = activity.findViewById(R.id.buttonBookmarkAddRemove);
		return Shadows.shadowOf(star.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theStarLightsWhileTheWordIsStarred() {
		MainActivity activity = AppDriver.startMain();
		AppDriver.typeAndEnter(activity, "apple");
		assertEquals(R.drawable.ic_action_star_0_dark, starIcon(activity));

		// Tapping Bookmarks in the star dialog toggles the word in that list, so two taps return
		// the icon to the unlit one.
		WordListStarTest.tap(WordListStarTest.openStar(activity), "Bookmarks");
		assertEquals(R.drawable.ic_action_star_10, starIcon(activity));
		WordListStarTest.tap(WordListStarTest.openStar(activity), "Bookmarks");
		assertEquals(R.drawable.ic_action_star_0_dark, starIcon(activity));
	}

	@Test
	public void theCopyTargetsLeaveOutTheListCopiedFrom() {
		AppDriver.startMain();
		WordListManager.getInstance().getOrCreateList("Pets").addWordQuietly("cat");
		WordListManager.getInstance().getOrCreateList("Zoo");
		BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listWords);
		WordListScreenTest.tapRow(list, "Pets");
		// Action 0 of the word's long-press menu opens the copy dialog.
		WordListScreenTest.longTapRow(list, "cat", 0);

		ListView targets = WordListScreenTest.copyTargets(screen);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < targets.getAdapter().getCount(); i++) {
			rows.add(((com.dalvifen.dictbox.model.FileEntry) targets.getAdapter().getItem(i)).title);
		}
		// Pets, the list open on screen, must be absent. The built-in lists, the other user list
		// and the new-list entry remain, in this order.
		assertEquals("[History, Bookmarks, Remembered, Zoo, New List…]", rows.toString());
	}

	@Test
	public void aListIsNotRenamedOverAnotherList() {
		AppDriver.startMain();
		WordListManager.getInstance().getOrCreateList("Pets").addWordQuietly("cat");
		WordListManager.getInstance().getOrCreateList("Zoo").addWordQuietly("dog");
		// Both lists are saved so that the order screen and the later restart both see them.
		WordListManager.getInstance().saveAll(true);
		WordListOrderActivity screen = Robolectric.buildActivity(WordListOrderActivity.class).setup().get();

		WordListManageTest.act(screen, "Pets", 2);
		WordListScreenTest.nameNewList("Zoo");

		// The refusal shows as a toast, and the registry keeps both names in their order.
		assertEquals(DictBoxApp.getInstance().getString(R.string.text_list_name_taken), ShadowToast.getTextOfLatestToast());
		assertEquals("Pets Zoo", WordListManageTest.registry());
		AppDriver.startMain();
		assertTrue(WordListManager.getInstance().findList("Zoo").containsWord("dog"));
		assertFalse(WordListManager.getInstance().findList("Zoo").containsWord("cat"));
		assertTrue(WordListManager.getInstance().findList("Pets").containsWord("cat"));
	}

	static void assertOpensWordLists(MainActivity main) {
		// Takes the next activity started for a result, so each call consumes one recorded start.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("MainActivity looks up the word of request 2", 2, started.requestCode);
	}

	@Test
	public void theListsCardsAndRemindersOpenFromTheDrawerAndTheHomeRow() {
		MainActivity main = AppDriver.startMain();
		// Drains the activities started at launch so that the next read returns the one the drawer
		// started.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
			// what the start opened
		}
		// Drawer item 1 and home row 1 both open the word lists, item 9 opens the flash cards, and
		// drawer item 10 opens the reminder dialog.
		AppDriver.clickDrawerItem(main, 1);
		assertOpensWordLists(main);
		ReminderJobTest.homeRow(main, 1);
		assertOpensWordLists(main);

		AppDriver.clickDrawerItem(main, 9);
		assertEquals(ListFlashCardActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ReminderJobTest.homeRow(main, 9);
		assertEquals(ListFlashCardActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		AppDriver.clickDrawerItem(main, 10);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("NotificationDialog") instanceof WordReminderDialog);
	}
}
