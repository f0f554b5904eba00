package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.OfflineDialog;
import com.dalvifen.dictbox.dialogs.PermissionDialog;
import com.dalvifen.dictbox.dialogs.SettingsActivity;
import com.dalvifen.dictbox.dialogs.SyncFilesDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.FileEntry;
import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.dalvifen.dictbox.reminder.ReminderManager;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictbox.ui.WordAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONException;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener,
        View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener,
        View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkListener,
        NativeAdExitDialog.ExitDialogListener, NoteDialog.OnNoteSavedListener,
        WordReminderDialog.NotificationToggleListener, PermissionDialog.PermissionListener,
        SettingsActivity.SettingsListener, SyncFilesDialog.SyncListener,
        VoiceLangDialog.PurchaseListener, OfflineDialog.FlashcardListener,
        ProgressCallback, Runnable {

    private GoogleNavigationDrawer navigationDrawer;
    private ActionBarDrawerToggle drawerToggle;

    public List<WordHit> items;
    ResultAdapter resultAdapter;
    ViewGroup bottomContainer;
    ViewGroup adContainer;
    TabLayout.f defTab;
    TabLayout.f picTab;
    TabLayout.f bookmarkTab;
    ViewGroup contentContainer;
    View contentView;

    public boolean speakOnLookup = true;

    NativeAdsManager adHelper;

    EditText searchEditText;
    ImageView cancelButton;
    ImageButton cameraButton;
    ImageButton voiceButton;
    MenuItem googleVoiceMenuItem;
    boolean speechUnavailable;

    Date lastActionDate;

    WebView mainWebView;

    ListView listView;
    RecyclerView recyclerView;
    WordAdapter bookmarkAdapter;
    String currentWord;
    List<DictionaryEntry> currentMeanings;
    TextToSpeech tts;
    Toast toast;
    boolean ignoreTextChange;
    String lastQuery;
    boolean adsShown2;
    boolean pendingLookup = false;
    boolean openedFromIntent = false;
    // Request code of the TTS data check
    private int ttsCheckRequestCode = 0;
    private Long lastTimestamp = null;
    ProgressDialog progressDialog;

    /**
     * View modes are passed to applyViewMode and setResultAdapter to choose which list is shown.
     */
    public enum ViewMode
    {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The tap time is recorded before the double tap is handled.
            lastTapTime2 = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    int pageIndex;

    private void showHomeItems()
    {
        // Home items replace the result list only while the search box is empty after trimming.
        // Otherwise the current results stay.
        if (searchEditText != null) {
            String text = searchEditText.getText().toString().trim();
            if (text.length() > 0) {
                return;
            }
        }
        List<WordItem> movieList = new ArrayList<>();

        // The ad placeholder row (empty title, viewType 2) is added at the top only for
        // non-upgraded users once at least one native ad has loaded.
        if (!DictBoxApp.isUpgraded() && adHelper != null && adHelper.nativeAds.size() > 0) {
            WordHit ad = new WordHit("", null);
            ad.viewType = 2;
            movieList.add(ad);

        }



        // Each home row uses viewType 3 and a distinct actionId (1, 4, 9, 10). These ids are the
        // only non-text data telling the rows apart, so keep them distinct.
        WordHit item = new WordHit(getString(R.string.wordbook), null);
        item.iconResId = R.drawable.ic_action_bookmark_white;
        item.viewType = 3;
        item.actionId = 1;
        item.description = getString(R.string.intro_wordbook);
        movieList.add(item);

        item = new WordHit(getString(R.string.quick_search_window), null);
        item.iconResId = R.drawable.ic_action_popup_window_white;
        item.viewType = 3;
        item.actionId = 4;
        item.description = getString(R.string.intro_popup_window);
        movieList.add(item);

        item = new WordHit(getString(R.string.review_words_pics), null);
        item.iconResId = R.drawable.ic_action_slide_show_white;
        item.viewType = 3;
        item.actionId = 9;
        item.description = getString(R.string.intro_flash_card);
        movieList.add(item);

        item = new WordHit(getString(R.string.word_reminder), null);
        item.iconResId = R.drawable.ic_action_reminder_white;
        item.viewType = 3;
        item.actionId = 10;
        item.description = getString(R.string.intro_word_reminder);
        movieList.add(item);


        // toArray with a zero-length array returns a correctly typed WordItem array of the list's
        // size.
        resultAdapter = new ResultAdapter(this, (WordItem[]) movieList.toArray(new WordItem[0]));
        setResultAdapter(resultAdapter, ViewMode.NORMAL);
    }

    private void updateSearchButtons(String text) {
        // Null and empty text are treated alike as an empty search.
        if (text != null && text.length() > 0) {
            // User is typing - show X, hide camera and mic
            if (voiceButton != null && cameraButton != null) {
                voiceButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Empty search - show camera and mic, hide X
            if (voiceButton != null && cameraButton != null) {
                // The mic stays hidden when no speech recognizer was found.
                if (!speechUnavailable) {
                    voiceButton.setVisibility(View.VISIBLE);
                }
                cameraButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideAdsIfPremium() {

        // The assignment records the upgraded state in adsShown2 on every call. The hiding below
        // runs only when the user is upgraded.
        if ((adsShown2 = DictBoxApp.getInstance().isUpgraded())) {
            try {
                LinearLayout viewAdsContainer = (LinearLayout)
                        findViewById(R.id.viewAdsContainer);
                // Visibility is read before hiding, so the navigation menu is rebuilt only when
                // the ad container was actually showing.
                boolean wasVisible = viewAdsContainer != null
                        && viewAdsContainer.getVisibility() == View.VISIBLE;
                if (viewAdsContainer != null) {
                    viewAdsContainer.setVisibility(View.GONE);
                }
                DictBoxApp.getInstance().purchased = true;
                if (wasVisible) {
                    this.buildNavigationMenu(false, new ArrayList<String>());
                }
                this.removeAdEntry();

            } catch (Exception e) {

            }

        }
    }

    public void checkSpeechRecognizer() {
        // The flag is reset on every call, so a recognizer installed later is picked up on the
        // next check.
        speechUnavailable = false;
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // No activity can handle the speech intent, so voice search is hidden from both the menu
        // and the toolbar.
        if (activities.size() == 0) {
            speechUnavailable = true;
            // No speech recognition available - hide both menu and toolbar button
            if (googleVoiceMenuItem != null) {
                googleVoiceMenuItem.setVisible(false);
            }
            if (voiceButton != null) {
                voiceButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("Text","home click");
                if(navigationDrawer != null)
                {
                    if(navigationDrawer.e())
                    {
                        navigationDrawer.g();
                    }else{
                        navigationDrawer.f();

                    }

                }
                return true;

            case R.id.action_bookmark:
                // Handle bookmark action
                showBookmarkDialog();
                return true;
            case R.id.action_playSound:
                DictBoxApp.onActionPerformed();
                onSpeakerButtonClicked(null);
                return true;
            case R.id.action_next:
                onNextButtonClicked(null);
                return true;
            case R.id.action_prev:
                onPrevButtonClicked(null);
                return true;
            case R.id.action_wordbook:
                Intent intent = new Intent(this, BookmarkActivity.class);
                startActivityForResult(intent, 2);
                DictBoxApp.logSelectContent("home_buttons", "id_button_wordbook", "");
                return true;
            case R.id.action_AutoPronounce:
                toggleFavorite();

                return true;
            case R.id.action_googleVoice:
                // Voice recognition language comes from preferences and falls back to "en".
                startVoiceSearch(DictBoxApp.getPreferences().optString(AppKeys.voiceLangDetectionKey, "en"));
                return true;

            case R.id.action_preference:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;
            case R.id.action_history:
                applyViewMode(ViewMode.HISTORY, true, true, true);
                return true;

            case R.id.action_dicts_manager:
                startActivityForResult(new Intent(this, DictsManagerActivity.class), 1);
                return true;
            case R.id.action_quicksearch:
                DictBoxApp.onActionPerformed();
                // The floating service is started only from onSyncStart, that is, after the
                // full-screen ad flow lets the action proceed.
                DictBoxApp.getInstance().tryShowFullAd(false, false, new SyncCallback() {
                    @Override
                    public void onSyncStart() {

                        Intent myIntent = new Intent(MainActivity.this, ServiceFloating.class);
                        MainActivity.this.startService(myIntent);
                    }

                    @Override
                    public void onSyncFinish() {

                    }

                    @Override
                    public void onSyncError() {

                    }
                }, this);

                return true;

            case R.id.action_adfreeVersion:
                openWebsite();
                return true;
            case R.id.action_shareDictBox:
                shareApp();
                return true;

            case R.id.action_manageonlineDict:
                startActivity(new Intent(this, ReOrderActivity.class));
                return true;

            case R.id.action_search:
                // Show search UI
                currentWord = "";
                showSearchBox();
                DictBoxApp.logSelectContent("home_buttons", "id_button_search", "");
                return true;
            case R.id.action_ocr:
                onOcrClicked();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startVoiceSearch(final String language) {
        DictBoxApp.onActionPerformed();
        DictBoxApp.getInstance().tryShowFullAd(false, false, new SyncCallback() {
            @Override
            public void onSyncStart() {
                // Voice search is launched only with a network connection. The event is logged
                // even when launching the recognizer fails.
                if (DictBoxUtils.isNetworkAvailable()) {
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                        // startActivityForResult throws when no activity handles the intent. That
                        // case is caught and reported with a toast.
                        startActivityForResult(intent, 4);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Sorry! Your device does not support" + " speech recognition.", Toast.LENGTH_SHORT).show();
                    }

                    DictBoxApp.logEvent("speech_recognizer", 1d);
                } else {
                    Toast.makeText(MainActivity.this, "Voice recognition requires internet connection.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSyncFinish() {

            }

            @Override
            public void onSyncError() {

            }
        }, this);
    }

    /**
     * Start OCR camera capture activity.
     */
    private void startOcrCapture() {
        Intent intent = new Intent(this, OcrCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        // The result for 9003 is read in onActivityResult under wordSelectedKey.
        startActivityForResult(intent, 9003);
    }

    private void onOcrClicked() {
        DictBoxApp.logEvent("camera_lookup", 1d);
        DictBoxApp.onActionPerformed();
        // Non-upgraded users are sent to the premium screen with request code 9005. OCR starts
        // only if that screen returns RESULT_OK.
        if (DictBoxApp.isUpgraded()) {
            startOcrCapture();
        } else {
            Intent intent = new Intent(this, UpgradedToPremiumActivity.class);
            startActivityForResult(intent, 9005);
            overridePendingTransition(R.anim.slide_up, R.anim.stay);
        }
    }

    private void showBookmarkDialog() {
        DictBoxApp.logSelectContent("home_buttons", "id_button_button_star", "");
        FragmentManager fm = getSupportFragmentManager();
        BookmarkDialog dialog = new BookmarkDialog();
        dialog.setTitle2(currentWord);
        dialog.setListener(this);
        dialog.show(fm, "BookmarkDialog");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonBookmarkAddRemove) {
            showBookmarkDialog();
        }
    }

    @Override
    public void onBookmarkSelected(FileEntry fileEntry) {
        // Open the selected word list as flash cards
        Intent intent = new Intent(this, FlashCardWordListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SCROLLTOPOSITION", -1);
        bundle.putString("wordlist", fileEntry.fileName);
        bundle.putInt("wordlist_type", fileEntry.type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBookmarkCopied(FileEntry fileEntry) {

        // fileEntry.type picks the action: 1 toggles the starred list, 2 toggles a named word
        // list, 3 opens list ordering, 8 toggles the remembered list, 6 opens the note editor, and
        // 7 selects the reminder list.
        switch (fileEntry.type) {
            case 1:
                // starred words
                if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
                    WordListManager.getInstance().bookmarks.removeWordQuietly(currentWord);
                    WordListManager.getInstance().bookmarks.save(true);
                    updateStarIcon();
                    DictBoxApp.logEvent("remove_a_starred_word", 1.00d);

                } else {

                    // When starring, the meaning already stored in history is copied along if it
                    // is non-empty. Otherwise the bare word is added.
                    WordEntry entry = WordListManager.getInstance().history.findWord(currentWord);
                    if(entry != null && entry.getMeaning().length() > 0) {
                        WordListManager.getInstance().bookmarks.updateWord(currentWord, entry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().bookmarks.save(true);
                    }
                    else
                    {
                        WordListManager.getInstance().bookmarks.addWordQuietly(currentWord);
                        WordListManager.getInstance().bookmarks.save(true);
                    }


                    updateStarIcon();

                    DictBoxApp.logEvent("star_a_word", 1.00d);
                    // A size of exactly 2 right after adding means this was the second starred
                    // word, so the event fires once per crossing.
                    if (WordListManager.getInstance().bookmarks.words.size() == 2) {
                        DictBoxApp.logEvent("star_the_second_word", 1.00d);
                    }
                }


                break;

            case 2:
                WordList wordList = WordListManager.getInstance().getOrCreateList(fileEntry.fileName);
                if (wordList.containsWord(currentWord)) {
                    wordList.removeWordQuietly(currentWord);
                    wordList.save(true);
                    Toast.makeText(this, "Removed From " + fileEntry.title, Toast.LENGTH_SHORT).show();
                } else {
                    wordList.addWordQuietly(currentWord);
                    wordList.save(true);
                    Toast.makeText(this, "Added To " + fileEntry.title, Toast.LENGTH_SHORT).show();
                }
                // The list is saved itself and then registered again with the manager under its
                // file name.
                WordListManager.getInstance().saveList(fileEntry.fileName, wordList);

                break;

            case 3:
                Intent intent = new Intent(this, WordListOrderActivity.class);
                startActivity(intent);
                break;

            case 8:
                //check remember
                if (WordListManager.getInstance().remembered.containsWord(currentWord)) {
                    WordListManager.getInstance().remembered.removeWordQuietly(currentWord);
                    WordListManager.getInstance().remembered.save(true);

                } else {

                    WordEntry entry = WordListManager.getInstance().history.findWord(currentWord);
                    if(entry != null && entry.getMeaning().length() > 0) {
                        WordListManager.getInstance().remembered.updateWord(currentWord, entry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().remembered.save(true);
                    }
                    else
                    {
                        WordListManager.getInstance().remembered.addWordQuietly(currentWord);
                        WordListManager.getInstance().remembered.save(true);
                    }


                }
                break;
            case 6:
                FragmentManager fm = getSupportFragmentManager();
                NoteDialog dialog2 = new NoteDialog();
                dialog2.setListener(this);
                dialog2.setWord(this.currentWord);
                dialog2.setContext(this);
                dialog2.setFocusOnShow(true);

                dialog2.show(fm, "NotesDialog");
                break;

            case 7:
                // The chosen list name is stored before reminders are enabled. Reminders are
                // enabled even if saving the preference throws.
                try {
                    final String listName = fileEntry.fileName;
                    DictBoxApp.getPreferences().put(AppKeys.wordListNotificationKey, listName);
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ReminderManager.getInstance().setReminderEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotificationToggled(boolean success) {
        // A failed toggle turns reminders back off. Only success goes on to enable notifications.
        if (success == false) {
            ReminderManager.getInstance().setReminderEnabled(false);
        } else {
            enableNotifications();
        }
    }

    @Override
    public void onNoteSaved(String word, String note) {
        // Reload all webviews to show updated personal notes
        performLookup(false, false, true, false);
    }

    public void showSuggestions(List<String> list, String word) {

        String query =  searchEditText.getText().toString().trim();
        String word2 =  word.trim();

        // Suggestions arrive asynchronously, so a result is dropped unless its word still equals
        // the trimmed search text, ignoring case; results for text the user has since changed
        // never replace the list.
        if (!word2.equalsIgnoreCase(query)) {
            return;
        }

        // lastQuery is set when a suggestion is picked. The next result for that same query is
        // swallowed once and the marker cleared, so picking a suggestion does not pop the list
        // open again.
        if (lastQuery != null && lastQuery.equalsIgnoreCase(word2)) {
            lastQuery = null;
            return;
        }
        // Empty or single-entry lists are not shown. This also covers a failed fetch, which yields
        // an empty list.
        if (list.size() <= 1) {
            return;
        }
        // The list is shown only if at least one entry is longer than one character. For example,
        // ["a", "b"] is dropped and ["a", "an"] is shown.
        boolean big_enough = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).length() != 1) {
                big_enough = true;
            }
        }
        if (big_enough == false) {
            return;
        }

        bookmarkAdapter = new WordAdapter(this, list);
        recyclerView.setAdapter(bookmarkAdapter);

        bookmarkAdapter.setOnItemClickListener(new WordAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ignoreTextChange = true;
                String item = bookmarkAdapter.getWordAt(position);

                currentWord = item;
                // The preference defaults to true, so the word is pronounced only when
                // auto-pronounce has been explicitly stored as false.
                boolean should_update = !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true);
                performLookup(true, false, true, should_update);

                recyclerView.setVisibility(View.GONE);

                if (searchEditText != null) {
                    lastQuery = searchEditText.getText().toString().trim();
                }
            }
        });

        // Suggestions are disabled by the mere presence of this preference key, whatever value it
        // holds.
        if (!DictBoxApp.getPreferences().has(AppKeys.disabledWordSuggestionsKey)) {
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * This is a raw AsyncTask: params[0] is the word, and the result is a List<String>.
     */
    public class SpellCheckTask extends AsyncTask
    {
        String word;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSuggestions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object list) {
            showSuggestions((List<String>)list);
        }

        protected List<String> fetchSuggestions(String... params) {
            // The word is kept so the result can be matched against the search box text when it
            // arrives.
            word = params[0];
            String url;
            String arg0;

            arg0 = word;
            String suggestSpellingSiteJsonUrl = "http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s";
            // The word is URL-encoded before being placed into the %s slot of the spelling service
            // URL.
            url = String.format(suggestSpellingSiteJsonUrl, Uri.encode(arg0));

            List<String> items = new ArrayList<>();
            try {
                String content = DictBoxUtils.fetchUrlWithCache(url, true);

                items = parseSpellSuggestions(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        protected void showSuggestions(List<String> list) {
            super.onPostExecute(list);
            MainActivity.this.showSuggestions(list, word);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Failures in the base class handling are swallowed so the request-code dispatch below
        // still runs.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }

        // The TTS data check is tested first, so a result with this request code never reaches the
        // branches below.
        if (requestCode == ttsCheckRequestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The engine is created only after the voice-data check passes. If construction
                // throws, tts stays null rather than half-initialised.
                try {
                    // Prefer the Google TTS engine if installed
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
                        tts = new TextToSpeech(this, this, "com.google.android.tts");
                    } else {
                        tts = new TextToSpeech(this, this);
                    }
                } catch (Exception ex) {
                    tts = null;
                }
            }
        }
        else if (data != null) {

            // Request code 2 is the one used when opening BookmarkActivity. The returned word is
            // looked up as if it came from an intent.
            if (requestCode == 2 && data.getExtras().containsKey(AppKeys.wordSelectedKey)) {
                setCurrentWord(data.getExtras().getString(AppKeys.wordSelectedKey));
                openedFromIntent = true;
                performLookup(false, false, true, !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));
            }

            // OCR returned a word
            if (requestCode == 9003 && data.getExtras().containsKey(AppKeys.wordSelectedKey)) {
                setCurrentWord(data.getExtras().getString(AppKeys.wordSelectedKey));
                openedFromIntent = true;
                performLookup(true, false, true, !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));
            }

            if (requestCode == 9004 && resultCode == android.app.Activity.RESULT_OK) {
                DictBoxApp.getInstance().showFullAdIfAllowed(true);
            }

            // User purchased premium - launch OCR after ad
            if (requestCode == 9005 && resultCode == android.app.Activity.RESULT_OK) {
                DictBoxApp.getInstance().showFullAdWithCallback(true, new SyncCallback() {
                    @Override
                    public void onSyncStart() {
                        startOcrCapture();
                    }
                    @Override
                    public void onSyncFinish() { }
                    @Override
                    public void onSyncError() { }
                });
            }

            // Request code 1 matches the dictionaries manager. Bookmarks are reloaded only when it
            // asks for it with RELOADBOOKMARK.
            if (requestCode == 1 && resultCode == RESULT_OK) {

                if(data != null && data.getExtras() != null &&  data.getBooleanExtra("RELOADBOOKMARK", false)) {
                    applyViewMode(ViewMode.BOOKMARKS, true, true, true);
                }
            }

            // voice recognition
            if (requestCode == 4 && resultCode == RESULT_OK) {
                // Fill the text box with the recognized text
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // The recognizer returns its matches best first, so only the first one is used.
                if (searchEditText != null && matches != null && matches.size() > 0) {
                    String word = (String) matches.get(0);
                    searchEditText.setText(word);
                    setCurrentWord(word);
                    openedFromIntent = true;
                    performLookup(true, false, true, !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));
                }
            }

            if (requestCode == 5) {
                if (data.getExtras().containsKey(AppKeys.imageUrlPathKey)) {
                    String path = data.getExtras().getString(AppKeys.imageUrlPathKey);
                    String word = data.getExtras().getString("word");
                    String script = String.format("javascript:updatePicDictWithURL('file:///%s');", org.apache.commons.lang3.c_2.a(path));

                    List<WebView> mainWebsViews = findWebViewsFor(word);
                    for(WebView webView : mainWebsViews) {
                        webView.clearCache(true);
                        webView.loadUrl(script);
                    }
                }

            }
        }
    }

    public void clearSearch() {
        applyViewMode(ViewMode.NORMAL, true, true, false);
        // Close drawer if open
        if (navigationDrawer != null) {
            navigationDrawer.g();
        }
        // Show keyboard and move the cursor to the end of the text
        searchEditText.requestFocus();
        // The keyboard is requested 100 ms later because a request made in the same pass as
        // requestFocus can be ignored.
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, 0);
            }
        }, 100);
        // The cursor goes to the end so typing continues the existing text.
        searchEditText.setSelection(searchEditText.getText().length());
    }

    private void focusSearchInput() {
        searchEditText.requestFocus();
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, 0);
            }
        }, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onFinished() {
        // A new progress dialog is shown on each call, without checking for one already showing.
        progressDialog = ProgressDialog.show(this, getString(R.string.text_extracting),
                getString(R.string.text_extract_first_time));
    }

    @Override
    public void onProgress(int progress) {
        // A dialog is created only if none exists or the previous one was dismissed. After that,
        // each call just updates it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, getString(R.string.text_extracting),
                    getString(R.string.text_extract_first_time));
        }
        // The title carries the percentage. For example, progress 42 gives the extracting text
        // followed by " 42%".
        progressDialog.setTitle(getString(R.string.text_extracting) + " " + progress + "%");
        progressDialog.setMessage(getString(R.string.text_extract_first_time));
    }
}
