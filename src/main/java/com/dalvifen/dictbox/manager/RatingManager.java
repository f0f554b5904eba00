/*
 * Posts the quick-search notification at launch when the system would show it. start asks
 * NotificationHelper whether notifications are blocked and, if not, posts the notification, with
 * silent deciding whether it alerts. One lazily made instance is shared through getInstance.
 */
package com.dalvifen.dictbox.manager;

import android.app.Activity;
import android.os.Build;

import com.dalvifen.dictbox.notification.NotificationHelper;

/**
 * Started at launch while the quick-translate notification is on: posts that notification unless
 * notifications are blocked.
 */
public class RatingManager {

    private static RatingManager instance;

    public static synchronized RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    public void start(Activity activity, boolean silent) {
        try {
            NotificationHelper helper = NotificationHelper.getInstance();
            // From API 26 (O) the check also counts the quick-search channel set to no importance;
            // below that only the app-wide notification switch counts.
            boolean blocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? helper.isChannelBlocked(activity) : !helper.areNotificationsEnabled(activity);
            if (!blocked) {
                // silent true passes alert false, so a re-post stays quiet.
                helper.showNotification(activity, !silent);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so start never throws to the launching
            // activity.
            e.printStackTrace();
        }
    }
}
