package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsLoader;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PermissionDialog;
import com.dalvifen.dictbox.dialogs.SettingsDialog;
import com.dalvifen.dictbox.dialogs.SyncDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.FileEntry;
import com.dalvifen.dictbox.ui.WordAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, BookmarkDialog.OnBookmarkSelectedListener,
        NativeAdExitDialog.ExitDialogListener, NoteDialog.OnNoteSavedListener,
        WordReminderDialog.NotificationToggleListener, PermissionDialog.PermissionListener,
        SettingsDialog.SettingsListener, SyncDialog.SyncListener, VoiceLangDialog.PurchaseListener,
        FlashcardDialog.FlashcardListener, ProgressCallback, Runnable {
    public enum ViewMode {
        NORMAL, HISTORY, BOOKMARKS
    }

    public List<WordHit> items;

    public boolean speakOnLookup = true;

    private Long lastActiveSeconds = null;


    private long secondsSinceMark() {
        return System.currentTimeMillis() / 1000 - lastActiveSeconds;
    }

    private void markCurrentTime() {
        lastActiveSeconds = System.currentTimeMillis() / 1000;
    }

    private boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private Boolean firstRun;
    ViewGroup contentContainer;
    ViewGroup bottomArea;
    EditText searchInput;
    ViewGroup searchPanel;
    RecyclerView recyclerView;
    ListView listView;
    View emptyView;
    WebView mainWebView;
    WordAdapter bookmarkAdapter;
    ProgressDialog progressDialog;
    Menu optionsMenu;
    private Boolean adsShown = false;
    EditText searchEditText;
    TextToSpeech tts;
    boolean bookmarkMode;
    int pageIndex;
    boolean adsShown2;
    float touchDownX;
    float touchDownY;
    String lastQuery;
    Date lastTapTime;
    Date lastTapTime2;
    private androidx.core.f.c gestureDetector;
    WebView secondWebView;
    View bookmarkBar;
    String currentWord;
    List<DictionaryEntry> currentMeanings;
    NativeAdsLoader adLoader;
    SoundPool soundPool;
    ResultAdapter resultAdapter;
    ProgressBar loadingBar;
    ProgressBar extSoundProgress;
    Toast toast;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateStarIcon();
        }
    };

    @Override
    public void onProgressFinished() {
        DictionaryManager.getInstance().reset();
        DictionaryManager.getInstance().reload();
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().pendingData = null;
        refreshLists();
        refreshViews();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            lastTapTime = new Date();
            MainActivity.this.doubleTapOnWebView(null, "");
            return true;
        }
    }

    public boolean isSearchPanelVisible() {
        return searchPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (android.os.Build.VERSION.SDK_INT < 5) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                // And consume the event
                if (isSearchPanelVisible()) {
                    onBackPressed();
                    return true;
                }

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onBackWithoutAd() {
        moveTaskToBack(true);
    }

    @Override
    public void onConfirmExit() {
        moveTaskToBack(true);
    }

    private void showExitAdDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NativeAdExitDialog exitDialog = new NativeAdExitDialog();
        exitDialog.setListener(this);

        if (adLoader != null && adLoader.nativeAds.size() > 0) {
            exitDialog.setNativeAd(adLoader.nativeAds.get(0).nativeAd);
            exitDialog.show(fragmentManager, "NativeAdsExitPopupDialog");
        } else {
            // No native ad available, exit directly
            super.onBackPressed();
        }
    }

    private void showResumeAdDialog() {
        try {
            DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog_Resume");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        NativeAdExitDialog exitDialog = new NativeAdExitDialog();
        exitDialog.setListener(this);
        exitDialog.setCloseOnly(true);

        if (adLoader != null && adLoader.nativeAds.size() > 1) {
            exitDialog.setNativeAd(adLoader.nativeAds.get(1).nativeAd);
            exitDialog.show(fragmentManager, "NativeAdsExitPopupDialog_Resume");
        }
    }


    @Override
    public void onBackPressed() {
        DictBoxApp.logSelectContent("home_buttons", "backbutton", "");

        try {
            if (isSearchPanelVisible()) {
                if (searchPanel.getVisibility() == View.VISIBLE) {
                    setSearchPanelVisible(false);
                } else {
                    if (contentContainer.getVisibility() != View.VISIBLE) {

                        if (!DictBoxApp.isUpgraded()) {
                            showExitAdDialog();
                        } else {
                            super.onBackPressed();
                        }

                    }
                    else {
                        if (!DictBoxApp.isUpgraded()) {
                            showExitAdDialog();
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            }
            else {

                if (!DictBoxApp.isUpgraded()) {
                    showExitAdDialog();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {

        }

    }

    public void webview_installMoreDictionaries(WebView view, String word) {
        try {
            Intent intent = new Intent(this, DictsManagerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("SHOW_AS", 2);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void webview_openWebDictionaries(WebView view, String word) {
        openOnlineActivity(view);
    }


    public void webview_openComboTranslator(WebView view, String word) {
        if(currentWord!=null) {
            openTranslatorApp(null, currentWord);
        }
    }

    public void webview_openGoogle(WebView view, String word) {
        if(currentWord!=null) {
            openUrl(String.format("https://www.google.com/search?q=%s", currentWord));
        }
    }

    public void upgradeToUnlock(WebView view, String word) {
        reloadContent();
    }

    public String getTranslatorPackage() {
        return "com.dalvifen.translator";
    }

    public String getAltTranslatorPackage() {
       return "evolly.app.translatez";
    }

    public String getOcrPackage() {
            return "xbean.image.picture.translate.ocr";
    }

    public String getMeaningPageUrl() {
        return "file:///android_asset/js/meaning.html";
    }

    public void openTranslatorApp(WebView view, String word) {
        boolean installed = DictBoxApp.isPackageInstalled(getTranslatorPackage(), this);
        if(installed) {
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(getTranslatorPackage());
            if (intent != null) {
                hideKeyboard();
                // We found the activity now start the activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                b.putString("sentences", Uri.decode(word));
                intent.putExtras(b);
                startActivity(intent);
            }
        }
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final String appPackageName = MainActivity.this.getTranslatorPackage();

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(
                                Uri.parse("market://details?id=" + appPackageName));
                        MainActivity.this.startActivity(intent);

                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    getString(R.string.text_ask_install_translator))
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();


        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView) {
            WordItem item = (WordItem) parent.getItemAtPosition(position);
            // word
            if (item.getType() == 1) {
                currentWord = item.getWord();
                performLookup(parent.getAdapter() == getWordAdapter(), false, true,
                        !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));

            }

            // action
            if (item.getType() == 3) {
                switch (item.getActionId()) {

                    case 4: { // popup window
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(this)) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            //Goto settings

                                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName()));
                                            MainActivity.this.startActivityForResult(myIntent, 106);

                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(
                                        getString(R.string.text_ask_quick_search_permission)).setTitle("")
                                        .setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                                        .setCancelable(true)
                                        .show();
                            }
                            else {
                                openFloatingWindow();
                            }
                        }
                        else {
                            openFloatingWindow();
                        }
                        DictBoxApp.logEvent( "home_popup_window", 1);

                    }
                    break;


                    case 1: { // word lists
                        Intent intent = new Intent(this, BookmarkActivity.class);
                        startActivityForResult(intent, 2);
                        DictBoxApp.logEvent( "home_word_list", 1);
                    }
                    break;


                    case 10: { // word reminder

                        DictBoxApp.logEvent("home_word_reminder", 1);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        WordReminderDialog dialog = new WordReminderDialog();
                        dialog.setListener((BookmarkDialog.OnBookmarkSelectedListener) this);
                        dialog.setListener((WordReminderDialog.NotificationToggleListener) this);
                        dialog.show(fragmentManager, "NotificationDialog");
                    }
                        break;
                    case 9: { // flashcard

                        DictBoxApp.logEvent("home_flashcard", 1);
                        DictBoxApp.getInstance().showFullAdWithCallback(true, new SyncCallback() {
                            @Override
                            public void onSyncStart() {
                                try {
                                    DictBoxApp.getPreferences().put(AppKeys.lastTimeShowRewardedAdsOcrKey, (new Date()).getTime());
                                    DictBoxApp.savePreferences();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                MainActivity.this.openFlashCards();
                            }
                            @Override
                            public void onSyncFinish() {
                            }
                            @Override
                            public void onSyncError() {
                            }
                        });
                    }
                    break;

                    default:
                        break;
                }
                hideKeyboard();
            }
        }
        recyclerView.setVisibility(View.GONE);
        if (searchEditText != null) {
            lastQuery = searchEditText.getText().toString().trim();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        pageIndex = (int) event.getX();
        return false;
    }

    public String buildShareText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i< listView.getAdapter().getCount(); i++) {
            WordItem item = (WordItem) listView.getAdapter().getItem(i);
            text.append( item.getWord() + "\n");
        }
        return text.toString();
    }

    public void onButtonShareListClicked(View v) {
        Intent myIntent = new Intent();
        myIntent.setAction(android.content.Intent.ACTION_SEND);
        myIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareText());
        myIntent.setType("text/plain");
        startActivity(Intent.createChooser(myIntent, "Send to"));
    }

    public List<WebView> findWebViewsFor(String word) {
        List<WebView> webviewList = new ArrayList<WebView>();
        if (word.trim().equals(searchInput.getText().toString().trim())) {
            webviewList.add(secondWebView);
        }
        if (word.trim().equals(currentWord.trim())) {
            webviewList.add(mainWebView);
        }
        return webviewList;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v == searchEditText) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Log.d("text", "onKeyDown_search");

                    String text = searchEditText.getText().toString();
                    // hidden code that hides the ads
                    if (text.equals("qpmzad")) {
                        LinearLayout viewAdsContainer = (LinearLayout) findViewById(R.id.viewAdsContainer);
                        if(viewAdsContainer!=null) viewAdsContainer.setVisibility(View.GONE);
                        DictBoxApp.getInstance().purchased = true;
                        return false;
                    }
                    setCurrentWord(text);
                    performLookup(true, false, true, !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));

                    return true;
                }
            } else {
                if (v == searchInput) {
                    lookupFromInput(!DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));
                    hideKeyboard();

                    return true;
                }
            }
        }
        return false;
    }



    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onInit(int status) {
        // Check if TTS is successfully initialized


        try {
            if (status == TextToSpeech.SUCCESS) {
                if(tts!=null) {
                    tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                // Handle TTS initialization error
                tts = null;
            }
        }
        catch (Exception e) {
            tts = null;
        }
    }

    public void refresh() {
    }

    @Override
    public void onBookmarkSelectedWithTitle(FileEntry file, String name) {

    }

    @Override
    public void onDismissed(String tag) {

    }


    private class TranslateTask extends AsyncTask<String, Void, WordHit> {
        String sourceLang;
        String targetLang;
        String encodedQuery;

        @Override
        protected WordHit doInBackground(String... params) {
            sourceLang = params[0];
            targetLang = params[1];
            String query = params[2];
            encodedQuery = Uri.encode(query);
            String url = String.format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", sourceLang, targetLang, encodedQuery);

            try {
                String jsonString = DictBoxUtils.fetchUrl(url, "", true);

                if (jsonString != null && !jsonString.equals("")) {
                    JSONObject obj = new JSONObject(jsonString);

                    JSONArray senteceArray = obj.optJSONArray("sentences");

                    if (senteceArray != null) {
                        if (senteceArray.length() > 0) {
                            String combinedText = "";
                            for (int i = 0; i < senteceArray.length(); i++) {
                                JSONObject tmpObj = senteceArray.optJSONObject(i);
                                if (tmpObj != null) {
                                    String trans = tmpObj.optString("trans");
                                    if (trans != null && trans.length() > 0) {
                                        combinedText = combinedText + trans;
                                    }
                                }
                            }

                            if (combinedText != null && combinedText.length() > 0) {
                                WordHit hit = new WordHit(query, null);
                                hit.meaning = combinedText;
                                hit.translated = true;
                                hit.translateUrl = MainActivity.this.buildGoogleTranslateUrl(encodedQuery);
                                return hit;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(WordHit hit) {
            if (hit == null) return;
            if (items != null && (items.size() == 1 || items.size() == 2)) {
                WordHit origHit = items.get(0);
                if (items.size() == 2 && origHit.type == 2) {
                    origHit = items.get(1);
                }

                if (origHit.translated && origHit.type == 1) {
                    origHit.meaning = hit.meaning;
                    origHit.word = hit.word;
                    origHit.translated = true;
                    origHit.translateUrl = hit.translateUrl;

                    if (resultAdapter != null) {
                        if (items.size() == 1) {
                            setItemSubtext(0, hit);
                        } else {
                            setItemSubtext(1, hit);
                        }
                    }
                }
            } else {
                List<WordHit> nItems = new ArrayList<WordHit>();
                items = nItems;
                items.add(0, hit);
                rebuildResultList();
            }
        }
    }

    public class SoundTask extends AsyncTask<String, Void, File> {
        int soundId;
        boolean playSound;
        boolean showPronunciationToast;
        boolean skipDownload;
        volatile String wordText;
        String langCode;
        int sourceId;
        String tag;
        boolean fromHistory;

        public SoundTask() {
            init();
        }

        private void init() {
            fromHistory = false;
            tag = "";
            sourceId = 5;
        }

        public SoundTask(int sourceId) {
            init();
            this.sourceId = sourceId;
        }

        public SoundTask(int sourceId, String tag) {
            init();
            this.sourceId = sourceId;
            this.tag = tag;
        }

        public SoundTask(int sourceId, boolean fromHistory, String langCode) {
            init();
            this.sourceId = sourceId;
            this.fromHistory = fromHistory;
            this.langCode = langCode;
        }


        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            MainActivity.this.updateSoundState(this.sourceId, this.tag, this.fromHistory, this.langCode);
        }

        @Override
        protected File doInBackground(String... params) {
            wordText = params[0];
            langCode = params[1];

            playSound = Boolean.parseBoolean(params[2]);
            showPronunciationToast = Boolean.parseBoolean(params[3]);
            skipDownload = Boolean.parseBoolean(params[4]);


            String soundsDir = MainActivity.this.getSoundPath(langCode);
            (new File(soundsDir)).mkdirs();
            final File quranSoundFile = new File(soundsDir + "/"
                    + wordText);
            if (!MainActivity.this.isWithinDirectory(new File(soundsDir), quranSoundFile)) {
                skipDownload = true;
            }

            if (!quranSoundFile.exists() && !skipDownload) {
                List<String> urlPatterns = new ArrayList<String>();
                String urlPatternGeneral = null;
                try {
                    urlPatternGeneral = DictBoxApp.getConfig().getJSONObject("general-sound-url-and-langs").getString("url");
                    JSONArray appSoundUrlAndLangs = DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey).getJSONObject("sound_urls_and_langs").getJSONArray(langCode);
                    for (int i = 0; i < appSoundUrlAndLangs.length(); i++) {
                        urlPatterns.add(appSoundUrlAndLangs.getString(i));
                    }
                } catch (Exception ex) {

                }

                if (urlPatterns.size() == 0 && urlPatternGeneral != null) {
                    urlPatterns.add(urlPatternGeneral.replace("__LANG__", langCode));
                }

                // try each url pattern until one download succeeds
                int i = 0;
                while (i < urlPatterns.size()) {
                    try {
                        String url = urlPatterns.get(i).replace("__WORD__", Uri.encode(wordText));
                        MainActivity.downloadFile(new URL(url),
                                quranSoundFile, 5000, 5000);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
                        {
                            @Override
                            public void onLoadComplete(SoundPool pool, int sampleId, int status)
                            {
                                if(status!=0) {
                                    quranSoundFile.delete();
                                }
                            }
                        });
                        soundPool.load(quranSoundFile.getAbsolutePath(), 1);
                        break;

                    } catch (Exception e) {
                        if (i >= (urlPatterns.size() - 1)) {
                            break;
                        }
                        i++;
                    }
                }
            }

            if(!quranSoundFile.exists() && !skipDownload ) {


                try {

                    String urlPattern = (String)DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey).getJSONObject("general-sound-url-and-langs").get("url");
                    urlPattern =urlPattern.replace("__LANG__", langCode);

                    urlPattern =urlPattern.replace("__WORD__", Uri.encode(wordText));
                    MainActivity.downloadFile(new URL(urlPattern),
                            quranSoundFile, 3000, 3000);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


            return quranSoundFile;
        }



      @Override
        protected void onPostExecute(File quranSoundFile) {
            super.onPostExecute(quranSoundFile);

            Log.d("text", "onSoundClick2:" + wordText);
            final File fQuranSoundFile = quranSoundFile;

            MainActivity.this.notifySoundState(this.sourceId, this.tag, this.fromHistory, this.langCode);

            if (this.langCode == null) {
                return;
            }
            if (fQuranSoundFile.exists()) {
                if (playSound) {
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
                    {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status)
                        {
                            MainActivity.this.soundPool.play(SoundTask.this.soundId, 1, 1, 1, 0, DictBoxUtils.getFontScale());
                        }
                    });

                    soundId = soundPool.load(fQuranSoundFile.getAbsolutePath(), 1);
                }

            } else {
                if (playSound) {
                    if(DictBoxUtils.isAutomatic()) {
                        MainActivity.this.speakText(wordText, langCode, showPronunciationToast, this.sourceId, this.tag, this.fromHistory);
                    }
                }
            }

            if (playSound && showPronunciationToast) {
                Locale loc = new Locale(langCode);
                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(MainActivity.this, "Pronounced in " + loc.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        String word;

        @Override
        protected List<String> doInBackground(String... params) {
            word = params[0];

            String spellUrl = "http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s";

            spellUrl = String.format(spellUrl, Uri.encode(word));

            List<String> waitingList = new ArrayList<String>();
            try {
                String spellResp = DictBoxUtils.fetchUrlWithCache(spellUrl, true);
                waitingList = MainActivity.this.parseSpellSuggestions(spellResp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return waitingList;
        }

        @Override
        protected void onPostExecute(List<String> aList) {
            super.onPostExecute(aList);

            MainActivity.this.showSuggestions(aList, word);
        }
    }

    @Override
    public void run() {

    }
}
