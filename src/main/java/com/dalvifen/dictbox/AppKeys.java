/*
 * Holds the shared constants that the other classes read by name: keys of the JSON preferences
 * object and of the remote config, Intent extra names, event names, word-list action values, and a
 * few limits and locale tags. Every field except serverUrl is a compile-time constant. Changing a
 * key's string changes where its value is read from, so anything saved under the old string is no
 * longer found.
 */
package com.dalvifen.dictbox;

/**
 * Keys of preferences.json, Intent extras, event names and app-wide constants.
 */
public class AppKeys {

    /**
     * Host of the app's config and dictionary lists; buildUrl appends the path. Not final, so a
     * test can point it at a local server.
     */
    public static String serverUrl = "http://localhost:8080";

    public static final String logTag = "DictBox";
    /**
     * Holds one %s that String.format fills with a package id to give that package's store page
     * address.
     */
    public static final String playStoreUrlFormat = "https://play.google.com/store/apps/details?id=%s";

    /** Urban Dictionary is added for free users only when this is false. */
    public static final boolean defaultEnabled = true;

    /** Upper bound of the backup interval in days (BackupDialog). */
    public static final int maxBackupIntervalDays = 10;
    /** Upper bound of the reminder words per day (WordReminderDialog). */
    public static final int maxReminderWordsPerDay = 20;

    /**
     * These are the nine characters that common file systems reject in names.
     * ImageCache.getImagePath replaces this same set with '_', but it uses its own regular
     * expression rather than this array, so a change here does not reach it.
     */
    public static final char[] invalidFilenameChars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};

    /**
     * These are hyphenated BCP 47 tags. DictDownloadManager.normalizeLang reduces either of them
     * to 'en'.
     */
    public static final String localeUsTag = "en-US";
    public static final String localeGbTag = "en-GB";

    // remote config (appConfigKey holds the downloaded config object)
    public static final String appConfigKey = "APP_CONFIG";
    /**
     * Both banner keys are looked up inside the downloaded config object, not in the preferences.
     */
    public static final String admobBannerId = "admob-banner-id";
    public static final String facebookBannerId = "facebook-banner-id";
    public static final String onlineDictsKey = "ONLINE_DICTS";
    public static final String onlineDictIndexKey = "ONLINE_DICT_INDEX";

    // preferences
    public static final String finishedInstallDictsFromAssetsKey = "FINISHED_INSTALL_DICTS_FROM_ASSETS";
    public static final String askedToInstallMoreDictsKey = "ASKED_TO_INSTALL_MORE_DICTS";
    public static final String liveTranslationEnabledKey = "LIVE_TRANSLATION_ENABLED";
    public static final String showLiveTranslationOneStepKey = "SHOW_LIVE_TRANSLATION_ONE_STEP";
    public static final String featureFlagKey = "FEATURE_FLAG";
    public static final String wordOverlayEnabledKey = "WORD_OVERLAY_ENABLED";
    public static final String defaultWordlistOverlayFilenameKey = "WORDLIST_OVERLAY_FILENAME";
    public static final String defaultWordlistOverlayTitleKey = "WORDLIST_OVERLAY_TITLE";
    public static final String wordListNotificationKey = "WORDLIST_NOTIFICATION";
    /**
     * The disabled... keys store a feature's off switch under a negative name, so the stored value
     * is true when the feature is turned off.
     */
    public static final String disabledAutoPronounceKey = "DISABLED_AUTO_PRONOUNCE";
    public static final String disabledQuickTranslateNotificationKey = "DISABLED_QUICK_TRANSLATE_NOTIFICATION";
    public static final String disabledWordSuggestionsKey = "DISABLED_WORD_SUGGESTIONS";
    public static final String disabledAutoClipboardLookupKey = "DISABLED_AUTO_CLIPBOARD_LOOKUP";
    /**
     * ImageCache.canSearch reads this key differently from the others. On mobile data it searches
     * only when the key is present and false, so an absent key keeps image search off on mobile.
     */
    public static final String disabledThreeGImageSearchKey = "DISABLED_3G_IMAGE_SEARCH";
    public static final String disabledPreviewDefinitionKey = "DISABLED_PREVIEW_DEFINITION";
    public static final String fontSizeKey = "FONT_SIZE";
    public static final String defaultFontSizeKey = "DEFAULT_FONT_SIZE";
    public static final String soundSpeedRateKey = "SOUND_SPEED_RATE";
    public static final String accentKey = "ACCENT";
    public static final String offlineSoundFirstKey = "OFFLINE_SOUND_FIRST";
    public static final String voiceLangDetectionKey = "VOICE_LANG_DETECTION";
    public static final String lastAppPopupDateKey = "LAST_APP_POPUP_DATE";
    public static final String lastTimeShowRewardedAdsOcrKey = "LAST_TIME_SHOW_REWARDED_ADS_OCR";
    public static final String autoSyncEnabledKey = "AUTO_SYNC_ENABLED";
    public static final String googleEmailKey = "GOOGLE_EMAIL";
    public static final String googleNameKey = "GOOGLE_NAME";
    public static final String addedLocalWordsKey = "ADDED_LOCAL_WORDS";

    // sound options handed to playSound
    public static final String soundDictIdKey = "sound_dict_id";
    public static final String playDictSoundKey = "play_dict_sound";

    // Intent extras
    public static final String wordSelectedKey = "WORD_SELECTED";
    public static final String imageUrlPathKey = "IMAGE_URL_PATH";
    public static final String showServiceFloatingKey = "SHOW_SERVICE_FLOATING";
    public static final String stopServiceFloatingByUserKey = "STOP_SERVICE_FLOATING_BY_USER";

    // word list fields and events
    public static final String creationDateKey = "creation-date";
    /**
     * These are the two action values used for word-list changes.
     */
    public static final String actionAdd = "add";
    public static final String actionRemove = "remove";
    /**
     * These are the event names passed around the app for word-list updates and for the step
     * before saving.
     */
    public static final String notificationWordListChanged = "WORDLIST_CHANGED";
    public static final String notificationPrepareForSaving = "PREPARE_FOR_SAVING";
}
