/*
 * Builds and posts the ongoing quick-search notification on its own channel. createChannel makes
 * the low-importance channel once on API 26 and later. isChannelBlocked and
 * areNotificationsEnabled tell callers whether a post would be seen. showNotification posts the
 * notification with a tap intent that starts ServiceFloating, and cancelNotification removes it by
 * the same id.
 */
package com.dalvifen.dictbox.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.service.ServiceFloating;

/**
 * The ongoing quick-search notification: a tap opens the floating search window.
 */
public class NotificationHelper {

    static final String CHANNEL_ID = "quick_search";
    /**
     * A fixed id, so each post replaces the previous notification and cancelNotification finds it;
     * it differs from the reminder's 1002.
     */
    static final int NOTIFICATION_ID = 1001;

    private static NotificationHelper instance;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing; once a channel exists, the user's
            // settings for it win, so the name and importance here are not applied again.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.text_quick_search_channel), NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * True when notifications are off for the app or the quick-search channel is silenced.
     */
    public boolean isChannelBlocked(Context context) {
        if (!areNotificationsEnabled(context)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created first, so on a fresh install getNotificationChannel below
            // finds it instead of returning null.
            createChannel(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm.getNotificationChannel(CHANNEL_ID).getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Posts (or re-posts) the notification; alert false keeps a re-post silent.
     */
    public void showNotification(Context context, boolean alert) {
        createChannel(context);
        Intent intent = new Intent(context, ServiceFloating.class);
        // The intent carries AppKeys.showServiceFloatingKey set to true for ServiceFloating to
        // read when the tap starts it.
        intent.putExtra(AppKeys.showServiceFloatingKey, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each post; FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With alert false, setOnlyAlertOnce keeps a re-post under the same id from sounding or
        // vibrating again while the notification is still showing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.text_quick_search_tap))
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(!alert)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        try {
            // notify can throw SecurityException when the notification permission is missing; the
            // error is printed and the post is skipped.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
