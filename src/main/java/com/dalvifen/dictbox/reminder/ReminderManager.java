/*
 * Runs the daily word reminder. update arms or cancels a repeating inexact alarm that broadcasts
 * to ReminderReceiver, and the receiver calls showReminder. showReminder picks a random
 * unremembered word with pickWord and posts it with its meaning. The enabled flag and the per-day
 * count live in the app preferences. setReminderEnabled saves the flag and then forces update, and
 * showReminder checks the flag again, so an alarm that is still pending posts nothing after
 * reminders are turned off.
 */
package com.dalvifen.dictbox.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Daily word reminders: while "NOTIFICATION_ENABLED" is on, an alarm fires
 * "NUMBERNOTIFYWORDPERDAY" times a day and posts a word of the chosen list
 * (AppKeys.wordListNotificationKey) that is not yet remembered.
 */
public class ReminderManager {

    static final String CHANNEL_ID = "word_reminder";
    static final int NOTIFICATION_ID = 1002;

    private static ReminderManager instance;

    public static synchronized ReminderManager getInstance() {
        if (instance == null) {
            instance = new ReminderManager();
        }
        return instance;
    }

    public boolean isReminderEnabled() {
        return DictBoxApp.getPreferences().optBoolean("NOTIFICATION_ENABLED", false);
    }

    public void setReminderEnabled(boolean enabled) {
        DictBoxApp.putPreference("NOTIFICATION_ENABLED", enabled);
        DictBoxApp.savePreferences();
        update(true);
    }

    /**
     * Same receiver class, request code 0 and no extras on every call, so every call names the
     * same alarm PendingIntent; this is what lets the FLAG_NO_CREATE probe and am.cancel in update
     * find the alarm already set.
     */
    private PendingIntent alarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the alarm, or cancels it when reminders are off. Without force an alarm already
     * set is kept.
     */
    public void update(boolean force) {
        Context context = DictBoxApp.getInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!isReminderEnabled()) {
            am.cancel(alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
            // Turning reminders off also removes any reminder still showing.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means an alarm is already armed, and it is left on its schedule.
        if (!force && alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        // A stored count of 0 or below is raised to 1, which keeps the division below from
        // dividing by zero.
        int perDay = Math.max(1, DictBoxApp.getPreferences().optInt("NUMBERNOTIFYWORDPERDAY", 3));
        // Example: with the default of 3 per day, interval is 86,400,000 / 3 = 28,800,000 ms, that
        // is 8 hours between reminders.
        long interval = AlarmManager.INTERVAL_DAY / perDay;
        PendingIntent pi = alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        // The first reminder comes one interval from now, not at once; inexact repeating lets the
        // system batch the wake-ups, so times can drift.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
    }

    /**
     * A random word of the chosen list that is not remembered; null when there is none.
     */
    public String pickWord() {
        // Falls back to the list named History when no list has been chosen.
        String listName = DictBoxApp.getPreferences().optString(AppKeys.wordListNotificationKey, "History");
        // a list deleted since it was chosen is not made again
        WordList list = listName.startsWith("pre_lists/") ? WordListManager.getInstance().getOrCreateList(listName)
                : WordListManager.getInstance().findList(listName);
        // A user list that can't be found means no reminder at all, since showReminder then has no
        // word.
        if (list == null) {
            return null;
        }
        WordList remembered = WordListManager.getInstance().remembered;
        List<String> candidates = new ArrayList<>();
        // The loop runs over a copy of the words, so a change to the list during the loop does not
        // disturb it.
        for (WordEntry entry : new ArrayList<>(list.words)) {
            String word = entry.getWord();
            // Null and empty words are skipped; when no remembered list is loaded, every other
            // word qualifies.
            if (word != null && word.length() > 0 && (remembered == null || !remembered.containsWord(word))) {
                candidates.add(word);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // Each candidate is equally likely; with 5 candidates, nextInt(5) picks an index from 0 to
        // 4.
        return candidates.get(new Random().nextInt(candidates.size()));
    }

    public void showReminder(Context context) {
        if (!isReminderEnabled()) {
            return;
        }
        String word = pickWord();
        if (word == null) {
            return;
        }
        // The reminder channel is created on the first post, at default importance so it can
        // sound, unlike the low-importance quick-search channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.text_word_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        String meaning = null;
        // A failed lookup only drops the meaning; the word is still posted, with empty text.
        try {
            meaning = DictionaryManager.getInstance().getMeaningText(word);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP returns to
        // an existing MainActivity and clears anything above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("word", word);
        open.putExtra("open_from_notification", true);
        // Request codes 1 and 2 keep the open and change-list PendingIntents apart; both target
        // MainActivity, so with one shared code FLAG_UPDATE_CURRENT would let the second intent's
        // extras overwrite the first's.
        PendingIntent openPi = PendingIntent.getActivity(context, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent change = new Intent(context, MainActivity.class);
        change.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        change.putExtra("show_notification_list", 1);
        PendingIntent changePi = PendingIntent.getActivity(context, 2, change,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(word)
                .setContentText(meaning != null ? meaning : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(meaning != null ? meaning : ""))
                .setContentIntent(openPi)
                .addAction(0, context.getString(R.string.text_change_list), changePi)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
