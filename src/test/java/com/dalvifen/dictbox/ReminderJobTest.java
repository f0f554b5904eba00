/*
 * Robolectric tests of daily word reminders. The home row opens the reminder settings dialog;
 * turning it on and raising the count schedules a repeating alarm, and one word list is chosen as
 * the source. The alarm's intent, passed to ReminderReceiver, posts a notification. Tapping it
 * opens MainActivity with a dialog whose memorized box adds the word to, or removes it from, the
 * Remembered list. The helpers find the dialogs by their fragment tags and read the notifications
 * from the shadow NotificationManager.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.reminder.ReminderReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class ReminderJobTest {

	/** Clicks the home row with the given action (1 lists, 9 flash cards, 10 reminder). */
	static void homeRow(MainActivity activity, int actionId) {
		ListView rows = activity.findViewById(R.id.listViewWords);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			WordItem item = (WordItem) rows.getAdapter().getItem(i);
			// Only rows of view type 3 carry a home action; the first one with the action id is
			// clicked, and settle() lets the dialog or screen it opens appear.
			if (item.getViewType() == 3 && item.getActionId() == actionId) {
				rows.performItemClick(null, i, i);
				AppDriver.settle();
				return;
			}
		}
		// A missing row fails the test here instead of clicking nothing.
		throw new AssertionError("no home row " + actionId);
	}

	static View reminderDialog(MainActivity activity) {
		homeRow(activity, 10);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		assertNotNull("the home row opened no reminder dialog", dialog);
		View root = dialog.getDialog().findViewById(R.id.listWords).getRootView();
		ListView list = root.findViewById(R.id.listWords);
		// The list is measured and laid out at 600 x 4000 so it creates its row views; a ListView
		// that is never laid out has no child rows to find or tap.
		list.measure(0, 0);
		list.layout(0, 0, 600, 4000);
		return root;
	}

	static JSONObject savedPreferences() throws Exception {
		// The preferences file is read as JSON, so the check shows what was written to disk, not
		// only what is held in memory.
		return new JSONObject(new String(Files.readAllBytes(new File(DictBoxApp.getInstance().getPreferencesPath()).toPath()),
				StandardCharsets.UTF_8));
	}

	/** The word reminders now in the notification area. */
	static List<Notification> reminders() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> found = new ArrayList<Notification>();
		for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
			// Only notifications on the "word_reminder" channel count, so other notifications
			// posted by the app are ignored.
			if ("word_reminder".equals(n.getChannelId())) {
				found.add(n);
			}
		}
		return found;
	}

	static Notification postedReminder() {
		List<Notification> found = reminders();
		assertEquals("one reminder", 1, found.size());
		return found.get(0);
	}

	/** Opens MainActivity as the notification's tap does and sets the memorized box. */
	static void answer(Notification reminder, boolean memorized) {
		// The notification's PendingIntent is turned back into its saved intent, and MainActivity
		// is built with it as the tap would launch it.
		Intent tap = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		AppDriver.settle();
		DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WordReminderAlertDialog");
		assertNotNull("the notification opened no WordReminderAlertDialog", alert);
		View root = alert.getDialog().findViewById(R.id.checkBoxMemorized).getRootView();
		assertEquals("dog", ((TextView) root.findViewById(R.id.tv_word)).getText().toString());
		assertTrue(((TextView) root.findViewById(R.id.tv_meaning)).getText().toString().contains("an animal that barks"));
		((CheckBox) root.findViewById(R.id.checkBoxMemorized)).setChecked(memorized);
		root.findViewById(R.id.btnOk).performClick();
		AppDriver.settle();
	}

	/**
	 * "dog" is saved to Bookmarks first, so choosing that list gives the reminder exactly one word
	 * to post.
	 */
	@Test
	public void aReminderOfTheChosenListIsPostedAndItsAnswerIsSaved() throws Exception {
		MainActivity activity = AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		WordListManager.getInstance().bookmarks.save(true);

		View root = reminderDialog(activity);
		((SwitchCompat) root.findViewById(R.id.switchButton)).setChecked(true);
		// One press of plus takes the count to 4 a day, and the alarm interval is a day divided by
		// that count: 86,400,000 / 4 = 21,600,000 ms.
		root.findViewById(R.id.btnPlus).performClick();
		assertEquals("4", ((TextView) root.findViewById(R.id.tv_NotifyWordValue)).getText().toString());
		assertEquals(4, savedPreferences().getInt("NUMBERNOTIFYWORDPERDAY"));
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(am).getNextScheduledAlarm();
		assertNotNull("no reminder scheduled", alarm);
		assertEquals(AlarmManager.INTERVAL_DAY / 4, alarm.getIntervalMs());
		ListView lists = root.findViewById(R.id.listWords);
		// History is ticked when the dialog opens; tapping Bookmarks moves the tick, so only one
		// list is chosen at a time.
		assertTrue(WordListStarTest.ticked(lists, "History (0 words)"));
		WordListStarTest.tap(lists, "Bookmarks (1 words)");
		assertTrue(WordListStarTest.ticked(lists, "Bookmarks (1 words)"));
		assertFalse(WordListStarTest.ticked(lists, "History (0 words)"));
		Intent due = Shadows.shadowOf(alarm.operation).getSavedIntent();
		// The receiver is called directly with the alarm's intent, as if the alarm had fired.
		new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), due);

		Notification reminder = postedReminder();
		assertEquals("dog", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("animal"));

		// The same notification is answered twice: checked adds "dog" to Remembered and to
		// Remembered.json, and unchecked then takes it out of both.
		answer(reminder, true);
		assertTrue(WordListManager.getInstance().remembered.containsWord("dog"));
		assertTrue(new String(Files.readAllBytes(new File(WordListManager.getListPath("Remembered.json")).toPath())).contains("\"dog\""));
		answer(reminder, false);
		assertFalse(WordListManager.getInstance().remembered.containsWord("dog"));
		assertFalse(new String(Files.readAllBytes(new File(WordListManager.getListPath("Remembered.json")).toPath())).contains("\"dog\""));
	}

	@Test
	public void aReminderListsDetailsButtonOpensThatListAsCards() {
		MainActivity activity = AppDriver.startMain();
		WordListManager.getInstance().getOrCreateList("Pets").addWordQuietly("cat");
		ListView lists = reminderDialog(activity).findViewById(R.id.listWords);
		int i = WordListStarTest.row(lists, "Pets (1 words)");
		// A row view from the adapter carries the details button's click handler, so clicking it
		// there opens the list as cards.
		lists.getAdapter().getView(i, null, lists).findViewById(R.id.btnDetails).performClick();

		Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FlashCardWordListActivity.class.getName(), open.getComponent().getClassName());
		FlashCardWordListActivity cards = Robolectric.buildActivity(FlashCardWordListActivity.class, open).setup().get();
		AppDriver.settle();
		// The cards screen must be titled with the chosen list and show its one word.
		assertEquals("Pets", cards.getTitle().toString());
		assertEquals("cat", ((TextView) FlashCardJobTest.card(cards, "cat").getView().findViewById(R.id.tv_Word)).getText().toString());
	}
}
