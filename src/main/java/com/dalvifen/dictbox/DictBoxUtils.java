/*
 * Static helpers shared across the app: starting AsyncTasks, turning language codes into display
 * names, HTTP GET and POST through OkHttp or Apache HttpClient, reading and writing app
 * preferences, unit conversions and network checks. The OkHttp calls can share one lazily created
 * disk cache and one interceptor that marks server responses fresh for a week, so cache-enabled
 * fetchUrl and postRequest calls can reuse stored bodies. Most helpers reach the application
 * through DictBoxApp.getInstance(), so that singleton must exist before they run. Many failures
 * are caught and turned into null, empty strings or false instead of being thrown.
 */
package com.dalvifen.dictbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalvifen.dictbox.model.LanguageInfo;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DictBoxUtils {


    /**
     * Starts the task on the shared thread pool from Honeycomb on, so it can run alongside other
     * tasks instead of queuing behind them; earlier versions fall back to execute. Any exception
     * thrown while starting, such as the IllegalStateException AsyncTask raises when one task
     * instance is executed twice, is printed and swallowed, so the caller gets no signal that the
     * task never ran.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsync(AsyncTask<T, ?, ?> task, T... params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                // pre-honeycomb, just call the regular execute method
                task.execute(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same dispatch as executeAsync but on the serial executor, so tasks started this way run one
     * at a time in submission order. Nothing is caught here: an exception from starting the task
     * reaches the caller.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeSerial(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            // pre-honeycomb, just call the regular execute method
            task.execute(params);
        }
    }

    /**
     * Returns the language's name in English, e.g. "fr" gives "French", or null if anything
     * throws. The JVM default locale is replaced only while the name is read and is put back
     * before the normal return.
     */
    public static String languageDisplayName(String languageCode) {
        try {
            Locale defaultLocale = Locale.getDefault();
            Locale.setDefault(new Locale(languageCode));
            String displayName = Locale.getDefault().getDisplayName(Locale.US);
            // Revert to original locale
            Locale.setDefault(defaultLocale);
            return displayName;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Returns the language's name written in the device's current default language, e.g. "de"
     * gives "German" when the default locale is English; any exception yields an empty string,
     * whereas languageDisplayName yields null.
     */
    public static String localizedLanguageName(String languageCode) {
        try {
            Locale defaultLocale = Locale.getDefault();
            Locale languageLocale = new Locale(languageCode);
            // The single-argument Locale constructor takes the whole string as a language code and
            // does not split "zh_CN" into language and country, so the two Chinese variants are
            // mapped to the predefined locales; with an English default, "zh_TW" then reads as
            // "Chinese (Taiwan)".
            if (languageCode.equals("zh_CN")) {
                languageLocale = Locale.SIMPLIFIED_CHINESE;
            } else if (languageCode.equals("zh_TW")) {
                languageLocale = Locale.TRADITIONAL_CHINESE;
            }
            Locale.setDefault(languageLocale);
            // defaultLocale was captured before the swap, so the name is rendered in the caller's
            // original language, not in the language being named.
            String displayName = Locale.getDefault().getDisplayName(defaultLocale);
            Locale.setDefault(defaultLocale);
            return displayName;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads a file from the app's assets through the DictBoxApp singleton and returns its whole
     * text, or null if opening or reading fails.
     */
    public static String readAssetFile(String filename) {
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(
                    DictBoxApp.getInstance().getAssets().open(filename)));
            String line = "";
            String text = "";
            // readLine strips line terminators and the lines are appended directly, so a file
            // holding "a", a newline and "b" comes back as "ab".
            while ((line = in.readLine()) != null) {
                text += line;
            }
            in.close();
            return text;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fetch without cache that returns the body only for status 200; every exception ends in null
     * as well.
     */
    public static String fetchUrlQuietly(String urlString) {
       try {
           return fetchUrl(urlString, false, false);
       } catch(Exception ex) {}
       return null;
    }

    /**
     * Sends json as the body of a POST with an application/json content type and returns the
     * response body for any 2xx status, or null for other statuses and on any exception. With
     * useCache the response passes through the shared disk cache and the week-long rule of
     * cacheInterceptor.
     */
    public static String postRequest(String url, String json, boolean useCache) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0\"")
                .post(RequestBody.create(jsonMediaType, json))
                .build();

        // Same cache as fetchUrl: one Cache object on the "responses" directory.
        if (useCache) {
            client.setCache(getHttpCache());
            client.networkInterceptors().add(cacheInterceptor);
        }


        try {
            Response response = client.newCall(request).execute();
            // isSuccessful accepts any code from 200 to 299, whereas fetchUrl without ignoreError
            // accepts exactly 200.
            if (response.isSuccessful()) {
                String responseString = response.body().string();
                return responseString;
            }
            // Closing the unread body releases the connection before null is returned.
            response.body().close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * Passes ignoreError as true, so the body is returned whatever the HTTP status, error pages
     * included; only an exception gives null.
     */
    public static String fetchUrlWithCache(String urlString , boolean cacheEnabled) throws MalformedURLException, IOException {

        return fetchUrl(urlString, cacheEnabled, true);
    }

    /**
     * GETs the URL with a fresh OkHttpClient and returns the body as text. With ignoreError the
     * body is returned for any status; without it only a 200 body is returned and anything else
     * gives null after the body is closed. Exceptions from executing the call are printed and
     * turned into null.
     */
    public static String fetchUrl(String urlString, boolean cacheEnabled, boolean ignoreError) throws MalformedURLException, IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlString)
                .build();

        // Each call builds its own client, so the cache and interceptor are attached per request;
        // sharing the one Cache instance is what lets a later call see entries stored by an
        // earlier one.
        if (cacheEnabled) {
            client.setCache(getHttpCache());
            client.networkInterceptors().add(cacheInterceptor);
        }

        try {
            Response response = client.newCall(request).execute();
            if (ignoreError) {
                return response.body().string();
            } else {
                if (response.code() == 200)
                    return response.body().string();
                response.body().close();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Created lazily by getHttpCache on the first cache-enabled request and then reused for the
     * rest of the process.
     */
    private static Cache httpCache;

    /**
     * The process keeps one Cache on cacheDir/responses (10 MiB): OkHttp allows only one Cache
     * object per directory.
     */
    private static synchronized Cache getHttpCache() {
        // synchronized on the class makes concurrent first calls agree on a single instance
        // instead of each creating one on the same directory.
        if (httpCache == null) {
            File httpCacheDirectory = new File(DictBoxApp.getInstance().getCacheDir(), "responses");
            int cacheSize = 10 * 1024 * 1024; // 10 MiB
            httpCache = new Cache(httpCacheDirectory, cacheSize);
        }
        return httpCache;
    }

    /**
     * Added as a network interceptor, so it runs on responses that come from the server and
     * replaces their Cache-Control header before the cache stores them. The max-age is 24 * 3600 *
     * 7 = 604800 seconds, so a stored body is treated as fresh for a week whatever the server
     * sent.
     */
    private static final Interceptor cacheInterceptor = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            // Create new response
            Response response = chain.proceed(chain.request());

            String ccString = "max-age=%d, only-if-cached, max-stale=%d";
            return response.newBuilder()
                    .header("Cache-Control", String.format(ccString, 24 * 3600 * 7,0))
                    .build();
        }
    };



    /**
     * GETs the URL with Apache HttpClient and a desktop browser User-Agent, returning the body for
     * any status code and null on any exception; WikipediaDictionary uses it for its API requests.
     */
    public static String httpGetString(String url) {
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet requestGet = new HttpGet(url);
            requestGet
                    .setHeader("User-Agent",
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
            HttpResponse response = httpClient.execute(requestGet);

            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        }catch(Exception ex) {

            return null;
        }
    }

    /**
     * Converts each element with toString, so a number 3 becomes "3" and a nested object becomes
     * its JSON text. Any exception, a null array included, ends the loop and returns whatever was
     * collected so far.
     */
    public static List<String> toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                list.add(jsonArray.get(i).toString());
            }

        } catch (Exception ex) {

        }
        return list;
    }
    
    @SuppressLint("NewApi") 
    public static void refreshItemView(ListView list, Object item){
        // Only rows currently on screen are searched; the child index is offset by the first
        // visible position, e.g. with row 10 at the top, item 12 is child 2.
        int start = list.getFirstVisiblePosition();
        for (int i = start, j = list.getLastVisiblePosition(); i <= j; i++) {
            // Matching is by reference, so an equal but different object is not found.
            if (item == list.getItemAtPosition(i)) {
                View view = list.getChildAt(i - start);
                // Passing the existing row view lets the adapter rebind it in place; the returned
                // view is discarded, so this only has an effect when the adapter updates the view
                // it is given.
                list.getAdapter().getView(i, view, list);
                break;
            }
        }   
    }
    
    
    /**
     * Shows a cancelable dialog with one Ok button; the listener is empty because clicking an
     * AlertDialog button already dismisses the dialog.
     */
    public static void showMessageDialog(Context activity, String title, String message)
    {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
        		activity);
        mDialogBuilder.setTitle(title);
        mDialogBuilder.setMessage(message);
        mDialogBuilder.setCancelable(true);
        // Insert the action/listener
        mDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    	
                    }
                });
        AlertDialog d = mDialogBuilder.create();
        d.show();
    }

    /**
     * Reads "FLASHCARDPROGRESS" from the private "DICTBOX" preferences, giving -1 when nothing has
     * been saved yet.
     */
    public static int getFlashCardProgress() {
        Context context=DictBoxApp.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DICTBOX",Context.MODE_PRIVATE);
        int value = pref.getInt("FLASHCARDPROGRESS", -1);
        return value;
    }

    /**
     * Reads "RANDOM" from the same "DICTBOX" file, defaulting to false; hasRandomSetting tells an
     * unset value apart from a stored false.
     */
    public static boolean isRandom() {
        Context context=DictBoxApp.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DICTBOX",Context.MODE_PRIVATE);
        boolean value = pref.getBoolean("RANDOM", false);
        return value;
    }
    /**
     * commit writes the value to storage before returning.
     */
    public static void setFlashCardProgress(int progress) {
        Context context=DictBoxApp.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DICTBOX",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("FLASHCARDPROGRESS", progress);
        edit.commit();
    }
    public static boolean hasRandomSetting() {
        Context context=DictBoxApp.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DICTBOX",Context.MODE_PRIVATE);
        return pref.contains("RANDOM");
    }
    /**
     * Stored with commit in the "DICTBOX" file that isRandom and hasRandomSetting read.
     */
    public static void setRandom(boolean random) {
        Context context=DictBoxApp.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DICTBOX",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("RANDOM", random);
        edit.commit();
    }
    
    /**
     * Multiplies dp by the display density, e.g. 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, DictBoxApp.getInstance().getApplicationContext().getResources().getDisplayMetrics());
	}

    /**
     * Checks the active network only; true needs it to be both available and connected, and no
     * active network gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) DictBoxApp.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }
    /**
     * 0 for phone, 1 for 7-inch tablet, 2 for 10-inch tablet; it stays at 1 until initScreenType
     * runs, and also when the resource string matches none of the three names.
     */
    public static int screenType = 1;
    public static void initScreenType() {
        // The local variable shadows the field, which is why the assignments qualify it with the
        // class name.
        String screenType = DictBoxApp.getInstance().getResources().getString(R.string.screen_type);
        if (screenType.equals("phone"))
            DictBoxUtils.screenType = 0;
        else if (screenType.equals("7-inch-tablet"))
            DictBoxUtils.screenType = 1;
        else if (screenType.equals("10-inch-tablet"))
            DictBoxUtils.screenType = 2;
    }


    /**
     * Builds the query string that buildUrl appends: package name, app and device language, app
     * version, OS release and how many times the app has been opened.
     */
    private static String buildQueryParams() {
        Context appContext = DictBoxApp.getInstance().getApplicationContext();
        String appId = appContext.getPackageName();
        String appLang=DictBoxApp.getInstance().getLanguageCode();

        String devLang = Locale.getDefault().getLanguage();

        String osVersion = "" + android.os.Build.VERSION.RELEASE;
        String count=""+DictBoxApp.getInstance().getAppOpenCount();

        String version;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0";
        }
        // Both os and device are sent as the literal "android".
        return String.format("appid=%s&os=%s&device=%s&applang=%s&devlang=%s&version=%s&osversion=%s&appopencount=%s",
                appId, "android", "android", appLang, devLang, version, osVersion, count);
    }
    /**
     * Produces serverUrl + urlString + "&" + the query params, e.g. a urlString of "/lookup?q=x"
     * ends up as ".../lookup?q=x&appid=..."; the params are joined with "&", never "?".
     */
    public static String buildUrl(String urlString) {

        String queryParams = DictBoxUtils.buildQueryParams();
        urlString = String.format("%s%s&%s", AppKeys.serverUrl, urlString, queryParams);
        // Logs the full URL, all query params included, at verbose level with an empty tag.
        Log.v("", "url: " + urlString);

        return urlString;
    }
    /**
     * Reports whether any cellular network is connected, whether or not it is the active one; any
     * exception gives false.
     */
    public static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop each known network is scanned and the first connected mobile one
                // returns true; a network whose info is null is skipped.
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network nw : networks) {
                    NetworkInfo nwInfo = connectivityManager.getNetworkInfo(nw);
                    if (nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (nwInfo.isConnected()) return true;
                    }
                }

            } else {
                // Older versions query the mobile type directly; if that info is null the
                // resulting NullPointerException is caught and false is returned.
                return (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Content type for the JSON bodies that postRequest sends.
     */
    public static final MediaType jsonMediaType
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Reads the accent tag from the app's preferences, falling back to the US tag when none is
     * stored.
     */
    public static String getSelectedLanguage() {
        return DictBoxApp.getPreferences().optString(AppKeys.accentKey, AppKeys.localeUsTag);
    }

    /**
     * Maps the accent tag to a display name: the US tag gives "American English", the GB tag
     * "British English", any other value an empty string.
     */
    public static String getDialectName() {
        if (getSelectedLanguage().equals(AppKeys.localeUsTag)) {
            return "American English";
        } else if (getSelectedLanguage().equals(AppKeys.localeGbTag)) {
            return "British English";
        }
        return "";
    }
    /**
     * Reflects isAutomatic: true gives "Automatic", false gives "Offline First".
     */
    public static String getModeName() {
        if (DictBoxUtils.isAutomatic()) {
            return "Automatic";
        }
        return "Offline First";
    }

    /**
     * Reads the stored voice detection tag, "en" when none is stored, and returns the name field
     * of a LanguageInfo built from it.
     */
    public static String getDefaultLanguage() {
        String scriptLocaleTag = DictBoxApp.getPreferences().optString(AppKeys.voiceLangDetectionKey, DEFAULT_TRANSCRIPT_TAG);
        LanguageInfo localeLang = new LanguageInfo(scriptLocaleTag);
        return localeLang.name;
    }

    public static final String DEFAULT_TRANSCRIPT_TAG = "en";
    /**
     * Stores the value under "LAST_CLIPBOARD" for isClipboardChanged to compare against; a failing
     * put is only printed.
     */
    public static void setLastClipboard(String value) {
        try {
            DictBoxApp.getPreferences().put("LAST_CLIPBOARD", value);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * True when the given text differs from the stored "LAST_CLIPBOARD" value; if reading fails
     * the comparison is made against the empty string.
     */
    public  static boolean isClipboardChanged(String clipboard) {
        String lastClipboardValue="";
        try {
            lastClipboardValue = DictBoxApp.getPreferences().optString("LAST_CLIPBOARD");
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return !lastClipboardValue.equals(clipboard);
    }
    /**
     * Performs the same comparison against "LAST_CLIPBOARD" as isClipboardChanged.
     */
    public  static boolean hasClipboardChanged(String clipboard) {
        String lastClipboardValue="";
        try {
            lastClipboardValue = DictBoxApp.getPreferences().optString("LAST_CLIPBOARD");
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return !lastClipboardValue.equals(clipboard);
    }

    /**
     * Rejects a query containing any character from AppKeys.invalidFilenameChars; an empty query
     * contains none and passes.
     */
    public static boolean isValidQuery(String query) {
        for (char c : AppKeys.invalidFilenameChars) {
            if (query.indexOf(c) >= 0)
                return false;
        }
        return true;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into db
     * @return A float value to represent dp equivalent to px value
     */
    public static float pxToDp(float px) {
        Resources resources = DictBoxApp.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi is an int, so dividing by 160f keeps the math in float; at 320 dpi the factor
        // is 2, so 100 px becomes 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Narrows a boxed JSON number to int.
     */
    public static int toInt(Object arg) {
        // depending of your JSON this could perhaps become a Long, Integer or
        // Double
        if (arg instanceof Long) {
            // intValue keeps the low 32 bits, so 4294967297L becomes 1.
            return ((Long) arg).intValue();
        } else if (arg instanceof Double) {
            // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return ((Double) arg).intValue();
        } else if (arg instanceof Integer) {
            return (Integer) arg;
        } else
        {
            // Any other type, such as a String, fails this cast with ClassCastException, and null
            // fails unboxing with NullPointerException.
            return (Integer) arg;
        }
    }

    /**
     * Widens a boxed JSON number to long; an Integer widens exactly and a Double is truncated
     * toward zero, e.g. 7.8 gives 7.
     */
    public static long toLong(Object arg) {
        // depending of your JSON this could perhaps become a Long, Integer or
        // Double
        if (arg instanceof Integer) {
            return ((Integer) arg).longValue();
        } else if (arg instanceof Double) {
            return ((Double) arg).longValue();
        } else if (arg instanceof Long) {
            return (Long) arg;
        } else
        {
            // As in toInt, other types throw ClassCastException and null throws
            // NullPointerException.
            return (Long) arg;
        }
    }

    /**
     * Turns the stored speed step (default 5) into a rate where 1.0 is normal. Steps up to 5 move
     * in tenths from 0.5: step 0 gives 0.5, step 3 gives 0.8, step 5 gives 1.0. Steps above 5 give
     * step / 5, so step 6 gives 1.2 and step 10 gives 2.0.
     */
    public static float getSpeechRate() {
        int rateStep = DictBoxApp.getPreferences().optInt(AppKeys.soundSpeedRateKey, 5);
        float speechRate;
        if (rateStep > 5) {
            speechRate = (float) (rateStep * 20);
        } else {
            speechRate = (float) (rateStep * 10 + 50);
        }
        speechRate = speechRate / 100f;
        return speechRate;
    }

    /**
     * Reads offlineSoundFirstKey, true when nothing is stored; getModeName calls true "Automatic".
     */
    public static boolean isAutomatic() {
        return DictBoxApp.getPreferences().optBoolean(AppKeys.offlineSoundFirstKey, true);
    }

    /**
     * The icon is reloaded from resources on every call, so enabling a button again shows the
     * untinted image rather than a previously greyed one.
     */
    public static void setButtonEnabled(Context context, boolean isEnabled, ImageButton button, int iconId) {
        button.setEnabled(isEnabled);
        Drawable icon = context.getResources().getDrawable(iconId);
        if (!isEnabled) {
            icon = tintDisabled(icon);
        }
        button.setImageDrawable(icon);
    }

    /**
     * Returns null for null input; otherwise paints every non-transparent pixel light gray while
     * keeping its alpha, which gives the disabled look.
     */
    @SuppressLint("NewApi") public static Drawable tintDisabled(Drawable icon) {
        if (icon == null) {
            return null;
        }

        // mutate gives this drawable its own state, so the color filter does not spread to other
        // drawables loaded from the same resource.
        Drawable mutate = icon.mutate();
        mutate.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

        return mutate;
    }
    /**
     * True only when the active network is connected and isFastNetwork accepts its type and
     * subtype.
     */
    public static boolean isNetworkUsable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null &&
                activeNetwork.isConnected()) {
            return isFastNetwork(activeNetwork.getType(), activeNetwork.getSubtype(), context);
        } else {
            return false;
        }
    }


    private static boolean isFastNetwork(int type, int subType, Context context) {
        // Wi-Fi counts as fast whatever its actual speed.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        if (type == ConnectivityManager.TYPE_MOBILE) {
            // Only 3G and newer mobile sub types count as fast
            switch (subType) {

                // UMTS, HSDPA, HSPA, HSUPA, HSPAP, the three EVDO revisions, EHRPD and LTE return
                // true; 1xRTT, EDGE, GPRS, CDMA and IDEN return false.
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                // Any subtype not listed here, including ones added in later Android versions,
                // counts as slow.
                default:
                    return false;
            }
        } else {
            // Other connection types, such as Ethernet or Bluetooth, count as slow.
            return false;
        }
    }
}
