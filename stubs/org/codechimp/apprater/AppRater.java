// Stand-in for AppRater (org.codechimp.apprater, not on Maven Central). It counts the app's launches
// and the days since the first one in SharedPreferences "apprater", and once both reach their
// thresholds shows the rate prompt, an AlertDialog: "Rate" opens the app's store page, "Later"
// starts counting again towards the remind-later thresholds, "No, thanks" (when visible) and
// "Rate" stop the prompt for good.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final String PREF_NAME = "apprater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_REMIND_LATER = "date_remindlater";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static int daysUntilPrompt = 3;
    private static int launchesUntilPrompt = 7;
    private static int daysForRemindLater = 3;
    private static int launchesForRemindLater = 7;
    private static boolean dontRemindButtonVisible = true;

    public static void setDontRemindButtonVisible(boolean visible) {
        dontRemindButtonVisible = visible;
    }

    public static void setNumDaysForRemindLater(int days) {
        daysForRemindLater = days;
    }

    public static void setNumLaunchesForRemindLater(int launches) {
        launchesForRemindLater = launches;
    }

    /** Call once per launch, with an Activity: it may show the rate prompt. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launchCount);
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(PREF_FIRST_LAUNCHED, firstLaunch);
        }
        long remindLater = prefs.getLong(PREF_REMIND_LATER, 0);
        editor.apply();
        boolean due;
        if (remindLater == 0) {
            due = launchCount >= launchesUntilPrompt && now >= firstLaunch + daysUntilPrompt * DAY_MILLIS;
        } else {
            due = launchCount >= launchesForRemindLater && now >= remindLater + daysForRemindLater * DAY_MILLIS;
        }
        if (due) {
            showRateAlertDialog(context, prefs);
        }
    }

    private static void showRateAlertDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The title, message and button texts are fixed English strings here, while AppRater takes
        // them from its own string resources, which are translated into several languages.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                        }
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(PREF_REMIND_LATER, System.currentTimeMillis())
                                .putLong(PREF_LAUNCH_COUNT, 0).apply();
                    }
                });
        if (dontRemindButtonVisible) {
            builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                }
            });
        }
        builder.show();
    }
}
