/*
 * Dialog fragment for scheduled backups. It has a switch for turning backups on, minus and plus
 * buttons that step the interval in days, and buttons to back up now or restore. The switch and
 * the two action buttons are forwarded to a BackupListener set by the host. The dialog itself
 * persists only the day interval, under "NUMBER_DAY_BACKUP_SCHEDULE" in the shared preferences.
 * The host must set enabled and the listener before the view is created, because onCreateView
 * reads enabled only once. onResume then sizes the window by screen type.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

import org.json.JSONException;

public class BackupDialog extends DialogFragment {
    SwitchCompat switchButton;
    TextView dayValueText;
    ImageButton plusButton, minusButton;
    Button backupNowButton, restoreButton;
    String tag = "BackupDialog";
    BackupListener listener;
    /**
     * When false, the switch starts off even if "BACKUP_ENABLED" is stored as true.
     */
    public boolean enabled;
    /**
     * Kept between 1 and AppKeys.maxBackupIntervalDays by the minus and plus buttons.
     */
    int dayCount = 1;

    public interface BackupListener {
        void onBackupEnabledChanged(boolean isEnabled);
        void onBackupNow();
        void onRestore();
    }

    public void setListener(BackupListener l) {
        this.listener = l;
    }

    public void notifyBackupToggled(boolean isChecked)
    {
        if (this.listener != null) {
            this.listener.onBackupEnabledChanged(isChecked);
        }
    }

    public static boolean isBackupEnabled()
    {
        // A missing key reads as false. This class only reads the key; switch changes go to the
        // listener instead.
        boolean enabled = DictBoxApp.getPreferences().optBoolean("BACKUP_ENABLED", false);
        return enabled;
    }

    public static int getBackupScheduleDays()
    {int  days = 3;
        try {
            days = DictBoxApp.getPreferences().getInt("NUMBER_DAY_BACKUP_SCHEDULE");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return days;
    }

    public void saveScheduleDays(int dayInterval)
    {
        try {
            // The interval is saved on every button press, so closing the dialog without another
            // action still keeps it.
            DictBoxApp.getPreferences().put("NUMBER_DAY_BACKUP_SCHEDULE", dayInterval);
            DictBoxApp.savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Backup With Dropbox");
        final View view = inflater.inflate(R.layout.backup_dialog, container, false);
        switchButton = (SwitchCompat) view.findViewById(R.id.switchButton);
        switchButton.setChecked(BackupDialog.isBackupEnabled());
        if (!enabled) {
            switchButton.setChecked(false);
        }
        // The listener is attached after both setChecked calls, so the initial state set from
        // preferences does not reach notifyBackupToggled.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyBackupToggled(isChecked);
            }
        });

        dayValueText = (TextView) view.findViewById(R.id.tv_NotifyBackupValue);
        plusButton = (ImageButton) view.findViewById(R.id.btnPlus);
        minusButton = (ImageButton) view.findViewById(R.id.btnMinus);

        // A stored value is shown as read, even outside 1 to AppKeys.maxBackupIntervalDays; the
        // bounds below apply only to presses.
        dayCount = getBackupScheduleDays();
         dayValueText.setText(dayCount + " " + getString(R.string.text_day_backup));

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 1 a press does nothing. At 2 it saves and shows 1.
                if (dayCount > 1) {
                    dayCount--;
                    saveScheduleDays(dayCount);
                   dayValueText.setText(dayCount + " " + getString(R.string.text_day_backup));
                }
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At AppKeys.maxBackupIntervalDays a press does nothing, so the saved interval
                // never passes that bound by stepping.
                if (dayCount < AppKeys.maxBackupIntervalDays) {
                    dayCount++;
                    saveScheduleDays(dayCount);
                    dayValueText.setText(dayCount + " " + getString(R.string.text_day_backup));
                }
            }
        });

        backupNowButton = (Button) view.findViewById(R.id.btnBackupNow);
        backupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackupNow();
                }
                // The dialog closes whether or not a listener was set.
                dismiss();
            }
        });

        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRestore();
                }
                dismiss();
            }
        });

        return view;

    }


    @Override
    public void onResume() {

        Window window = getDialog().getWindow();
        // The width is 400 dp, or 300 dp when DictBoxUtils.screenType is 0. The height wraps the
        // content, and the layout is applied before super.onResume.
        float dpWidth = DictBoxUtils.dpToPx(400);
        int dpWidthDevice = (int) dpWidth;
        if (DictBoxUtils.screenType == 0) {
            dpWidthDevice = (int) DictBoxUtils.dpToPx(300);
        }
        int dpHeightDevice = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(dpWidthDevice, dpHeightDevice);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
}
