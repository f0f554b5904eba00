/*
 * Acts as the process-wide application object. It loads a JSON preference store from internal
 * storage, sets up in-app purchase, dictionaries, image loading and analytics, and exposes static
 * helpers that other code reaches through the instance stored in onCreate. It also brokers
 * download tasks, passing each task's progress and finish callbacks on to registered listeners. It
 * runs a full-screen ad pipeline: loadFullAd fetches an interstitial, falls back to a native ad on
 * failure and starts a rewarded ad load, while tryShowFullAd gates display on upgrade status, an
 * action-count threshold and a time gap. Session counters reset in startNewSession, which onCreate
 * calls and onMainResumed calls after both the last main-screen pause and the session start are at
 * least five minutes old; preference edits stay in memory until savePreferences writes them to
 * disk.
 */
package com.dalvifen.dictbox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.dropbox.DropboxLink;
import com.dalvifen.dictbox.iap.IabBroadcastReceiver;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the task callback for backup tasks, as the download listener for its own requests, and
 * as a purchase broadcast listener whose callback is empty here.
 */
public class DictBoxApp extends Application implements com.dalvifen.dictbox.TaskCallback, DownloadTask.Listener, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Keys the tracker cache; only APP_TRACKER gets an id chosen in code, while the other two
     * types both come from the global tracker XML resource.
     */
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Returns null when the PremiumManager constructor threw in initIap, so callers must check for
     * null, as isUpgraded does.
     */
    public com.dalvifen.dictbox.newiap.PremiumManager getIapHelper() {
        return iapHelper;
    }

    public boolean enabled = true;
    public boolean paused = false;
    public boolean ready = false;

    /**
     * Starts true, but startNewSession, called from onCreate, sets it false; it allows one session
     * ad per session through tryShowFullAd.
     */
    private boolean fullAdShownThisSession = true;

    /**
     * Filled lazily by getTracker, holding one tracker per type.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    public int counter = 0;

    public int state;

    @Override
    public void onCreate() {
        // Load the AsyncTask class early on the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        super.onCreate();
        // Must come before everything below, since getPreferences, logEvent and the other static
        // helpers all go through getInstance.
        instance = this;
        try {
            // A missing, unreadable or malformed preferences file falls through to an empty
            // JSONObject, so preferences is non-null after this block.
            String jsonStr = FileUtils.readFileToString(new File(getPreferencesPath()),
                    Charset.forName("UTF-8"));
            preferences = new JSONObject(jsonStr);
        } catch (Exception e) {
            preferences = new JSONObject();
        }

        try {

            File rootDir = new File(DictBoxApp.getExternalRootDir());
            rootDir.mkdirs();

            // mkdirs fails when a plain file occupies the path, so that file is deleted and
            // creation is retried; any error here is ignored and startup goes on.
            if (!rootDir.exists() || !rootDir.isDirectory()) {
                rootDir.delete();
                rootDir.mkdirs();
            }
        } catch (Exception e) {
        }

        // Runs early so later isUpgraded checks can consult the purchase helper; on failure
        // iapHelper stays null.
        initIap();

        appStartTime = new Date();

        // The request and listener lists must exist before executeRequest or any download callback
        // runs.
        this.listeners = new ArrayList<>();
        this.requests = new ArrayList<>();

        // Reads APPOPENCOUNT from the preferences loaded above; fullAdRequestTime is still null at
        // this point, so this first call triggers no ad reload.
        startNewSession();

        WordListManager.getInstance();

        dictionaryManager = new DictionaryManager(true);
        dictionaryManager.loadDictionaries();

        try {
            DictBoxUtils.initScreenType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initImageLoader();

        checkProInstalled();

        logEvent("apponcreate", 1.0f);


        try {
            // A sync failure is printed and does not stop startup.
            FirebaseSyncManager.getInstance().startWordSync(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initIap() {
        try {
            iapHelper = new com.dalvifen.dictbox.newiap.PremiumManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for upgraded users. With reloadAd false it loads only when no interstitial
     * object exists, while true forces a fresh one; because a load failure sets interstitialAd
     * back to null, a non-forced call after a failure tries again.
     */
    void reloadFullAd(boolean reloadAd) {
        if (!isUpgraded()) {
            if (reloadAd) {
                logEvent("reload_full_ad_force", 1.0f);
            } else {
                logEvent("reload_full_ad_not_force", 1.0f);
                if (interstitialAd != null) {
                    return;
                }
            }
            loadFullAd(reloadAd);
        }
    }

    /**
     * Holds the whole preference store loaded in onCreate; savePreferences locks on this object
     * while writing it out.
     */
    JSONObject preferences;

    private Activity currentActivity;

    private Date appStartTime;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    private int appOpenCount;
    private int actionCount;

    public int getAppOpenCount() {
        return appOpenCount;
    }

    /**
     * Logs a separate event for each count up to 10, for example count 4 gives ad_action_count_4
     * (sent as zzz_ad_action_count_4 by logEvent), and one shared event for any count above 10.
     */
    public void setActionCount(int count) {
        this.actionCount = count;
        if (actionCount <= 10)
            logEvent("ad_action_count_" + this.actionCount, 1.0f);
        else
            logEvent("ad_action_count_greater_than_10", 1.0f);
    }

    /**
     * Counts a user action; from the second action on it asks for a non-forced interstitial load,
     * which does nothing when one already exists or the user is upgraded.
     */
    public static void onActionPerformed() {
        getInstance().setActionCount(getInstance().getActionCount() + 1);
        if (getInstance().getActionCount() > 1) {
            getInstance().reloadFullAd(false);
        }
    }

    public int getActionCount() {
        return actionCount;
    }

    /**
     * True when the package name contains dictboxkid anywhere.
     */
    public final static boolean isKidApp() {
        return getInstance().getPackageName().indexOf("dictboxkid") >= 0;
    }

    /**
     * Writes the in-memory preference JSON to the preferences file while holding the object's
     * lock, so other code synchronized on it cannot change it mid-write. Errors are logged and
     * swallowed, so a failed save leaves only the in-memory copy.
     */
    public static void savePreferences() {
        try {
            synchronized (DictBoxApp.getPreferences()) {
                FileUtils.writeStringToFile(
                        new File(DictBoxApp.getInstance().getPreferencesPath()),
                        DictBoxApp.getPreferences().toString()
                );
            }

        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.d("", e.getMessage());
        }
    }

    static FirebaseAnalytics firebaseAnalytics;

    /**
     * Created on first use with the application instance; synchronized so concurrent first calls
     * share one object.
     */
    public static synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getInstance());
        }

        return firebaseAnalytics;
    }

    /**
     * Not set in this class; if either this flag or proInstalled is true, isUpgraded returns true.
     */
    public boolean purchased;
    public boolean proInstalled;

    /**
     * Requires both the live translation preference and the overlay permission.
     */
    public static boolean isOverlayEnabled() {
        return getPreferences().optBoolean(AppKeys.liveTranslationEnabledKey, false) && DictBoxApp.canDrawOverlays();
    }

    public void disconnectDropbox() {
        // Unlinks only when a link currently exists.
        if (DropboxLink.getInstance().isLinked()) {
            DropboxLink.getInstance().unlink();
        }
    }

    public void showAutoBackupDeprecated() {
        Toast.makeText(getApplicationContext(), "Auto Backup with Dropbox is deprecated!", Toast.LENGTH_LONG).show();
    }

    /**
     * Before API 23 drawing overlays needs no runtime grant, so the method returns true there.
     */
    public static boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getInstance().getApplicationContext())) {
                return false;
            }
        }
        return true;
    }

    public String getProMarketUrl() {
        return "market://details?id=com.example.dictboxpro";
    }

    public WordList adManager;
    public ConfigTask configTask;

    /**
     * Starts the setup task only when dictionaries are supported and either the asset-install
     * marker key is absent or no dictionary is enabled. Once configTask is set, later calls return
     * at once for as long as the field stays non-null.
     */
    public void startConfigTask() {
        if (this.configTask != null) return;

        boolean needsConfigTask = DictionaryManager.isSupported() && (!getPreferences().has(AppKeys.finishedInstallDictsFromAssetsKey)
                || DictionaryManager.getInstance().countEnabled() <= 0);

        if (needsConfigTask && this.configTask == null) {
            this.configTask = new ConfigTask(true);
            this.configTask.execute();
        }
    }

    /**
     * Only ever sets the flag to true; nothing here clears it if the package is later removed.
     */
    public void checkProInstalled() {
        if (DictBoxApp.isPackageInstalled("com.example.dictboxpro", this)) {
            this.proInstalled = true;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate touches classes that may sit in
        // secondary dex files.
        MultiDex.install(this);
    }

    /**
     * Sets the global image loader defaults, so it must run before any ImageLoader display call;
     * the Handler is bound to the calling thread, which is the main thread when this is reached
     * from onCreate.
     */
    private void initImageLoader() {

        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_action_android_app)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .handler(new Handler())
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPoolSize(7)
                .threadPriority(4)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Set in onCreate; the static helpers rely on it and so cannot be used before the application
     * is created.
     */
    static DictBoxApp instance;

    InterstitialAd interstitialAd;

    com.dalvifen.dictbox.model.NativeAdHolder nativeAdHolder;

    /**
     * Set by clearCurrentActivity according to which activity was last cleared.
     */
    public boolean fromBookmark;
    public boolean showImage;
    public boolean ttsInitRequested;
    public Object pendingData;
    public int adCounter;

    public Bitmap popupImage;

    /**
     * Caches one tracker per type. When the package name contains .translator or translate.speak,
     * the default tracker built first is replaced by a second one, and only the APP_TRACKER id
     * differs among the three cases.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerType.APP_TRACKER)
                t = analytics.newTracker("UA-XXXXXXXX-10");
            else
                t = analytics.newTracker(R.xml.global_tracker);

            if (this.getPackageName().contains(".translator")) {
                if (trackerId == TrackerType.APP_TRACKER)
                    t = analytics.newTracker("UA-XXXXXXXX-22");
                else
                    t = analytics.newTracker(R.xml.global_tracker);

            } else if (this.getPackageName().contains("translate.speak")) {
                if (trackerId == TrackerType.APP_TRACKER)
                    t = analytics.newTracker("UA-XXXXXXXX-23");
                else
                    t = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public String getLanguageCode() {
        if (getPackageName().equals("com.dalvifen.dictbox")) {
            return "vi";
        } else if (getPackageName().indexOf("dictsharp") >= 0) {
            return "en";
        } else if (getPackageName().indexOf("dictboxpic") >= 0) {
            return "en";
        } else if (getPackageName().indexOf("dictboxkid") >= 0) {
            return "en";
        } else if (getPackageName().indexOf("dictboxpro") >= 0) {
            return "en";
        } else {
            // The last two characters of the package name are the language code
            try {
                // For example, a package ending in .fr returns fr; substring throws only when the
                // name has fewer than two characters, and that case falls back to en.
                return getPackageName().substring(getPackageName().length() - 2, getPackageName().length());
            } catch (Exception e) {
                return "en";
            }
        }
    }

    static String dataFolderName = "dictboxdata";

    /**
     * Lives in internal app storage, so reading and writing it needs no storage permission.
     */
    public String getPreferencesPath() {
        return getFilesDir().getAbsolutePath() + "/preferences.json";
    }

    /**
     * bookId is appended as given, so each book id maps to its own file in the internal files
     * folder.
     */
    public static String getPopupImagePath(String bookId) {
        return getInstance().getFilesDir().getAbsolutePath() + "/popup_image_" + bookId;
    }

    public static DictBoxApp getInstance() {
        return instance;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the live object, not a copy, so edits made through it are what savePreferences
     * writes.
     */
    public final static JSONObject getPreferences() {
        return DictBoxApp.getInstance().preferences;
    }

    /**
     * Reads the nested config object. When it is missing or not an object, a fresh empty one is
     * returned without being stored, so puts into that fallback are lost.
     */
    public final static JSONObject getConfig() {
        JSONObject dict = null;
        try {
            dict = getPreferences().getJSONObject(AppKeys.appConfigKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dict == null) {
            dict = new JSONObject();
        }

        return dict;
    }

    public static String getAdmobNativeId() {
        return getInstance().getString(R.string.admob_native_main);
    }

    public static String getAdmobRewardedId() {
        return getInstance().getString(R.string.admob_rewarded_main);
    }

    public static String getAdmobInterstitialId() {
        return getInstance().getString(R.string.admob_interstitial_main);
    }

    /**
     * The configured banner id replaces the default only when it is non-empty; a missing key
     * throws inside the try, and the default is kept.
     */
    public static String getAdPlacementId() {

        String placementId = "YOUR_FAN_PLACEMENT_ID";

        try {
            String placementId2 = getConfig().getString(AppKeys.facebookBannerId);
            if (placementId2.length() > 0) {
                placementId = placementId2;
            }
        } catch (Exception e) {
        }
        return placementId;
    }

    public static String getLangsWithOfflineDictsUrl() {
        return DictBoxUtils.buildUrl("/dictboxapp/langs_have_offline_dicts.json?");
    }

    /**
     * lang is formatted into the query unchanged; isHdOnly adds hdonly=true to it.
     */
    public static String getOfflineDictsUrl(String lang, boolean isHdOnly) {
        if (isHdOnly)
            return DictBoxUtils.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s&hdonly=true", lang));
        else
            return DictBoxUtils.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s", lang));
    }

    public static String getOnlineDictsUrl(String lang) {
        return DictBoxUtils.buildUrl(String.format("/dictboxapp/online_dicts.json?&lang=%s", lang));
    }

    private List<DownloadTask.Listener> listeners;
    private List<DownloadTask> requests;

    public DictionaryManager dictionaryManager;

    /**
     * Adds the task to requests before starting it so onFinished can remove it when done; offline
     * is the inverse of isOnlineRequest, and the app itself listens and relays events to the
     * registered listeners.
     */
    public void executeRequest(String url, boolean isOnlineRequest) {
        Log.v("", "url: " + url);
        DownloadTask request = new DownloadTask();
        request.listener = this;
        request.offline = !isOnlineRequest;
        requests.add(request);
        DictBoxUtils.executeAsync(request, new String[]{url});
    }

    /**
     * Searches the running requests in order, skipping tasks whose url is null; the first match
     * wins.
     */
    public DownloadTask findRequestByUrl(String url) {
        Log.v("", "url: " + url);

        for (DownloadTask r : requests) {
            if (r.url != null && r.url.equals(url)) {
                return r;
            }
        }

        return null;
    }

    /**
     * Adds a listener only once; a listener equal to one already in the list is ignored.
     */
    public void addListener(DownloadTask.Listener listener) {
        if (listeners.indexOf(listener)
                < 0)
            listeners.add(listener);
    }

    public void removeListener(DownloadTask.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes a task's progress to every registered listener in the order they were added.
     */
    @Override
    public void onProgress(DownloadTask r, int percent) {
        for (DownloadTask.Listener l : listeners) {
            l.onProgress(r, percent);
        }
    }

    /**
     * Listeners hear the result before the task leaves requests, so findRequestByUrl can still
     * find it during their callbacks.
     */
    @Override
    public void onFinished(DownloadTask r, boolean success) {
        for (DownloadTask.Listener l : listeners) {
            l.onFinished(r, success);
        }

        requests.remove(r);
    }

    /**
     * Any one source counts: a package name containing pro anywhere, the purchased or proInstalled
     * flags, the user_upgraded preference, or premium status from the purchase helper when that
     * helper exists.
     */
    public static boolean isUpgraded() {
        return getInstance().getPackageName().indexOf("pro") >= 0
                || getInstance().purchased
                || getInstance().proInstalled
                || DictBoxApp.getPreferences().optBoolean("user_upgraded")
                || (getInstance().getIapHelper() != null && getInstance().getIapHelper().isPremium());
    }

    /**
     * Posts to the main looper, so it can be called from any thread.
     */
    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(
                        DictBoxApp.getInstance(), message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Changes only the in-memory store, and a null value removes the key; returns false when
     * JSONObject.put rejects the value, such as a non-finite number.
     */
    public static boolean putPreference(String key, Object obj) {
        try {
            if (obj != null) {
                DictBoxApp.getPreferences().put(key, obj);
            } else {
                DictBoxApp.getPreferences().remove(key);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Parses the same yyyy-MM-dd HH:mm:ss text that putPreferenceDate writes, in the device time
     * zone; a missing key or unparsable text returns null.
     */
    public static Date getPreferenceDate(String key) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdf.parse(DictBoxApp.getPreferences().getString(key));
            return d;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * A null date makes format throw, which is caught and returns false.
     */
    public static boolean putPreferenceDate(Date value, String key) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(value);
            DictBoxApp.getPreferences().put(key, dateStr);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public static void removePreference(String key) {
        // Reuses the null branch of putPreference, which removes the key.
        DictBoxApp.putPreference(key, null);
    }

    /**
     * Builds a per-package folder inside the shared root that onCreate creates.
     */
    public static String getExternalDataDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/"
                + DictBoxApp.dataFolderName
                + "/"
                + DictBoxApp.getInstance().getPackageName();
    }

    public static String getInternalFilesDir() {
        return DictBoxApp.getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getExternalRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/"
                + DictBoxApp.dataFolderName;
    }

    public static String getAppDataDir() {
        return DictBoxApp.getInternalFilesDir();
    }

    public View getNativeAdView() {

        if (nativeAdHolder != null) {
            return nativeAdHolder.getView();
        }

        return null;
    }

    public com.dalvifen.dictbox.model.NativeAdHolder getNativeAdHolder() {

        if (nativeAdHolder != null) {
            return nativeAdHolder;
        }

        return null;
    }

    /**
     * With reloadAd false an existing holder is kept; otherwise a new holder replaces it. Closing
     * the native ad resolves the pending callback with onSyncStart and forces a new interstitial
     * load.
     */
    void loadNativeAd(final boolean reloadAd) {

        if ((!reloadAd) && nativeAdHolder != null) return;

        nativeAdHolder = new com.dalvifen.dictbox.model.NativeAdHolder(this);
        nativeAdHolder.setListener(new com.dalvifen.dictbox.model.NativeAdHolder.Listener() {
            @Override
            public void onAdClosed() {
                if (fullAdCallback != null) {
                    fullAdCallback.onSyncStart();
                }
                fullAdCallback = null;
                reloadFullAd(true);

            }
        });
        nativeAdHolder.load();
        logEvent("fulladsload_admob_native", 1.0f);

    }

    /**
     * Upgraded users get onSyncStart at once. A loaded rewarded ad is shown in preference to the
     * interstitial; otherwise tryShowFullAd runs with both its action-count and time-gap gates
     * skipped.
     */
    public void showFullAd(SyncCallback callback) {
        if (DictBoxApp.isUpgraded()) {
            if (callback != null) {
                callback.onSyncStart();
            }
            return;
        }
        if (this.isRewardedAdLoaded()) {
            this.fullAdCallback = callback;
            rewardedVideoAd.show();

        } else {
            this.tryShowFullAd(true, true, callback, null);

        }

    }

    private RewardedVideoAd rewardedVideoAd;

    /**
     * Does nothing for upgraded users. Closing the rewarded ad starts the next load, so one can be
     * ready for the next showFullAd.
     */
    void loadRewardedAd() {
        if (DictBoxApp.isUpgraded()) {
            return;
        }
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.v("", "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                loadRewardedAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Reaching the reward reports onSyncError to the pending callback and clears it,
                // so a later ad close does not call it again.
                if (fullAdCallback != null) {
                    fullAdCallback.onSyncError();
                }
                fullAdCallback = null;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.v("", "onRewardedVideoAdLoaded_FALSE");
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        rewardedVideoAd.loadAd(DictBoxApp.getAdmobRewardedId(),
                new AdRequest.Builder().build());
    }

    /**
     * Records fullAdRequestTime, which startNewSession compares against 40 minutes. A successful
     * load stamps the time for the cache-age log; a failure clears the slot and tries a native ad
     * with the same reloadAd flag. Both paths start a rewarded load if none exists.
     */
    void loadFullAd(final boolean reloadAd) {

        try {

            if ((!reloadAd) && interstitialAd != null) {
                logEvent("skip_load_full_admob", 1.0f);
                return;
            }
            logEvent("admob_full_load", 1.0f);

            fullAdRequestTime = new Date();

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(DictBoxApp.getAdmobInterstitialId());
            AdRequest adRequest = new AdRequest.Builder().build();

            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    Log.v("", "Full Ad Loaded");

                    logEvent("admob_full_loaded", 1.0f);
                    interstitialLoadedTime = new Date();

                    if (rewardedVideoAd == null) {
                        loadRewardedAd();
                    }
                }

                public void onAdFailedToLoad(int errorcode) {
                    super.onAdFailedToLoad(errorcode);
                    interstitialAd = null;
                    logEvent("admob_full_failed", 1.0f);
                    Log.v("", "error admob");
                    // Fall back to the native full screen ad
                    loadNativeAd(reloadAd);

                    if (rewardedVideoAd == null) {
                        loadRewardedAd();
                    }
                }

                // Resolves the caller that has been waiting since tryShowFullAd with onSyncStart,
                // then forces a new interstitial so one is ready next time.
                public void onAdClosed() {
                    Log.v("", "Full ad closed");
                    if (fullAdCallback != null) {
                        fullAdCallback.onSyncStart();
                    }
                    fullAdCallback = null;
                    reloadFullAd(true);

                }

            });

            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    com.dalvifen.dictbox.newiap.PremiumManager iapHelper;

    public boolean backupRunning = false;

    /**
     * The backupRunning guard is set by onTaskStarted and cleared by onTaskFinished, both called
     * back by the task.
     */
    public void startBackupTask(String url, String mode) {
        if (backupRunning) {
            return;
        }
        backupTask = new DropboxBackupTask();
        backupTask.callback = this;
        backupTask.execute(url, mode);

    }

    DropboxBackupTask backupTask;

    public boolean showFullAdIfAllowed(boolean force) {
        // The action-count gate is always skipped here; force also skips the time gap.
        return this.showFullAdWithCallback(force, null);
    }

    /**
     * Counts full ads shown in the current session; getFullAdThreshold grows with it and
     * startNewSession resets it.
     */
    private int fullAdsShownCount;
    private Date lastFullAdShownTime;
    private Date fullAdRequestTime;
    /**
     * Holds the caller to resolve when the shown ad closes or grants its reward.
     */
    SyncCallback fullAdCallback;

    public boolean showFullAdWithCallback(boolean forceShow, SyncCallback callback) {
        return this.tryShowFullAd(true, forceShow, callback, null);

    }

    public boolean isRewardedAdLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /**
     * Returns true when a session ad, interstitial or native ad was shown. A shown interstitial or
     * native ad calls onSyncFinish first and leaves onSyncStart to that ad's close listener; when
     * nothing is shown, onSyncStart runs before returning, even after an exception.
     */
    public boolean tryShowFullAd(boolean ignoreActionCount, boolean ignoreTimeGap, SyncCallback callback, Activity activity) {

        this.fullAdCallback = callback;

        boolean adShown = false;
        try {
            JSONObject config = getConfig();
            // Full ads are gated on three things in turn: the user is not upgraded, the action
            // count has reached the threshold (checked only when ignoreActionCount is false), and enough
            // time has passed since the last full ad (checked only when ignoreTimeGap is false). The
            // gap defaults to 60 seconds, or 60000 ms.
            int tintSeconds = config.optInt("db-tint-seconds-between-full-ads", 60);
            boolean shouldShowFull = !DictBoxApp.isUpgraded();
            if (!ignoreActionCount) {
                // ads counter
                if (getActionCount() < getFullAdThreshold())
                    shouldShowFull = false;
            }

            Date now = new Date();
            // With no earlier full ad the gap defaults to 100000000 ms, so the first ad passes the
            // time check for any configured gap under 100000 seconds.
            long sinceLastFullAd = 100000000;
            if (lastFullAdShownTime != null) {
                sinceLastFullAd = now.getTime() - lastFullAdShownTime.getTime();
            }
            if (!ignoreTimeGap) {
                // Example: with the 60 second default and an ad shown 45000 ms ago, 45000 < 60000,
                // so nothing is shown. Math.abs also treats a clock that moved backwards as a gap.
                if (Math.abs(sinceLastFullAd) < tintSeconds * 1000) {
                    shouldShowFull = false;
                    Log.e("", "Do not show full ads because of time span");
                    logEvent("fullads_skip_becauseof_timespan", 1.0f);
                }
            }

            if (shouldShowFull) {

                // The session ad takes precedence only for a MainActivity that is not finishing,
                // with no callback and no session ad yet this session; this path returns early and
                // counts as a shown full ad.
                if (activity != null && activity instanceof MainActivity && (!activity.isFinishing())) {
                    if (callback == null && !this.fullAdShownThisSession) {
                        ((MainActivity) activity).showSessionAd();
                        this.fullAdShownThisSession = true;
                        this.fullAdsShownCount++;
                        this.lastFullAdShownTime = new Date();
                        return true;
                    }
                }

                // The interstitial is preferred over the native fallback.
                if (this.interstitialAd != null && interstitialAd
                        .isLoaded()) {

                    if (callback != null) {
                        callback.onSyncFinish();
                    }

                    interstitialAd.show();

                    logEvent("fulladsshow_admob", 1.0f);
                    adShown = true;

                    long totalDiff = 0;
                    if (interstitialLoadedTime != null) {
                        Date current = new Date();
                        totalDiff = current.getTime() - interstitialLoadedTime.getTime();
                    }

                    // 600000 ms is ten minutes; the time the interstitial spent cached since
                    // loading is only logged.
                    if (Math.abs(totalDiff) > 600000) {
                        logEvent("fullads_cached_admob_greater_10min", 1.0f);
                    } else {
                        logEvent("fullads_cached_admob_smaller_10min", 1.0f);
                    }

                } else if (nativeAdHolder != null && nativeAdHolder.isLoaded()) {
                    if (callback != null) {
                        callback.onSyncFinish();
                    }
                    nativeAdHolder.show();
                    logEvent("fulladsshow_admob_native", 1.0f);
                    adShown = true;

                }

                if (adShown) {
                    this.fullAdsShownCount++;
                    this.lastFullAdShownTime = new Date();
                } else {
                    logEvent("should_show_full_but_no_ads", 1.0f);
                    if (this.interstitialAd != null && interstitialAd
                            .isLoading()) {
                        logEvent("should_show_full_but_admob_loading", 1.0f);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((!adShown) && callback != null) {
            callback.onSyncStart();
        }

        return adShown;
    }

    private Date interstitialLoadedTime;

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;

    }

    /**
     * Clears only when the caller is still the current activity, so an activity that has already
     * replaced it is kept. fromBookmark becomes true when a BookmarkActivity is cleared and false
     * when a different activity asks to be cleared.
     */
    public void clearCurrentActivity(Activity activity) {
        if (this.currentActivity == activity) {

            if (this.currentActivity != null && this.currentActivity instanceof BookmarkActivity) {
                this.fromBookmark = true;
            }

            this.currentActivity = null;
        } else {
            this.fromBookmark = false;
        }
    }

    public void showFullAdForActivity(Activity activity) {
        // Both the action-count and time gates apply, and passing the activity allows the session
        // ad path.
        DictBoxApp.getInstance().tryShowFullAd(false, false, null, activity);
    }

    private Date sessionStartTime;
    private Date mainPausedTime;


    public void recordMainPause(Activity activity) {
        // Stamps only MainActivity pauses; onMainResumed reads this time.
        if (activity instanceof MainActivity) {
            mainPausedTime = new Date();
        }
    }

    /**
     * Starts a new session only when both checks hold: the last main pause is unknown or at least
     * 5 minutes old, and the session start is unknown or at least 5 minutes old. For example, a
     * pause 2 minutes ago keeps the current session.
     */
    public void onMainResumed(Activity activity) {

        if (activity instanceof MainActivity) {

            boolean tooSoon = true;
            if (mainPausedTime != null && Math.abs(new Date().getTime() - mainPausedTime.getTime()) < 5 * 60 * 1000) {
                tooSoon = false;
            }

            boolean tooLong = true;
            if (sessionStartTime != null && Math.abs(new Date().getTime() - sessionStartTime.getTime()) < 5 * 60 * 1000) {
                tooLong = false;
            }

            if (tooSoon && tooLong) {
                // Start new session
                startNewSession();
            }
        }
    }

    /**
     * Resets the per-session counters and raises APPOPENCOUNT in memory only; the new count
     * reaches disk when savePreferences runs. For non-upgraded users, an interstitial requested
     * more than 40 minutes ago is replaced by a forced reload.
     */
    private void startNewSession() {

        sessionStartTime = new Date();
        this.fullAdShownThisSession = false;
        this.appOpenCount = DictBoxApp.getPreferences().optInt("APPOPENCOUNT") + 1;
        DictBoxApp.putPreference("APPOPENCOUNT", this.appOpenCount);
        this.fullAdsShownCount = 0;
        this.actionCount = 0;

        if (this.fullAdRequestTime != null) {
            Date now = new Date();
            if (now.getTime() - this.fullAdRequestTime.getTime() > 40 * 60 * 1000) { // 40min
                this.reloadFullAd(true);
                logEvent("reload_fullad_becauseof_long_cache", 1.0f);

            }
        }

        logEvent("new_new_app_session", 1.0f);


    }

    public boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int granted = checkSelfPermission(permission);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }

        return true;
    }

    public boolean hasStoragePermission() {
        return this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Gives the action count needed before the next gated full ad: first plus each for every ad
     * shown this session. With the defaults 3 and 10, after two ads it is 3 + 2 * 10 = 23. If only
     * the first key can be read, its value is kept and each stays 10.
     */
    public int getFullAdThreshold() {

        int first = 3;
        int each = 10;
        try {
            first = getConfig().getInt("and-first-wordview-count-full-ads");
            each = getConfig().getInt("and-wordview-count-full-ads");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return first + DictBoxApp.getInstance().fullAdsShownCount * each;
    }

    @Override
    public void onLowMemory() {
        Log.v("", "Low memory");
        // Frees the dictionary meaning cache to release memory.
        DictionaryManager.getInstance().clearMeaningCache();

        super.onLowMemory();
    }

    /**
     * String concatenation turns null arguments into the text null instead of failing.
     */
    public static void logSelectContent(String contentType, String itemId, String value) {
        try {
            Bundle params = new Bundle();
            params.putString("content_type", "" + contentType);
            params.putString("item_id", "" + itemId);
            params.putString("value", "" + value);

            DictBoxApp.getFirebaseAnalytics().logEvent("select_content", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a 45-character event becomes zzz_ followed by its first 36 characters. Any
     * exception, including one from analytics setup, is printed and dropped.
     */
    public static void logEvent(String event, double value) {
        try {
            Bundle params = new Bundle();
            params.putDouble("value", value);

            // Event names are cut to 40 characters
            String prefixedName = "zzz_" + event;
            String loggedName = prefixedName.substring(0, Math.min(40, prefixedName.length()));
            DictBoxApp.getFirebaseAnalytics().logEvent(loggedName, params);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onTaskStarted() {
        // While a task runs, startBackupTask refuses to start another.
        this.backupRunning = true;
    }

    @Override
    public void onTaskFinished() {
        // Lets startBackupTask start the next backup.
        this.backupRunning = false;
    }

    public void clearPurchaseState() {
    }

    @Override
    public void receivedBroadcast() {

    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {

    }
}
