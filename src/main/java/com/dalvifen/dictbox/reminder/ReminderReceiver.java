/*
 * Receives the broadcast from the alarm armed in ReminderManager.update and hands the context to
 * showReminder, which checks the setting and posts the word.
 */
package com.dalvifen.dictbox.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the reminder alarm: posts the next word to learn.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderManager.getInstance().showReminder(context);
    }
}
