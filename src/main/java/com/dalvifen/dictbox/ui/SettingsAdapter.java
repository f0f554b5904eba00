/*
 * Backs a settings list built once in the constructor from SettingItem entries, where each item's
 * view type picks a plain text row (0), a switch row (1) or a seek bar row (2). getView reads the
 * app preferences to set each switch and slider and tags each one with its SettingKey; this same
 * adapter then receives the change callbacks, uses that tag to pick the setting and writes the new
 * value back to preferences. Turning the quick-search switch also runs toggleQuickSearch, which
 * shows or cancels the notification or offers to open system settings, and turning on the
 * external-dictionaries switch notifies an optional listener.
 */
package com.dalvifen.dictbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.ImageCache;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.model.SettingItem;
import com.dalvifen.dictbox.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * MENU_ADAPTER_ITEM_NONE is the fallback key onProgressChanged uses for a seek bar that
     * carries no tag.
     */
    public enum SettingKey {
        MENU_ADAPTER_ITEM_NONE, GETPROVERSION, OFFLINEENGLISH, INSTALLMOREDICTS, MANAGEDICTS, MANAGEWEBDICTS,
        AUTOPRONOUNCIATION, FONTSIZE, WORDSUGGESTION, WORDREMINDER,
        AUTO_CLIPBOARD_LOOKUP, CLEAR_AUDIO_CACHE, CLEAR_IMAGE_CACHE, INSTALL_TTS, THREE_G_IMAGE_SEARCH, VOICE_ACCENT, WORD_OVERLAY,
        SHOW_PREVIEW_DEFINITION, QUICK_TRANSLATE_NOTIFICATION, SOUND_SPEED_RATE, ONLINE_OFFLINE_SOUND, VOICE_LANG_DETECTION,
        EXTERNAL_DICTS
    }

    /**
     * Set through setListener; called when the external-dictionaries switch changes to on while a
     * listener is set.
     */
    public interface OnExternalDictsListener {
        void onExternalDictsRequested();
    }

    static class SeekBarItemHolder {
        SeekBar seekBar;
        TextView titleView;
    }

    /**
     * Besides caching the row's child views, the switch in this holder carries the row's
     * SettingKey as its tag, which onCheckedChanged reads.
     */
    static class SwitchItemHolder {
        SwitchCompat switchButton;
        TextView titleView;
        TextView descView;
    }

    static class TextItemHolder {
        TextView titleView;
        TextView descView;
        TextView statusView;
    }

    Context context;
    List<SettingItem> items;
    LayoutInflater inflater;
    String name = "CustomGoogleNavigationAdapter";
    boolean enabled = true;
    OnExternalDictsListener listener;

    /**
     * Title of the font-size row from its latest bind, kept so onProgressChanged can relabel it,
     * since that callback receives only the SeekBar.
     */
    TextView fontSizeTitleView;
    /**
     * Same as fontSizeTitleView, for the speed-rate row.
     */
    TextView speedTitleView;

    public void setListener(OnExternalDictsListener l) {
        listener = l;
    }

    public SettingsAdapter(Context context) {
        // The context must be an Activity or this cast throws; openNotificationSettings relies on
        // the same cast later.
        inflater = ((Activity)context).getLayoutInflater();
        this.context = context;

        // The order of adds fixes the row order, and each SettingItem's second argument is the
        // view type getView switches on.
        items = new ArrayList<SettingItem>();
        SettingItem item = new SettingItem(SettingKey.VOICE_ACCENT, 0, getString(R.string.text_choose_accent),
                DictBoxUtils.getDialectName());
        items.add(item);

        SettingItem item_sound = new SettingItem(SettingKey.ONLINE_OFFLINE_SOUND, 0, getString(R.string.text_choose_sound_source),
                DictBoxUtils.getModeName());
        items.add(item_sound);

        SettingItem item_voiceLang = new SettingItem(SettingKey.VOICE_LANG_DETECTION, 0, getString(R.string.text_choose_voice_lang_source),
                DictBoxUtils.getDefaultLanguage());
        items.add(item_voiceLang);



        SettingItem item5 = new SettingItem(SettingKey.MANAGEWEBDICTS, 0, getString(R.string.text_manage_online_dict),
                getString(R.string.text_manage_online_dict_des));
        items.add(item5);

        SettingItem item_notication = new SettingItem(SettingKey.QUICK_TRANSLATE_NOTIFICATION, 1, getString(R.string.text_quick_search_notification),
                getString(R.string.text_quick_search_notification_des));
        items.add(item_notication);

        SettingItem item_Overlay = new SettingItem(SettingKey.WORD_OVERLAY, 0, getString(R.string.text_word_overlay),
                getString(R.string.text_word_overlay_des));
        items.add(item_Overlay);

        // The clipboard row is added only from API level 11, so below that every later row sits
        // one position earlier.
        if (Build.VERSION.SDK_INT >= 11) {
            SettingItem item8 = new SettingItem(SettingKey.AUTO_CLIPBOARD_LOOKUP, 1, getString(R.string.text_auto_lookup),
                    getString(R.string.text_auto_lookup_des));
            items.add(item8);
        }
        SettingItem item6 = new SettingItem(SettingKey.AUTOPRONOUNCIATION, 1, getString(R.string.text_auto_pronunciation),
                getString(R.string.text_auto_pronunciation_des));
        items.add(item6);



        SettingItem item3 = new SettingItem(SettingKey.WORDSUGGESTION, 1, getString(R.string.text_word_suggestion),
                getString(R.string.text_word_suggestion_des));
        items.add(item3);

        SettingItem item9 = new SettingItem(SettingKey.SHOW_PREVIEW_DEFINITION, 1, getString(R.string.text_show_preview_definition),
                getString(R.string.text_show_preview_definition_des));
        items.add(item9);

        SettingItem item_3g = new SettingItem(SettingKey.THREE_G_IMAGE_SEARCH, 1, getString(R.string.text_image_search),
                getString(R.string.text_image_search_des));
        items.add(item_3g);

        // For seek bar rows the item's title and description are not displayed; getView writes its
        // own label from a string resource and the stored preference, so the "100%" and "Speed
        // rate" here never appear.
        SettingItem item_fontsize = new SettingItem(SettingKey.FONTSIZE, 2, getString(R.string.font_size), "100%");
        items.add(item_fontsize);

        SettingItem item_sound_speed = new SettingItem(SettingKey.SOUND_SPEED_RATE, 2, "Speed rate", "100%");
        items.add(item_sound_speed);

        // Both cache sizes are read once here, so the titles show these figures until a new
        // adapter is built.
        String cache_size = SpeechPlayer.getInstance().getCacheSize(context);
        String size = " (" + cache_size + ")";
        SettingItem item_clear_audio_Cache = new SettingItem(SettingKey.CLEAR_AUDIO_CACHE, 0,
                getString(R.string.text_clear_audio_cache) + size, getString(R.string.text_clear_audio_cache_des));
        items.add(item_clear_audio_Cache);

        long image_cache_size = ImageCache.getCacheSize(context);
        size = " (" + image_cache_size + " )";
        SettingItem item_clear_image_Cache = new SettingItem(SettingKey.CLEAR_IMAGE_CACHE, 0,
                getString(R.string.text_clear_image_cache) + size, getString(R.string.text_clear_image_cache_des));
        items.add(item_clear_image_Cache);

        SettingItem item_install_tts = new SettingItem(SettingKey.INSTALL_TTS, 0, getString(R.string.text_install_tts),
                getString(R.string.text_install_tts_des));
        items.add(item_install_tts);

        String externalPath = DictBoxApp.getExternalRootDir();
        SettingItem item_external_dicts = new SettingItem(SettingKey.EXTERNAL_DICTS, 1, getString(R.string.text_extenal_dicts),
                getString(R.string.text_extenal_dicts_des) + ": " + externalPath);
        items.add(item_external_dicts);
    }

    /**
     * Resolves strings through the stored context, which the constructor assigns before its first
     * call here.
     */
    private String getString(int id) {
        return context.getString(id);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the type stored in each SettingItem, which is 0, 1 or 2 for every item the
     * constructor builds.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A type other than 0, 1 or 2 matches no case and returns convertView exactly as passed
        // in.
        switch (getItemViewType(position)) {
            case 0: {
                TextItemHolder holder;
                // Only inflate a new view if the one being recycled is
                // inappropriate.
                if (convertView == null || !(convertView.getTag() instanceof TextItemHolder)) {

                    convertView = inflater.inflate(R.layout.listview_item_preference, parent, false);
                    holder = new TextItemHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_Title);
                    holder.descView = (TextView) convertView.findViewById(R.id.tv_Des);
                    holder.statusView = (TextView) convertView.findViewById(R.id.tv_Status);
                    convertView.setTag(R.layout.listview_item_preference, holder);

                } else {
                    holder = (TextItemHolder) convertView.getTag();
                }

                holder.titleView.setText(items.get(position).title);
                holder.descView.setText(items.get(position).description);
                // Hidden by default so only the overlay row shows a status, which reads Off when
                // the overlay preference is missing.
                holder.statusView.setVisibility(View.GONE);

                if (items.get(position).key == SettingKey.WORD_OVERLAY) {
                    boolean overlayEnabled = DictBoxApp.getPreferences().optBoolean(AppKeys.wordOverlayEnabledKey, false);
                    if (overlayEnabled) {
                        holder.statusView.setText("On");
                    } else {
                        holder.statusView.setText("Off");
                    }
                    holder.statusView.setVisibility(View.VISIBLE);
                }

                break;
            }
            case 1: {
                SwitchItemHolder holder;
                // Only inflate a new view if the one being recycled is
                // inappropriate.
                if (convertView == null || !(convertView.getTag() instanceof SwitchItemHolder)) {
                    convertView = inflater.inflate(R.layout.listview_item_preference_checkbox, parent, false);
                    holder = new SwitchItemHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_Title);
                    holder.descView = (TextView) convertView.findViewById(R.id.tv_Des);
                    convertView.setTag(R.layout.listview_item_preference_checkbox, holder);
                    holder.switchButton = (SwitchCompat) convertView.findViewById(R.id.switchButton);
                } else {
                    holder = (SwitchItemHolder) convertView.getTag();
                }

                // The listener is detached before changing the checked state so that binding does
                // not fire onCheckedChanged and write preferences.
                holder.switchButton.setOnCheckedChangeListener(null);
                // Each switch starts unchecked, and the blocks below check it only when its stored
                // state means enabled.
                holder.switchButton.setChecked(false);

                if (items.get(position).key == SettingKey.AUTOPRONOUNCIATION) {
                    holder.switchButton.setTag(SettingKey.AUTOPRONOUNCIATION);
                    boolean isDisabled = DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey);
                    // Checked only when the key exists and holds false, so a missing key shows
                    // off; the quick-search, clipboard and image-search switches use the same
                    // rule.
                    if (DictBoxApp.getPreferences().has(AppKeys.disabledAutoPronounceKey) && !isDisabled) {
                        holder.switchButton.setChecked(true);
                    }
                }

                if (items.get(position).key == SettingKey.QUICK_TRANSLATE_NOTIFICATION) {
                    holder.switchButton.setTag(SettingKey.QUICK_TRANSLATE_NOTIFICATION);
                    boolean isDisabled = DictBoxApp.getPreferences().optBoolean(AppKeys.disabledQuickTranslateNotificationKey);

                    if (DictBoxApp.getPreferences().has(AppKeys.disabledQuickTranslateNotificationKey) && !isDisabled) {
                        holder.switchButton.setChecked(true);
                    }
                }

                if (items.get(position).key == SettingKey.EXTERNAL_DICTS) {
                    holder.switchButton.setTag(SettingKey.EXTERNAL_DICTS);
                    // Follows the storage permission rather than any stored preference.
                    if (DictBoxApp.getInstance().hasStoragePermission()) {
                        holder.switchButton.setChecked(true);
                    }
                }


                if (items.get(position).key == SettingKey.WORDSUGGESTION) {
                    holder.switchButton.setTag(SettingKey.WORDSUGGESTION);

                    // Here the presence of the key alone means disabled, so a missing key shows
                    // the switch on; the preview-definition switch uses the same rule.
                    if (!DictBoxApp.getPreferences().has(AppKeys.disabledWordSuggestionsKey)) {
                        holder.switchButton.setChecked(true);
                    }
                }

                if (items.get(position).key == SettingKey.AUTO_CLIPBOARD_LOOKUP) {
                    holder.switchButton.setTag(SettingKey.AUTO_CLIPBOARD_LOOKUP);
                    boolean isDisabled = DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoClipboardLookupKey);
                    if (DictBoxApp.getPreferences().has(AppKeys.disabledAutoClipboardLookupKey) && !isDisabled) {
                        holder.switchButton.setChecked(true);
                    }
                }

                if (items.get(position).key == SettingKey.THREE_G_IMAGE_SEARCH) {
                    holder.switchButton.setTag(SettingKey.THREE_G_IMAGE_SEARCH);
                    boolean isDisabled = DictBoxApp.getPreferences().optBoolean(AppKeys.disabledThreeGImageSearchKey);
                    if (DictBoxApp.getPreferences().has(AppKeys.disabledThreeGImageSearchKey) && !isDisabled) {
                        holder.switchButton.setChecked(true);
                    }
                }

                if (items.get(position).key == SettingKey.SHOW_PREVIEW_DEFINITION) {
                    holder.switchButton.setTag(SettingKey.SHOW_PREVIEW_DEFINITION);
                    if (!DictBoxApp.getPreferences().has(AppKeys.disabledPreviewDefinitionKey)) {
                        holder.switchButton.setChecked(true);
                    }
                }

                // Reattached only once the checked state is final, so later user toggles reach
                // onCheckedChanged.
                holder.switchButton.setOnCheckedChangeListener(this);

                holder.titleView.setText(items.get(position).title);
                holder.descView.setText(items.get(position).description);

                break;
            }
            case 2: {
                SeekBarItemHolder holder;
                // Only inflate a new view if the one being recycled is
                // inappropriate.
                if (convertView == null || !(convertView.getTag() instanceof SeekBarItemHolder)) {

                    convertView = inflater.inflate(R.layout.listview_item_preference_fontsize, parent, false);
                    holder = new SeekBarItemHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tvFontSizeTitle);
                    holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                } else {
                    holder = (SeekBarItemHolder) convertView.getTag();
                }

                // Both seek bar rows use the same layout, so max, tag and progress are set again
                // for whichever key this row holds.
                if (items.get(position).key == SettingKey.FONTSIZE) {

                    fontSizeTitleView = holder.titleView;
                    // A max of 10 covers font sizes from 100% to 200% in steps of 10, since
                    // onProgressChanged stores 100 + 10 * progress.
                    holder.seekBar.setMax(10);
                    holder.seekBar.setTag(SettingKey.FONTSIZE);
                    try {
                        // getInt throws when the key is missing, and the catch then leaves the
                        // label and progress as the layout or an earlier bind set them.
                        int value = DictBoxApp.getPreferences().getInt(AppKeys.fontSizeKey);
                        // A stored value under 100 is shown as 110, so 90 becomes 110 with
                        // progress 1; 130 gives progress 3, and integer division turns 135 into
                        // progress 3 as well.
                        if (value < 100)
                            value = 110;
                        int progress = (value - 100) / 10;
                        if (holder.titleView != null) {
                            holder.titleView.setText(getString(R.string.font_size) + ": " + value + "%");
                        }
                        holder.seekBar.setProgress(progress);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (items.get(position).key == SettingKey.SOUND_SPEED_RATE) {
                    speedTitleView = holder.titleView;
                    holder.seekBar.setMax(10);
                    holder.seekBar.setTag(SettingKey.SOUND_SPEED_RATE);
                    try {
                        // The preference holds the slider progress itself, 0 to 10, with 5 when
                        // the key is missing.
                        int progress = DictBoxApp.getPreferences().optInt(AppKeys.soundSpeedRateKey, 5);
                        // The percentage is 50 + 10p up to p = 5 (0 gives 50%, 5 gives 100%) and
                        // 20p above it (6 gives 120%, 10 gives 200%), so the step widens past the
                        // middle; onProgressChanged uses the same formula.
                        int value = 50 + 10 * progress;
                        if (progress > 5) {
                            value = 20 * progress;
                        }

                        if (holder.titleView != null) {
                            holder.titleView.setText(getString(R.string.sound_speed_rate) + ": " + value + "%");
                        }
                        holder.seekBar.setProgress(progress);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Attached after setProgress, and onProgressChanged ignores changes not made by
                // the user, so binding does not write preferences.
                holder.seekBar.setOnSeekBarChangeListener(null);
                holder.seekBar.setOnSeekBarChangeListener(this);
                convertView.setTag(R.layout.listview_item_preference_fontsize, holder);
                break;
            }
        }
        return convertView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Yes opens the system notification settings for this app, and No only dismisses the dialog.
     */
    private void showNotificationBlockedDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        openNotificationSettings();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Dict Box on Notification Bar is blocked. Do you want to turn it on ?")
                .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    private void openNotificationSettings() {
        // Uses the context passed to the constructor, cast to Activity to start the settings
        // screen.
        if (context != null) {
            Activity act = (Activity)context;
            try {
                // From API 26 this opens the app's own notification settings page; older versions
                // open the app details page, picked by a package URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //for Android 8.0 +
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, DictBoxApp.getInstance().getPackageName());
                    act.startActivity(intent);
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + DictBoxApp.getInstance().getPackageName()));
                    act.startActivity(intent);
                }


            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Brings the notification in line with the stored preference, so the preference must be
     * written before this is called. A missing key counts as disabled and cancels the
     * notification. When the setting is enabled but notifications are blocked (the channel from
     * API 26, the app below it), the dialog is shown instead. silent true passes false to
     * showNotification, and false passes true. Any exception is swallowed.
     */
    public void toggleQuickSearch(boolean silent) {
        try {
            boolean isDisabled = DictBoxApp.getPreferences().optBoolean(AppKeys.disabledQuickTranslateNotificationKey, true);
            if (!isDisabled) {

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    boolean isBlocked = NotificationHelper.getInstance().isChannelBlocked(context);
                    if (isBlocked){
                        showNotificationBlockedDialog();
                    }else{
                        if (silent) {
                            NotificationHelper.getInstance().showNotification(context, false);
                        } else {
                            NotificationHelper.getInstance().showNotification(context, true);
                        }
                    }
                }else{
                    boolean isSupport = NotificationHelper.getInstance().areNotificationsEnabled(context);
                    if (!isSupport){
                        showNotificationBlockedDialog();
                    }else{
                        if (silent) {
                            NotificationHelper.getInstance().showNotification(context, false);
                        } else {
                            NotificationHelper.getInstance().showNotification(context, true);
                        }
                    }
                }

            } else {
                NotificationHelper.getInstance().cancelNotification(context);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch bound in getView carries its SettingKey as its tag, and a key with no case
        // below does nothing.
        SettingKey tag = (SettingKey) buttonView.getTag();
        switch (tag) {

            case AUTOPRONOUNCIATION:
                // These switches store the inverse of their state: checked writes false to the
                // disabled key and unchecked writes true, which matches the read rule in getView.
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledAutoPronounceKey, false);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledAutoPronounceKey, true);
                }
                break;
            case QUICK_TRANSLATE_NOTIFICATION:
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledQuickTranslateNotificationKey, false);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledQuickTranslateNotificationKey, true);
                }
                // Runs after the preference write because toggleQuickSearch reads the stored
                // value; passing false makes showNotification receive true.
                toggleQuickSearch(false);

                break;
            case EXTERNAL_DICTS:
                // Turning the switch off does nothing here; on the next bind its state again
                // follows the storage permission.
                if (isChecked && listener != null) {
                    listener.onExternalDictsRequested();
                }
                break;
            case WORDSUGGESTION:
                // getView treats the mere presence of this key as disabled, so off stores an empty
                // string and on passes null, which must remove the key for the switch to read on
                // again; the preview-definition case works the same way.
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledWordSuggestionsKey, null);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledWordSuggestionsKey, "");
                }
                break;

            case SHOW_PREVIEW_DEFINITION:
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledPreviewDefinitionKey, null);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledPreviewDefinitionKey, "");
                }
                break;

            case AUTO_CLIPBOARD_LOOKUP:
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledAutoClipboardLookupKey, false);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledAutoClipboardLookupKey, true);
                }
                break;
            case THREE_G_IMAGE_SEARCH:
                if (isChecked) {
                    DictBoxApp.putPreference(AppKeys.disabledThreeGImageSearchKey, false);
                } else {
                    DictBoxApp.putPreference(AppKeys.disabledThreeGImageSearchKey, true);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // An untagged seek bar keeps this value and reaches the default case instead of switching
        // on a null tag.
        SettingKey key = SettingKey.MENU_ADAPTER_ITEM_NONE;
        if (seekBar.getTag() != null) {
            key = (SettingKey) seekBar.getTag();
        }
        // Only user drags are handled, so the setProgress calls made while binding change nothing.
        if (fromUser) {
            switch (key) {
                case FONTSIZE: {
                    // The inverse of the bind mapping: progress 3 stores and shows 130.
                    int value = 100 + progress * 10;
                    if (fontSizeTitleView != null) {
                        fontSizeTitleView.setText(getString(R.string.font_size) + ": " + value + "%");
                    }
                    try {
                        // Written straight into the preferences object; any exception is ignored
                        // after the label has already been updated.
                        DictBoxApp.getPreferences().put(AppKeys.fontSizeKey, value);

                    } catch (Exception e) {
                    }
                    break;
                }
                case SOUND_SPEED_RATE: {
                    try {
                        // Stores the raw progress, which getView turns back into a percentage with
                        // the same formula as below.
                        DictBoxApp.getPreferences().put(AppKeys.soundSpeedRateKey, progress);

                    } catch (Exception e) {
                    }
                    int value = 50 + progress * 10;
                    if (progress > 5) {
                        value = 20 * progress;
                    }
                    if (speedTitleView != null) {
                        speedTitleView.setText(getString(R.string.sound_speed_rate) + ": " + value + "%");
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }
}
