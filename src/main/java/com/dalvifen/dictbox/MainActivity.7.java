package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdManager;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.adapter.DictListAdapter;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PronunciationDialog;
import com.dalvifen.dictbox.dialogs.PurchaseDialog;
import com.dalvifen.dictbox.dialogs.SettingsDialog;
import com.dalvifen.dictbox.dialogs.SyncDialog;
import com.dalvifen.dictbox.dialogs.WordReminderAlertDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.SoundCompleteEvent;
import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.dalvifen.dictbox.service.ReminderManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkListener, NativeAdExitDialog.ExitDialogListener, NoteDialog.NoteDialogListener, WordReminderDialog.NotificationToggleListener, PronunciationDialog.PermissionListener, SettingsDialog.SettingsListener, SyncDialog.SyncListener, PurchaseDialog.PurchaseListener, WordReminderAlertDialog.FlashcardListener, ProgressCallback, Runnable {

    int currentPosition ;

    ProgressDialog progressDialog;

    TabLayout tabLayout;
    TabLayout.f firstTab;
    TabLayout.f secondTab;
    TabLayout.f thirdTab;
    TabLayout.f fourthTab;
    TabLayout.f fifthTab;

    Menu optionsMenu;
    ViewGroup contentContainer;
    ViewGroup secondaryContainer;
    EditText searchInput;
    boolean searchActive;
    String lastSearchText;

    ResultAdapter resultAdapter;

    NativeAdManager nativeAdManager;

    private Boolean firstRun;
    private androidx.core.f.c gestureDetector;

    TextToSpeech tts;

    ViewGroup adContainer;

    MenuItem historyMenuItem;
    MenuItem bookmarkMenuItem;
    MenuItem googleVoiceMenuItem;
    MenuItem ocrMenuItem;
    MenuItem bookmarkMenuItem2;

    ImageView iconView;
    WebView mainWebView;
    WebView secondWebView;
    ListView listView;
    RecyclerView recyclerView;
    DictListAdapter dictListAdapter;

    Date gestureStart;
    Date lastTapTime2;

    public List<WordHit> wordHits;
    String currentWord;
    List<DictionaryEntry> currentMeanings;
    View mainView;
    ViewGroup bottomContainer;

    public boolean speakOnLookup = true;
    boolean restoredState = false;
    private int ocrRequestCode = 0;
    String lastClipboardText = "";
    boolean openedFromIntent = false;
    Handler handler = new Handler();
    private Boolean adsShown = false;
    /**
     * Posted with a delay from onMessageEvent to refresh the star icon.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.updateStarIcon();
        }
    };

    /**
     * Fetches spelling suggestions off the main thread and hands them to the activity together
     * with the word they are for.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        String word;

        @Override
        protected List<String> doInBackground(String... params) {
            List<String> suggestions = fetchSuggestions(params);
            return suggestions;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            showSuggestions(result);
        }

        protected List<String> fetchSuggestions(String... params) {
            // Kept so onPostExecute can report which word the suggestions belong to.
            word = params[0];
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));
            List<String> suggestions = new ArrayList<String>();
            try {
                String json = DictBoxUtils.fetchUrlWithCache(url, true);
                suggestions = parseSpellSuggestions(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return suggestions;


        }

        protected void showSuggestions(List<String> result) {
            super.onPostExecute(result);
            MainActivity.this.showSuggestions(result, word);
        }

    }

    public enum ViewMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    public  void setWordIndex(int index)
    {
        currentPosition = index;
        WordList messages = WordListManager.getInstance().history;

        // Clamps to 0..count-1. With an empty history the first step gives -1 and the second step
        // raises it to 0.
        if (currentPosition > messages.getWordCount() - 1)
        {
            currentPosition = messages.getWordCount() - 1;
        }


        if (currentPosition < 0)
        {
            currentPosition = 0;
        }


        ImageButton prevButton = (ImageButton)findViewById(R.id.buttonPreviousWord);
        ImageButton nextButton = (ImageButton)findViewById(R.id.buttonNextWord);
        // Next is enabled only below the last entry and previous only above 0, so both are off
        // when the history is empty or has one word.
        DictBoxUtils.setButtonEnabled(this,currentPosition < messages.getWordCount() - 1, nextButton, R.drawable.ic_action_next_item);
        DictBoxUtils.setButtonEnabled(this,currentPosition > 0, prevButton, R.drawable.ic_action_previous_item);

    }






    public void loadAdsSetting()
    {

        // Presence of the key alone turns speaking off, whatever its value.
        if (DictBoxApp.getPreferences().has(AppKeys.disabledPreviewDefinitionKey)) {
            speakOnLookup = false;
        }
        else {

            speakOnLookup = true;
        }

    }



    public void refreshSettings()
    {
        applyFontSize();
        loadAdsSetting();


    }

    public  void applyFontSize()
    {
        try {
            int defaultSize = DictBoxApp.getPreferences().getInt(AppKeys.defaultFontSizeKey);
            int userSize = DictBoxApp.getPreferences().getInt(AppKeys.fontSizeKey);
            // Stored scales below 100 count as 110.
            if (userSize < 100) userSize = 110; // default font size
            // Integer math, percent of the default. A default of 14 at 110 gives 1540 / 100 = 15,
            // which is then raised to 16.
            int newSize = defaultSize * (userSize) / 100;
            // The result is kept within 16..30. A default of 20 at 150 gives exactly 30.
            if (newSize < 16) newSize = 16;
            if (newSize > 30) newSize = 30;
            mainWebView.getSettings().setDefaultFontSize(newSize);
        }
        catch (Exception e) {
            // If either preference key is missing, getInt throws and the web view keeps its
            // current font size.
            e.printStackTrace();
        }

    }

    void toggleFavorite() {
        // Only the key's presence is tested. An existing key is written as null, a missing one as
        // an empty string.
        boolean tranlationDirectionEnabled = DictBoxApp.getPreferences().has(AppKeys.disabledAutoPronounceKey);
        DictBoxApp.putPreference(AppKeys.disabledAutoPronounceKey, tranlationDirectionEnabled? null:"");
        refreshMenu();
    }

    void shareApp() {
        String text = String.format(AppKeys.playStoreUrlFormat, getPackageName());
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "Dict Box App");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share")); // Always show the chooser
    }

    void openWebsite() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(DictBoxApp.getInstance().getProMarketUrl()));
            startActivity(browserIntent);
        }
        catch (Exception e) {
        }
    }




    public void openPremiumScreen()
    {
        Intent premiumIntent = new Intent(this, UpgradedToPremiumActivity.class);
        // The result comes back to onActivityResult with request code 9004.
        startActivityForResult(premiumIntent, 9004);
        this.overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }
    
    void reloadContent() {

        reload();
    }


    void enableWordbook() {

        DictBoxApp.getInstance().getIapHelper().queryPurchases(true);
    }

   
    public void onShowHideOnlineDictsButtonClicked(View view) {
        Log.v("", "show hide on dicts");


            if (bottomContainer.getVisibility() == View.VISIBLE) {
                bottomContainer.setVisibility(View.GONE);
            }
            else {
                bottomContainer.setVisibility(View.VISIBLE);

            }



    }



    private void openOnlineActivity(WebView webView) {
        int index = 0;
        try{
            // A missing index preference leaves index 0.
            index = DictBoxApp.getPreferences().getInt(AppKeys.onlineDictIndexKey);}
        catch (JSONException e)
        {
        }
        Intent details = new Intent(this, OnlineActivity.class);
        // Pass data object in the bundle and populate details activity.
        Bundle extras = new Bundle();
        extras.putInt("index", index);
        // The main view sends the current word and the second view sends the search box text. Any
        // other view sends no word.
        if (webView == mainWebView) {
            extras.putString("word", currentWord);
        }
        if (webView == secondWebView)
        {
            extras.putString("word", searchInput.getText() != null ? searchInput.getText().toString() : "");
        }

        details.putExtras(extras);
        startActivity(details);
    }


    public void onShowOnlineActivityButtonClicked(View view) {

        openOnlineActivity(this.mainWebView);

    }

    @Override
    public void lookupWord(String word, String base) {
        playSound(word, base, true, false, 5, null);
    }


    private String detectLanguage(String word)
    {
        String language = null;
        String codeOfLangCode = DictBoxApp.getInstance().getLanguageCode();

        // With no app language, or English, English alone is tried first and accepted if it
        // matches. Only then are all installed languages plus English searched.
        if (codeOfLangCode == null || codeOfLangCode.equals("en"))
        {
            language = DictionaryManager.getInstance().findBestMatch(word,Arrays.asList("en"));
            if (language != null && language.equals("en"))
            {
                return language;
            }
            List<String> list = DictionaryManager.getInstance().getLanguages(true);
            list.add("en"); // english must be in the list
            language = DictionaryManager.getInstance().findBestMatch(word, list);
        }
        else {
            // For another app language, only English and that language are candidates.
            language = DictionaryManager.getInstance().findBestMatch(word,Arrays.asList("en", codeOfLangCode));
        }



        return language;
    }

    public void onSpeakerButtonClicked(View view) {


        DictBoxApp.logSelectContent("home_buttons", "id_button_main_speaker", "");
        // An empty current word does nothing.
        if (currentWord.length() > 0) {
            String lang = DictionaryManager.getInstance().findLanguage(currentWord);
            if (lang == null)
            {
                lang = detectLanguage(currentWord);
            }

            // When no language can be found, the user is asked through the pronunciation dialog.
            if (lang == null) {

                FragmentManager fm = getSupportFragmentManager();
                PronunciationDialog alertDialog = new PronunciationDialog();
                alertDialog.word = currentWord;
                alertDialog.setListener(this);
                alertDialog.show(fm, "PronunciationDialog");
            }
            else {
                String tempBase = lang;
                // A plain "en" is replaced by the English voice variant before speaking.
                if (tempBase != null && tempBase.equals("en")) {
                    tempBase = DictBoxUtils.getEnglishVoiceLanguage();
                }
                Log.d("text", "detectLangForWord" + tempBase);
                playSound(currentWord, tempBase, true, false, 1, null);
            }


        }

    }

    public void onButtonQuickSpeakerClicked(View view) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_quick_speaker", "");

        if (searchInput.getText() != null) {
            playSound(searchInput.getText().toString(), null, true, false, 2, null);
        }

    }

    /**
     * playOption 1 is the main speaker, 2 the quick speaker and 5 a lookup. 3 and 4 read options,
     * which must not be null for them. 6 also clears the playing marks in the result list.
     */
    void playSound(String word, String lang, boolean play, boolean fromHistory, int playOption, JSONObject options) {
        String falseValue = "false";
        String language;
        if (lang == null) {
            language = DictionaryManager.getInstance().findLanguage(word);
        }
        else {
            language = lang;
        }
        // Playback is requested only when a language is known and play is true.
        String playValue = language != null && play ? "true" : falseValue;
        boolean onlineSound = DictBoxUtils.isOnlineSoundEnabled();
        boolean online;
        try {
            // Any failure while checking connectivity counts as offline.
            online = DictBoxUtils.isOnline(DictBoxApp.getInstance().getApplicationContext());
        }
        catch (Exception e) {
            e.printStackTrace();
            online = false;
        }

        if (language != null) {
            // Sound task arguments in order: word, language, play, fromHistory and a fixed
            // "false".
            String[] params = new String[]{word, language, playValue, fromHistory ? "true" : "false", "false"};
            // Online sound is used only when it is enabled and the device is online. Otherwise
            // text to speech is tried, but only when play is true.
            if (onlineSound && online) {
                if (playOption != 6) {
                    switch (playOption) {
                        case 1:
                            DictBoxUtils.executeTask(new SoundTask(playOption), params);
                            break;
                        case 2:
                            DictBoxUtils.executeTask(new SoundTask(playOption), params);
                            break;
                        case 3: {
                            String dictId = options.optString(AppKeys.soundDictIdKey, "");
                            DictBoxUtils.executeTask(new SoundTask(playOption, dictId), params);
                            break;
                        }
                        case 4: {
                            boolean playDictSound = options.optBoolean(AppKeys.playDictSoundKey, false);
                            DictBoxUtils.executeTask(new SoundTask(playOption, playDictSound, language), params);
                            break;
                        }
                        default:
                            DictBoxUtils.executeTask(new SoundTask(), params);
                            break;
                    }
                }
                else {
                    DictBoxUtils.executeTask(new SoundTask(playOption), params);
                }
            }
            else if (play) {
                String soundId = "";
                boolean playExtSounds;
                if (options != null) {
                    soundId = options.optString(AppKeys.soundDictIdKey, "");
                    playExtSounds = options.optBoolean(AppKeys.playDictSoundKey, false);
                }
                else {
                    playExtSounds = false;
                }

                if (!speakText(word, language, fromHistory, playOption, soundId, playExtSounds)) {
                    // text to speech could not play it, fall back to the sound task
                    if (playOption != 6) {
                        switch (playOption) {
                            case 1:
                                DictBoxUtils.executeTask(new SoundTask(playOption), params);
                                break;
                            case 2:
                                DictBoxUtils.executeTask(new SoundTask(playOption), params);
                                break;
                            case 3: {
                                String dictId = options.optString(AppKeys.soundDictIdKey, "");
                                DictBoxUtils.executeTask(new SoundTask(playOption, dictId), params);
                                break;
                            }
                            case 4: {
                                boolean playDictSound = options.optBoolean(AppKeys.playDictSoundKey, false);
                                DictBoxUtils.executeTask(new SoundTask(playOption, playDictSound, language), params);
                                break;
                            }
                            default:
                                DictBoxUtils.executeTask(new SoundTask(), params);
                                break;
                        }
                    }
                    else {
                        DictBoxUtils.executeTask(new SoundTask(playOption), params);
                    }
                }
                else {
                    Log.d("text", "onSoundClick1:" + word);
                    if (playOption == 6 && resultAdapter != null) {
                        // Clears every row's playing mark under the adapter lock. The notify
                        // happens after the lock is released.
                        synchronized (resultAdapter) {
                            for (int i = 0; i < resultAdapter.getCount(); i++) {
                                ((WordHit) resultAdapter.getItem(i)).playing = false;
                            }
                        }
                        resultAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (playOption == 6 && resultAdapter != null) {
            synchronized (resultAdapter) {
                for (int i = 0; i < resultAdapter.getCount(); i++) {
                    ((WordHit) resultAdapter.getItem(i)).playing = false;
                }
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonFullLookupClicked(View view) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_full_lookup", "");

        if (searchInput.getText() != null) {
            currentWord = searchInput.getText().toString();
            lookupWord(false, false);
        }
    }

    private void initTts(boolean tryGoogleTTS) {

        if (tryGoogleTTS) {
            try {

                // Prefers the Google TTS engine when it is installed. Otherwise, except on HTC
                // devices, the system is asked to check TTS data, with ocrRequestCode as the
                // request code.
                if (DictBoxApp.isPackageInstalled("com.google.android.tts", MainActivity.this) == true) {
                    tts = new TextToSpeech(MainActivity.this, MainActivity.this, "com.google.android.tts");

                } else {
                    if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) {
                        try {
                            // Check to be sure that TTS exists and is okay to use
                            Intent checkIntent = new Intent();
                            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                            startActivityForResult(checkIntent, ocrRequestCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared even if setup failed, so later resumes do not try again until the flag is set
        // again.
        DictBoxApp.getInstance().ttsInitRequested = false;
    }

    public void clearPendingFlag() {

        DictBoxApp.getInstance().paused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoredState = true;
        // Restores only when no word is shown yet. The saved word is looked up again after
        // rotation.
        if (currentWord.length() == 0) {
            // restore from orientation
            currentWord = savedInstanceState.getString("selectedWord");
            Log.d("text", "onRestore ");
            if (currentWord.equals("") == false) {
                lookupWord(false, true);
            }

            if (contentContainer.getVisibility() == View.VISIBLE && currentWord != null) {
                searchWord(currentWord, false);
            }




        }



        // Purchased users get the ads container hidden again after a restore.
        if (DictBoxApp.getInstance().purchased) {
            LinearLayout adsview = (LinearLayout)findViewById(R.id.viewAdsContainer);
            if (adsview != null) {
                adsview.setVisibility(View.GONE);
            }

        }




    }

    // save current word to bundle when rotate screen
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onRestoreInstanceState under the same key.
        outState.putString("selectedWord", currentWord);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null)
            setIntent(intent);

        handleIntent(2);

    }

    private void handleIntent(int intentFlag) {
        if (getIntent().getExtras() != null) {


            currentWord = getIntent().getExtras().getString("word");

            boolean open_from_notification = getIntent().getExtras().getBoolean("open_from_notification", false);
            // A missing word extra becomes an empty string, so the text selection extra is tried
            // instead.
            if (currentWord == null) currentWord = "";
            if (currentWord != "") {
                openedFromIntent = true;
                lookupWord(false, true);

            }
            else {
                try {
                    // Text sent from the system text selection menu.
                    CharSequence msg = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                    if(msg != null)
                    {
                        currentWord = msg.toString().trim();
                        openedFromIntent = true;
                        lookupWord(true, true);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Opening from a reminder notification shows the alert for the current word, with the
            // memorized state filled in from the remembered list.
            if (open_from_notification) {


                openedFromIntent = true;
                FragmentManager fm = getSupportFragmentManager();
                WordReminderAlertDialog alertDialog = new WordReminderAlertDialog();
                alertDialog.setListener(this);
                alertDialog.setWord(currentWord);
                if (WordListManager.getInstance().remembered.containsWord(currentWord))
                    alertDialog.setMemorized(true);
                alertDialog.show(fm, "WordReminderAlertDialog");


            }

            // A positive show_notification_list opens the reminder list. The casts pick each
            // setListener overload so this activity is registered for both callbacks.
            if (getIntent().getExtras().getInt("show_notification_list", 0) > 0) {
                FragmentManager fmExit = getSupportFragmentManager();
                WordReminderDialog alertDialogExit = new WordReminderDialog();

                // Registers this activity as the bookmark listener.
                alertDialogExit.setListener((BookmarkDialog.BookmarkListener) this);
                // Registers this activity as the notification toggle listener.
                alertDialogExit.setListener((WordReminderDialog.NotificationToggleListener) this);
                alertDialogExit.show(fmExit, "NotificationDialog");
            }
        }

    }

    @Override
    public void onWordMemorized(String word) {
        markWordMemorized(word);
        DictBoxApp.logSelectContent("wordreminder", "memorized", "");

    }

    @Override
    public void onWordUnlearned(String word) {
        // Removes the word only when it is present in the remembered list.
        if (WordListManager.getInstance().remembered.containsWord(word)) {
            WordListManager.getInstance().remembered.removeWordQuietly(word);
        }
        DictBoxApp.logSelectContent("wordreminder", "unlearned", "");

    }

    private void markWordMemorized(String word) {

        WordListManager.getInstance().remembered.addWordQuietly(currentWord);
        WordListManager.getInstance().remembered.save(true);
        ReminderManager.getInstance().update(true);

    }


    void checkClipboard() {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                boolean disabledAutoClipboardLookup =  DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoClipboardLookupKey);
                // Clipboard lookup runs only when the key exists and its value is false.
                if (!DictBoxApp.getPreferences().has(AppKeys.disabledAutoClipboardLookupKey) || disabledAutoClipboardLookup) {
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);

                // Gets the clipboard data from the clipboard
                ClipData clip = null;
                if (clipboard.getPrimaryClip() != null) {
                    clip = clipboard.getPrimaryClip();
                    // Only the first clip item is read. Text must be under 30 characters and
                    // differ from the last clipboard text seen.
                    String text = clip.getItemAt(0).getText().toString().trim();
                    if (text != null)
                        if (text.length() < 30 && DictBoxUtils.isClipboardChanged(text)) {
                            currentWord = text;
                            this.lastClipboardText = text;
                            lookupWord(true, true);

                            // Stores the text so the same clipboard content is not looked up again
                            // on the next resume.
                            DictBoxUtils.setLastClipboard(text);
                        }
                }
            } catch (Exception ex) {

            }
        }
    }


    @Override
    protected void onPause()
    {


        // adsShown is true here only when onResume found no network. The seconds since then are
        // logged as offline time.
        if (adsShown)
        {
            long secondsSinceOnResume = secondsSinceMark();


            logOfflineTime(secondsSinceOnResume);
        }
        adsShown = false;

        super.onPause();
    }


    private void unmuteAudio() {

        try {
            AudioManager amanager=(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            amanager.setStreamMute(AudioManager.STREAM_MUSIC,false);

        }
        catch (Exception e) {

        }
    }


    @Override
    protected void onResume() {

        super.onResume();

        unmuteAudio();


        adsShown = false;
        // firstRun holds whether the network was available at this resume.
        firstRun = DictBoxUtils.isNetworkAvailable();
        if (firstRun == false)
        {
            markCurrentTime();
            adsShown = true;
        }


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendIntent(intent);
            }
        }

        if (DictBoxApp.getInstance().paused) {
            clearPendingFlag();
        }


        refreshSettings();

        // After an intent lookup the clipboard is skipped so it cannot replace the intent's word.
        // The flag is reset so the next resume checks again.
        if (!openedFromIntent) {
            checkClipboard();
        }
        openedFromIntent = false;

        if (DictBoxApp.getInstance().ttsInitRequested)
        {
            initTts(true);
        }

        if (DictBoxApp.getInstance().getCurrentActivity() == null || !(DictBoxApp.getInstance().getCurrentActivity() instanceof BookmarkActivity)) {
            boolean fromBookmark = DictBoxApp.getInstance().fromBookmark;
        }

        DictBoxApp.getInstance().fromBookmark = false;


        if (DictBoxApp.getConfig().optBoolean("db-tbool-interstitial-onresume", false))
        {
            // The resume interstitial needs the remote flag, more than 5 s since the previous
            // resume and more than 60 s since it was last shown. lastTapTime2 is null on the first
            // resume, so that resume never shows it.
            if (lastTapTime2 != null && new Date().getTime() - lastTapTime2.getTime()  > 5000)
            {
                if (gestureStart == null) {
                    // The first check treats the dialog as last shown 24 hours ago (1000*60*60*24
                    // = 86,400,000 ms), so it passes the 60 s test at once.
                    gestureStart = new Date(new Date().getTime() - 1000*60*60*24);
                }
                // Math.abs keeps a backward clock change from blocking the dialog forever.
                if ( Math.abs(new Date().getTime() - gestureStart.getTime()) > 60*1000)
                {
                    showResumeAdDialog();

                    gestureStart = new Date();
                }

            }
        }
        // This is set on every resume, so the 5 s gap is always measured from the previous resume,
        // shown or not.
        lastTapTime2 = new Date();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("text", "on Restart");
        updateStarIcon();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if networkReceiver is not registered at this point.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    private  void logOfflineTime(long secondsSinceOnResume)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("value", secondsSinceOnResume);
        DictBoxApp.getFirebaseAnalytics().logEvent("New_Offline_Time", bundle);

        // Restarts the mark so the next report counts only from this point.
        markCurrentTime();
    }


    @Override
    protected void onStart() {


        super.onStart();

        // Registered in onStart and unregistered in onStop. The pairing keeps EventBus from seeing
        // a second registration.
        EventBus.getDefault().register(this);
        startAutoRefresh();




    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SoundCompleteEvent event) {



        if (event.message.equals("REMOVE_ADS"))
        {
            hideAdsIfPremium();
        }

        if (event.message.equals(AppKeys.notificationWordListChanged)) {


            // Dropping the pending refresh before posting merges a burst of list changes into one
            // star update, 1 s after the last one.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);

        }

    }





    @Override
    protected void onStop() {

        this.adsShown = false;

        // Hidden dictionaries are saved before the activity stops.
        saveHiddenDicts();
        stopAutoRefresh();
        Log.d("text", "on Stop");
        super.onStop();
        EventBus.getDefault().unregister(this);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.activity_main, menu);
        bookmarkMenuItem = optionsMenu.findItem(R.id.action_playSound);
        bookmarkMenuItem.setVisible(false);





        historyMenuItem = optionsMenu.findItem(R.id.action_wordbook);
        historyMenuItem.setVisible(true);
        googleVoiceMenuItem = optionsMenu.findItem(R.id.action_googleVoice);
        bookmarkMenuItem2 = optionsMenu.findItem(R.id.action_bookmark);



        ocrMenuItem = optionsMenu.findItem(R.id.action_ocr);

        checkSpeechRecognizer();

        // The menu is built after state restore, so the star icon is brought up to date here. The
        // flag is cleared so later menu rebuilds skip this step.
        if (restoredState) {
            // update star  button

            List<DictionaryEntry> meanings = currentMeanings;
            if (meanings != null) {

                historyMenuItem.setVisible(true);
            }
            updateStarIcon();
        }
        restoredState = false;
        return super.onCreateOptionsMenu(menu);
    }
}
