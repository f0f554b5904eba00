/*
 * Drives the word reminder end to end. Each test starts MainActivity through AppDriver, fills word
 * lists through the WordListManager singleton, and turns reminders on for one list in the reminder
 * dialog with remindFrom. The alarm is then fired by calling ReminderReceiver.onReceive directly
 * in due, and the test inspects what was posted through the ReminderJobTest helpers. Posted
 * notifications stay until cancelled, so a test that reads the latest reminder clears them before
 * each alarm.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.reminder.ReminderReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class ReminderRulesTest {

	/** The alarm goes off. */
	static void due() {
		// The receiver is called directly instead of through AlarmManager, so the test decides
		// exactly when a reminder is due; settle then lets the work it posted finish.
		Context app = RuntimeEnvironment.getApplication();
		new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
		AppDriver.settle();
	}

	/**
	 * Cancelling everything before an alarm makes postedReminder and reminders see only what that
	 * one alarm posted.
	 */
	static void clearNotifications() {
		((android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** Turns reminders on and picks the list in the reminder dialog; returns the dialog's view. */
	static View remindFrom(MainActivity activity, String row) {
		View root = ReminderJobTest.reminderDialog(activity);
		((SwitchCompat) root.findViewById(R.id.switchButton)).setChecked(true);
		// The row is matched by its shown label, which includes the word count, such as "Pets (2
		// words)" for a list holding cat and dog, so the label must follow the list's current
		// size.
		WordListStarTest.tap((ListView) root.findViewById(R.id.listWords), row);
		return root;
	}

	@Test
	public void remindersSwitchedOffCancelTheAlarmAndPostNothing() {
		MainActivity activity = AppDriver.startMain();
		WordListManager.getInstance().bookmarks.addWordQuietly("dog");
		View root = remindFrom(activity, "Bookmarks (1 words)");
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Choosing a list with the switch on must have scheduled an alarm; only then does the
		// later assertNull show that switching off cancelled it.
		assertNotNull(Shadows.shadowOf(am).getNextScheduledAlarm());

		((SwitchCompat) root.findViewById(R.id.switchButton)).setChecked(false);
		assertNull("the alarm is still set", Shadows.shadowOf(am).getNextScheduledAlarm());
		// Firing the receiver anyway checks that it also posts nothing by itself once reminders
		// are off, not only that the alarm is gone.
		due();
		assertTrue(ReminderJobTest.reminders().isEmpty());
	}

	@Test
	public void rememberedWordsAreNotRemindedAndChangeListOpensTheReminderLists() {
		MainActivity activity = AppDriver.startMain();
		WordList pets = WordListManager.getInstance().getOrCreateList("Pets");
		pets.addWordQuietly("cat");
		pets.addWordQuietly("dog");
		// dog is in both Pets and the remembered list, so cat is the only word that may be picked.
		WordListManager.getInstance().remembered.addWordQuietly("dog");
		remindFrom(activity, "Pets (2 words)");

		// Five alarms, each titled cat, make it unlikely that dog is being left out only by
		// chance.
		for (int i = 0; i < 5; i++) {
			clearNotifications();
			due();
			assertEquals("cat", ReminderJobTest.postedReminder().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		}

		Notification reminder = ReminderJobTest.postedReminder();
		// The first action's PendingIntent is unwrapped to the Intent it would send, and
		// MainActivity is built from that Intent as the system would start it.
		Intent change = Shadows.shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, change).setup().get();
		AppDriver.settle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("NotificationDialog") instanceof WordReminderDialog);

		// With cat remembered too, every word in Pets is remembered, and the alarm must post
		// nothing rather than fall back to a remembered word.
		WordListManager.getInstance().remembered.addWordQuietly("cat");
		clearNotifications();
		due();
		assertTrue("a remembered word was reminded", ReminderJobTest.reminders().isEmpty());
	}

	@Test
	public void aDeletedReminderListIsNotMadeAgainByTheNextReminder() {
		MainActivity activity = AppDriver.startMain();
		WordListManager.getInstance().getOrCreateList("Pets").addWordQuietly("cat");
		remindFrom(activity, "Pets (1 words)");
		WordListOrderActivity manage = Robolectric.buildActivity(WordListOrderActivity.class).setup().get();
		// Action 3 on the Pets row is expected to delete the list, as the checks after the alarm
		// confirm.
		WordListManageTest.act(manage, "Pets", 3);

		// The reminder still points at Pets; firing it must neither post a reminder nor bring the
		// list back, and an empty registry means no list record remains.
		due();
		assertTrue(ReminderJobTest.reminders().isEmpty());
		assertNull(WordListManager.getInstance().findList("Pets"));
		assertEquals("", WordListManageTest.registry());
	}
}
