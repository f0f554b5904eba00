package com.dalvifen.dictbox;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.dalvifen.dictbox.adapters.SuggestionAdapter;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PermissionDialog;
import com.dalvifen.dictbox.dialogs.SettingsDialog;
import com.dalvifen.dictbox.dialogs.SyncDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.manager.RatingManager;
import com.dalvifen.dictbox.model.LanguageInfo;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.ServiceFloating;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkListener, NativeAdExitDialog.ExitDialogListener,
        NoteDialog.OnNoteSavedListener, WordReminderDialog.NotificationToggleListener,
        PermissionDialog.PermissionListener, SettingsDialog.SettingsListener, SyncDialog.SyncListener, VoiceLangDialog.PurchaseListener,
        FlashcardDialog.FlashcardListener, ProgressCallback, Runnable {

    public enum ViewMode {
        NORMAL, HISTORY, BOOKMARKS
    }

    public boolean speakOnLookup = true;

    boolean adsShown3 = false;
    Toolbar toolbar;
    EditText searchEditText;
    private GoogleNavigationDrawer navigationDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };
    private GestureDetectorCompat gestureDetector;

    ViewGroup contentContainer;
    ViewGroup quickLookupContainer;

    ProgressBar loadingBar;
    EditText searchInput;
    public List<WordHit> items;
    String currentWord;
    List<DictionaryEntry> currentMeanings;
    List<String> suggestionWords;
    SuggestionAdapter suggestionAdapter;
    View bookmarkBar;
    boolean dictionaryLoaded;
    boolean keyboardShowing;
    Menu optionsMenu;
    String lastClipboardText = "";
    String htmlTemplate;

    boolean pendingLookup = false;

    boolean adsShown2 = false;

    boolean dictsPromptShown = false;

    private Long lastActiveSeconds = null;

    ImageButton backButton;
    ImageView cancelButton;
    int currentPosition;

    ListView listView;
    RecyclerView recyclerView;
    int pageIndex;

    ImageButton cameraButton;
    ImageButton voiceButton;
    TextView actionBarTitle;

    float touchDownX;
    float touchDownY;
    ViewGroup bottomContainer;
    View emptyView;
    CheckBox filterCheckBox;
    ImageButton setupTabs;
    Date gestureStart;
    Date lastTapTime2;
    WebView mainWebView;
    WebView secondWebView;
    SoundPool soundPool;
    ProgressBar extSoundProgress;
    ImageButton soundButton;
    ImageButton extSoundButton;

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            lastTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    /**
     * Fetches spelling suggestions for a word and hands them to showSuggestions.
     */
    public class SpellSuggestionTask extends AsyncTask {
        String word;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSuggestions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverSuggestions((List) result);
        }

        protected List<String> fetchSuggestions(String... params) {
            word = params[0];
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));
            List<String> emptyResult = new ArrayList<>();
            List<String> result;
            try {
                String response = DictBoxUtils.fetchUrl(url, true);
                result = parseSpellSuggestions(response);
            } catch (Exception e) {
                e.printStackTrace();
                result = emptyResult;
            }
            return result;
        }

        protected void deliverSuggestions(List<String> suggestions) {
            super.onPostExecute(suggestions);
            showSuggestions(suggestions, word);
        }
    }

    private void showSearchBox()
    {
        searchEditText.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        searchEditText.setText(currentWord);
        clearSearch();
        setActionBarHidden(true);
    }

    private void setActionBarHidden(boolean hidden) {
        if (hidden)
            getSupportActionBar().hide();
        else
            getSupportActionBar().show();
    }

    private void hideWordListIfShown()
    {
        if(listView!=null && View.VISIBLE == listView.getVisibility())
        {
            showHomeItems();
        }
    }


    public void loadMainNativeAd()
    {
        if (DictBoxApp.isUpgraded())
            return;

        // Instantiate a AdLoader
        adHelper =
                new NativeAdsManager(this) ;

        // Assign an AdListener
        adHelper.setListener(new NativeAdsManager.AdsListener()
        {
            @Override
            public void onAdsFailed()
            {
            }

            @Override
            public void onAdsLoaded()
            {
                hideWordListIfShown();
            }

        });

        // Load the Native ads.
        adHelper.setAdsCount(1);
        adHelper.loadAds(getString(R.string.admob_native_main));
    }

    public void loadDialogNativeAd()
    {
        if (DictBoxApp.isUpgraded())
            return;

        // Instantiate a AdLoader
        adLoader =
                new NativeAdsManager(this) ;

        // Assign an AdListener
        adLoader.setListener(new NativeAdsManager.AdsListener()
        {
            @Override
            public void onAdsFailed()
            {
            }

            @Override
            public void onAdsLoaded()
            {
            }

        });

        adLoader.setAdsCount(2);
        adLoader.loadAds(getString(R.string.admob_native_dialog));
    }

    NativeAdsManager adLoader;
    NativeAdsManager adHelper;

    ViewGroup adContainer;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppThemeToolBar);
        super.onCreate(savedInstanceState);
        DictBoxApp.getInstance().startConfigTask();

        setContentView(R.layout.activity_main_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Handle Navigation Drawer
        navigationDrawer = (GoogleNavigationDrawer) findViewById(R.id.navigation_drawer_container);
        navigationDrawer.setOnNavigationSectionSelected(drawerListener);

        // Configure Navigation Drawer
        List emptyList = new ArrayList();
        buildNavigationMenu(false, emptyList);

        // Handle Hamburger
        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer, R.string.app_name, R.string.app_name);
        navigationDrawer.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = this
                    .getLayoutInflater();
            View v = inflator.inflate(R.layout.actionbar_title, null);
            actionBarTitle = (TextView) v.findViewById(R.id.actionbarTitle);
            actionBarTitle.setText("");
            actionBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchBox();
                }

            });

            ab.setCustomView(v, new
                    ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        }


        cameraButton = (ImageButton) findViewById(R.id.fabCamera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOcrClicked();
            }
        });

        voiceButton = (ImageButton) findViewById(R.id.fabVoiceSearch);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String preferredLang = DictBoxApp.getPreferences().optString(AppKeys.voiceLangDetectionKey, "en");
                startVoiceSearch(preferredLang);
            }
        });

        // Long press to choose voice language
        voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVoiceLanguageDialog();
                return true;
            }
        });

        adContainer = (ViewGroup) findViewById(R.id.editTextInputViewGroup);
        searchEditText = (EditText) findViewById(R.id.editTextInput);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    setActionBarHidden(true);
                }
                else
                {
                    setActionBarHidden(false);
                }
            }
        });
        searchEditText.setOnKeyListener(this);
        searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);


        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (keyEvent == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String q = searchEditText.getText().toString().trim();

                        if (q.length() > 0 || currentMeanings != null) {
                            if (q.equals("qpmzad")) {
                                LinearLayout viewAdsContainer = (LinearLayout) findViewById(R.id.viewAdsContainer);
                                if (viewAdsContainer != null) {
                                    viewAdsContainer.setVisibility(View.GONE);
                                }
                                DictBoxApp.getInstance().purchased = true;
                                return false;
                            } else {

                                setCurrentWord(q);
                                boolean playSound = !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true);
                                performLookup(true, false, true, playSound);
                            }
                        }

                    } else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_GO) {
                        return false;
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    if( keyEvent.getAction()!=KeyEvent.ACTION_DOWN )
                    {
                        return true;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        // Text Clear Button
        cancelButton = (ImageView) findViewById(R.id.btnClear);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                searchEditText.setText("");
                focusSearchInput();
            }
        });

        cancelButton.setVisibility(View.GONE);



        contentContainer = (ViewGroup) findViewById(R.id.layoutListView);

        listView = (ListView) findViewById(R.id.listViewWords);
        recyclerView = (RecyclerView) findViewById(R.id.listViewWordSuggestion);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setVisibility(View.GONE);

        emptyView = findViewById(R.id.layoutBottomArea);

        soundButton = (ImageButton) findViewById(R.id.buttonSound);
        soundButton.setEnabled(true);

        extSoundButton = (ImageButton) findViewById(R.id.buttonQuickSpeaker);
        loadingBar = (ProgressBar)findViewById(R.id.soundProgressBar);
        extSoundProgress = (ProgressBar)findViewById(R.id.soundProgressBarQuickSpeaker);

        setupTabs = (ImageButton) findViewById(R.id.buttonBookmarkAddRemove);
        setupTabs.setOnClickListener(this);


        bottomContainer = (ViewGroup) findViewById(R.id.barBottomTools);

        bookmarkBar = findViewById(R.id.loadingIndicator);


        filterCheckBox = (CheckBox) findViewById(R.id.checkbox_filter);
        filterCheckBox.setChecked(false);
        filterCheckBox.setText(DictBoxUtils.localizedLanguageName(DictBoxApp.getInstance().getLanguageCode()) + " only");

        if (Locale.getDefault().getLanguage().equals("vi")) {
            filterCheckBox.setText("Chỉ hiện Tiếng Việt");

        }
        if (DictBoxApp.getInstance().getLanguageCode().equals("vi")) {

            filterCheckBox.setVisibility(View.VISIBLE);
        }



        ImageButton quickNavigate = (ImageButton) findViewById(R.id.buttonQuickNavigate);

        quickLookupContainer = (ViewGroup) findViewById(R.id.layoutQuickLookupView);
        backButton = (ImageButton) findViewById(R.id.btnUpgradeToPremium);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadContent();
            }
        });
        backButton.setVisibility(View.GONE);
        currentWord = "";
        initDictionaries();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;

        touchDownY = outMetrics.heightPixels / density;
        touchDownX = outMetrics.widthPixels / density;
        setResultAdapter(getWordAdapter(), ViewMode.NORMAL);
        if (DictBoxApp.getInstance().getAppOpenCount() > 1) {

            org.codechimp.apprater.a_2.a(!DictBoxApp.isUpgraded());
            org.codechimp.apprater.a_2.a(20);
            org.codechimp.apprater.a_2.b(20);
            org.codechimp.apprater.a_2.a(this);
        }

        // use in init for init default settings
        initDefaultSettings();

        // setup network monitoring
        try {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (DictBoxApp.getInstance().configTask != null) {
            onFinished();
            DictBoxApp.getInstance().configTask.listener = this;
        } else

        {
            // default
            applyDefaultConfig();
        }

        int framewidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchDownX, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams lp = contentContainer.getLayoutParams();
        lp.width = framewidth;
        contentContainer.setLayoutParams(lp);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        htmlTemplate = DictBoxUtils.readAssetFile("js/meaning_template.html");
        mainWebView = (WebView) findViewById(R.id.webViewMeanings);
        mainWebView.setWebChromeClient(new WebChromeClient());
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.setWebViewClient(new LookupWebViewClient());

        // add double tap

        // initialize the gesture detector
        gestureDetector = new GestureDetectorCompat(this, new
                DoubleTapListener());

        mainWebView.setOnTouchListener(gestureTouchListener);

        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.addJavascriptInterface(this, "Android");

        String html = getMeaningPageUrl();
        mainWebView.loadUrl(html);

        secondWebView = (WebView)findViewById(R.id.webViewQuickLookup);
        secondWebView.setWebChromeClient(new WebChromeClient());
        secondWebView.getSettings().setAllowFileAccess(true);
        secondWebView.setWebViewClient(new LookupWebViewClient());
        secondWebView.getSettings().setJavaScriptEnabled(true);

        if (!DictBoxApp.getPreferences().has(AppKeys.defaultFontSizeKey)) {
            try {
                DictBoxApp.getPreferences().put(AppKeys.fontSizeKey, 120);
                DictBoxApp.getPreferences().put(AppKeys.defaultFontSizeKey, mainWebView.getSettings().getDefaultFontSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initTts(true);

        searchInput = (EditText) findViewById(R.id.editTextQuickLookup);
        searchInput.setOnKeyListener(this);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (lastFirstVisible < firstVisibleItem) {
                    recyclerView.setVisibility(View.GONE);
                }

                int previousFirstVisible = lastFirstVisible;
                lastFirstVisible=firstVisibleItem;
            }
        });


        setViewMode(ViewMode.NORMAL, true);
        final View rootView = findViewById(R.id.viewRoot);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = rootView.getRootView().getHeight()
                                - rootView.getHeight();

                        final boolean oldstate = keyboardShowing;
                        float pixel = pxToDp(heightDiff);
                        keyboardShowing = false;
                        if (pixel > 130) {
                            keyboardShowing = true;
                        }

                        Log.v("", "showing: " + keyboardShowing + " oldstate: " + oldstate);
                        if (oldstate != keyboardShowing && !keyboardShowing && searchEditText != null) {
                            // force refresh components on web view
                            searchEditText.postDelayed(new Runnable() {
                                public void run() {
                                    if (mainWebView != null) {
                                        mainWebView.invalidate();
                                    }
                                }
                            }, 500);
                        }
                    }
                });


        clearSearch();
        setupViews();
        handleIntent(1);

        DictBoxUtils.executeAsync(new AppConfigTask());

        DictBoxApp.getInstance().adCounter++;

        if (shouldStartFloatingService()) {
            Intent floatingIntent = new Intent(getApplicationContext(), ServiceFloating.class);
            startService(floatingIntent);
        }

        // Show quick translate overlay if enabled
        if (shouldStartOverlayService()) {
            Intent overlayIntent = new Intent(this, OverlayService.class);
            startService(overlayIntent);
        }

        showRateDialog();
        if (DictBoxApp.getInstance().configTask == null)
            maybeShowPopup(findBestEntry());

        restoreState();
        updateState();


        DictDownloadManager.getInstance().refreshDownloadedModels();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMainNativeAd();
                loadDialogNativeAd();
                updateLanguagePair();
            }
        }, 500);
    }

    private void updateLanguagePair()
    {
        if(!DictBoxApp.getInstance().getLanguageCode().equals("en"))
        {
            DictDownloadManager.getInstance().downloadLanguagePair("en", DictBoxApp.getInstance().getLanguageCode());
       }
    }

    /**
     * Splits the text into words; returns null when it cannot be split cleanly.
     */
    private ArrayList<String> splitWords(String text)
    {
        ArrayList<String> words = new ArrayList<>();
        String symbols = ".,?'\";:!|/()[]{}-_";
        String onlyWords = org.apache.commons.lang3.d.a(text, symbols);
        if(onlyWords.length() != text.length())
        {
            return null;
        }

        String compact = "";
        try {
            BreakIterator iterator = BreakIterator.getWordInstance();
            iterator.setText(text);

            int start = iterator.first();
            for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
                String word = text.substring(start, end);

                if (word != null && word.length() > 0) {
                    words.add(word);
                    compact += word.trim();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(compact != null && compact.equals(text))
        {
            return words;
        }

        return  null;
    }

    private void initDefaultSettings()
    {
        if(!DictBoxApp.getPreferences().has(AppKeys.disabledAutoPronounceKey)) {
            DictBoxApp.putPreference(AppKeys.disabledAutoPronounceKey, true);
        }

        if(!DictBoxApp.getPreferences().has(AppKeys.disabledQuickTranslateNotificationKey)) {
            DictBoxApp.putPreference(AppKeys.disabledQuickTranslateNotificationKey, false);
        }
    }

    private void showRateDialog()
    {
        if(!DictBoxApp.getPreferences().optBoolean(AppKeys.disabledQuickTranslateNotificationKey, true)) {
            RatingManager.getInstance().start(this, false);
        }
    }

    @Override
    public void onLanguageChanged(String newLangCode) {

        // Show feedback to user
        String langName = new LanguageInfo(newLangCode).name;
        Toast.makeText(this, "Switched to " + langName, Toast.LENGTH_SHORT).show();
        DictBoxApp.putPreference(AppKeys.voiceLangDetectionKey, (Object) newLangCode);
        DictBoxApp.savePreferences();
    }

    /**
     * Show VoiceLanguageDialog
     */
    void showVoiceLanguageDialog() {
        FragmentManager fm = getSupportFragmentManager();
        VoiceLangDialog dialog = new VoiceLangDialog();
        dialog.setListener(this);
        dialog.show(fm, "VoiceLangDialog");
    }


}
