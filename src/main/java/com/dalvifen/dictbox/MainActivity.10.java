package com.dalvifen.dictbox;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PermissionDialog;
import com.dalvifen.dictbox.dialogs.PurchaseDialog;
import com.dalvifen.dictbox.dialogs.SettingsDialog;
import com.dalvifen.dictbox.dialogs.SyncDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictbox.ui.WordAdapter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity
        implements TextToSpeech.OnInitListener,
        View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        BookmarkDialog.BookmarkListener,
        NativeAdExitDialog.ExitDialogListener,
        NoteDialog.OnNoteSavedListener,
        WordReminderDialog.NotificationToggleListener,
        PermissionDialog.PermissionListener,
        SettingsDialog.SettingsListener,
        SyncDialog.SyncListener,
        PurchaseDialog.PurchaseListener,
        FlashcardDialog.FlashcardListener,
        ProgressCallback,
        Runnable {

    public enum ViewMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    ListView listView;
    WebView mainWebView;
    WebView secondWebView;
    public List<WordHit> items;
    ViewGroup resultContainer;

    EditText searchInput;
    TextToSpeech tts;
    Date lastTapTime;
    Date lastTapTime2;
    public boolean speakOnLookup = true;

    TabLayout.f allTab;
    NativeAdsManager adLoader;
    NativeAdsManager adHelper;

    Date gestureStart;
    float touchDownX;
    float touchDownY;
    ViewGroup bottomContainer;
    RecyclerView recyclerView;
    WordAdapter bookmarkAdapter;
    View emptyView;
    SoundPool soundPool;

    boolean adsShown2 = false;
    boolean adsShown3;
    String lastClipboardText = "";

    boolean bookmarkMode;
    List<DictionaryEntry> currentMeanings;
    String currentWord;

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent ev) {
            lastTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    public class ResultAdapter extends BaseAdapter implements WordListCallback {

        WordItem[] items = null;
        Context context;
        LayoutInflater inflater;

        public ResultAdapter(Context _context, WordItem[] _items) {
            items = _items;
            this.context = _context;
            inflater = LayoutInflater.from(_context);
        }


        @Override
        public int getCount() {
            if (items != null) {
                return items.length;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {

            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return items[position].getViewType();
        }


        public View getView(final int position, View view, ViewGroup paramViewGroup) {
            View rowView = view;
            int type = getItemViewType(position);
            switch (type) {
                case 1: {
                    WordViewHolder holder;
                    if (rowView == null) {
                        holder = new WordViewHolder();
                        rowView = inflater.inflate(R.layout.listview_item_word, paramViewGroup, false);
                        holder.titleView = (TextView) rowView.findViewById(R.id.textView);
                        holder.subtitleView = (TextView) rowView.findViewById(R.id.textViewSub);

                        holder.bookmarkButton = (ImageButton) rowView.findViewById(R.id.listBookMark);
                        holder.deleteButton = (ImageButton) rowView.findViewById(R.id.buttonDelete);
                        holder.speakerFrame = (FrameLayout) rowView.findViewById(R.id.frameSpeaker);
                        rowView.setTag(holder);
                    } else {

                        if (rowView.getTag() instanceof WordViewHolder) {
                            holder = (WordViewHolder) rowView.getTag();
                        } else {
                            // recycled view belongs to another row type, inflate a new one
                            holder = new WordViewHolder();
                            rowView = inflater.inflate(R.layout.listview_item_word, paramViewGroup, false);
                            holder.titleView = (TextView) rowView.findViewById(R.id.textView);
                            holder.subtitleView = (TextView) rowView.findViewById(R.id.textViewSub);

                            holder.bookmarkButton = (ImageButton) rowView.findViewById(R.id.listBookMark);
                            holder.deleteButton = (ImageButton) rowView.findViewById(R.id.buttonDelete);
                            holder.speakerFrame = (FrameLayout) rowView.findViewById(R.id.frameSpeaker);
                            rowView.setTag(holder);
                        }
                    }
                    final WordItem item = items[position];
                    final String wordText = item.getWord();
                    holder.titleView.setTypeface(null, Typeface.BOLD);
                    holder.titleView.setTextColor(getResources().getColor(R.color.primary_text_color));
                    holder.titleView.setText(wordText);
                    holder.titleView.setTag(wordText);
                    holder.subtitleView.setVisibility(View.GONE);

                    if (Build.VERSION.SDK_INT >= 11) {
                        if (!speakOnLookup || item.isTranslateOnline()) {
                            holder.subtitleView.setVisibility(View.GONE);
                            holder.subtitleView.setText(item.getDescription());
                        } else if (item.getMeaning() != null && item.getMeaning().length() > 0) {
                            holder.subtitleView.setVisibility(View.VISIBLE);
                            holder.subtitleView.setText(item.getMeaning());
                        } else {
                            if (DictionaryManager.getInstance().hasCachedMeaning(wordText)) {
                                holder.subtitleView.setVisibility(View.VISIBLE);
                                holder.subtitleView.setText(DictionaryManager.getInstance().getCachedMeaning(wordText));
                            } else {
                                holder.subtitleView.setVisibility(View.VISIBLE);
                                holder.subtitleView.setText("");
                                // look the meaning up later, only if the row is still on screen
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition())
                                            DictionaryManager.getInstance().lookupAsync(wordText, ResultAdapter.this);
                                    }
                                }, 300);
                            }
                        }
                    }
                    holder.bookmarkButton.setTag(position);
                    holder.bookmarkButton.setVisibility(View.VISIBLE);
                    holder.bookmarkButton.setFocusable(false);

                    if (WordListManager.getInstance().bookmarks.containsWord(item.getWord())) {
                        holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                    } else {
                        holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_0);
                    }
                    holder.bookmarkButton.setOnClickListener(bookmarkClickListener);
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.speakerFrame.setVisibility(View.GONE);
                    holder.deleteButton.setFocusable(false);
                    if (item.isTranslateOnline()) {
                        holder.titleView.setText(getString(R.string.translate_online));
                        holder.subtitleView.setText(item.getDescription());
                        if (!item.getDescription().equals(getString(R.string.translate_online)))
                            holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.titleView.setTextColor(getResources().getColor(R.color.material_blue_500));
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                        holder.bookmarkButton.setVisibility(View.GONE);
                    }
                }
                break;
                case 3: {
                    FeatureHolder holder;
                    if (rowView == null) {
                        holder = new FeatureHolder();
                        rowView = inflater.inflate(R.layout.listview_item_feature, paramViewGroup, false);
                        holder.icon = (ImageView) rowView.findViewById(R.id.imgFeatureIcon);
                        holder.title = (TextView) rowView.findViewById(R.id.tvFeature);
                        holder.description = (TextView) rowView.findViewById(R.id.tvFeatureDes);
                        rowView.setTag(holder);
                    } else {
                        if (rowView.getTag() instanceof FeatureHolder) {
                            holder = (FeatureHolder) rowView.getTag();
                        } else {
                            holder = new FeatureHolder();
                            rowView = inflater.inflate(R.layout.listview_item_feature, paramViewGroup, false);
                            holder.icon = (ImageView) rowView.findViewById(R.id.imgFeatureIcon);
                            holder.title = (TextView) rowView.findViewById(R.id.tvFeature);
                            holder.description = (TextView) rowView.findViewById(R.id.tvFeatureDes);
                            rowView.setTag(holder);
                        }
                    }
                    WordItem item = items[position];
                    holder.title.setText(item.getWord());
                    holder.icon.setImageResource(item.getIconRes());
                    holder.description.setText(item.getDescription());
                }
                break;
                case 2: {

                    TemplateHolder holder;
                    if (rowView == null) {
                        holder = new TemplateHolder();
                        rowView = inflater.inflate(R.layout.listview_item_native_ads_template, paramViewGroup, false);
                        holder.bindView(rowView);
                        rowView.setTag(holder);
                    } else {
                        if (rowView.getTag() instanceof TemplateHolder) {
                            holder = (TemplateHolder) rowView.getTag();

                        } else {
                            holder = new TemplateHolder();
                            rowView = inflater.inflate(R.layout.listview_item_native_ads_template, paramViewGroup, false);
                            holder.bindView(rowView);
                            rowView.setTag(holder);
                        }
                    }

                    if (adHelper != null && adHelper.loadedAds.size() > 0) {
                        ColorDrawable col = new ColorDrawable(0x00FFFFFF);
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().a(col).build();
                        TemplateView template = holder.adView;
                        template.setStyles(styles);
                        template.setNativeAd(adHelper.loadedAds.get(0).nativeAd);
                    }
                }
                break;
            }
            return rowView;
        }

        private class WordViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageButton bookmarkButton;
            ImageButton deleteButton;
            FrameLayout speakerFrame;
        }


        private class TemplateHolder {
            TemplateView adView;

            public void bindView(View v) {
                adView = (TemplateView) v.findViewById(R.id.item_template);
            }
        }


        private class FeatureHolder {
            TextView title;
            TextView description;
            ImageView icon;
        }

        @Override
        public void onWordSelected(String word) {
            int firstPos = listView.getFirstVisiblePosition();
            for (int p = firstPos; p <= listView.getLastVisiblePosition(); p++) {
                if (p >= 0 && p < items.length) {
                    if (items[p].getWord().equals(word)) {
                        View view = listView.getChildAt(p - firstPos);
                        listView.getAdapter().getView(p, view, listView);
                        break;
                    }
                }
            }
        }
    }

    public class SpellCheckTask extends AsyncTask<String, Integer, List<String>> {
        String word;

        @Override
        protected List<String> doInBackground(String... urls) {
            return fetchSuggestions(urls);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            showSuggestions(result);
        }

        protected List<String> fetchSuggestions(String... urls) {
            this.word = urls[0];
            String urlSpellCheckerFormat = "http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s";
            String url = String.format(urlSpellCheckerFormat, Uri.encode(word));
            List<String> sugs = new ArrayList<String>();
            try {
                String strReturn = DictBoxUtils.fetchUrlWithCache(url, true);
                sugs = parseSpellSuggestions(strReturn);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return sugs;
        }

        protected void showSuggestions(List<String> result) {
            super.onPostExecute(result);
            MainActivity.this.showSuggestions(result, word);
        }
    }

    public class AppConfigTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... Void) {
            return fetchAppConfig(Void);
        }

        protected void onPostExecute(String result) {
            applyAppConfig(result);
        }

        protected String fetchAppConfig(Void... Void) {
            int scrWidth = (int) touchDownX;
            int scrHeight = (int) touchDownY;
            String urlConfig = String.format("/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=%d&sheight=%d", scrWidth, scrHeight);
            urlConfig = DictBoxUtils.buildUrl(urlConfig);
            Log.e("dbx", "appurl: " + urlConfig);
            String data = urlConfig;
            try {
                data = DictBoxUtils.fetchUrlQuietly(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }


        protected void applyAppConfig(String result) {
            super.onPostExecute(result);
            try {
                JSONObject json = new JSONObject(result);
                DictBoxApp.getPreferences().put(AppKeys.appConfigKey, json);
                DictBoxApp.getPreferences().put(AppKeys.admobBannerId, json.getString(AppKeys.admobBannerId));
                if (loadHistoryJson().length() <= 0) {
                    try {
                        JSONArray dataDict = DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey).optJSONArray("online-dicts");
                        if (dataDict != null)
                            DictBoxApp.getPreferences().put(AppKeys.onlineDictDataDirKey, dataDict);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                clearPendingFlag();
                JSONArray jsonMoreApps = json.optJSONArray("db-more-apps");
                if (jsonMoreApps != null) {
                    List<DictEntry> moreApps = new ArrayList<DictEntry>();
                    for (int i = 0; i < jsonMoreApps.length(); i++) {
                        JSONObject obj = jsonMoreApps.getJSONObject(i);
                        DictEntry t = new DictEntry();
                        t.title = obj.optString("title", "");
                        t.bundleId = obj.optString("bundleid", "");

                        t.iconUrl = obj.optString("icon-url", "");
                        t.targetUrl = obj.optString("targeturl", "");

                        moreApps.add(t);
                    }
                    if (moreApps.size() > 0) {
                        List<org.arasthel.googlenavdrawermenu.a.c> items2 = new ArrayList<org.arasthel.googlenavdrawermenu.a.c>();
                        for (int i = 0; i < moreApps.size(); i++) {

                            DictEntry t = moreApps.get(i);
                            // check if app installed, ignore
                            if (!isPackageInstalled(t.bundleId)) {
                                org.arasthel.googlenavdrawermenu.a.c item = new org.arasthel.googlenavdrawermenu.a.c(8, 2,
                                        t.title, t.iconUrl, R.drawable.ic_action_android_app, t.bundleId, t.targetUrl);
                                items2.add(item);
                            }
                        }

                        buildNavigationMenu(true, items2);
                    }
                }

                if (DictBoxApp.getInstance().getLanguageCode().equals("en")) {
                    showDictsManagerOnce();
                }
                final DictEntry morenApp = parseMoreApp();
                if (morenApp != null) {
                    downloadPopupImage(morenApp);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public class LookupWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("bword://") >= 0) {
                String encodedString = url.replace("bword://", "");
                String word = Uri.decode(encodedString);

                String[] specialChars = {".", ",", "?", "'", "\"", ";", ":", "!", "|", "/"};
                for (String ch : specialChars) {
                    word = word.replace(ch, "");
                }
                searchInput.setText(word);
                lookupFromInput(!DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true));
                return true;
            } else if (url.contains("dbevent://")) {
                Log.d("text", "dbEVENTLOG :" + url);
                String urlRaw = url.replace("dbevent://", "");
                String[] params = urlRaw.split("&");
                String funcName = params[0];
                String param = null;
                if (params.length > 1) {
                    param = params[1];
                }
                // dbevent://method&param calls the public method of that name on this activity
                try {
                    Method method = MainActivity.class.getMethod(funcName, new Class[]{WebView.class, String.class});

                    try {
                        method.invoke(MainActivity.this, view, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("http://") || url.contains("https://")) {
                openUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);

        }

        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (view == mainWebView) {
                if (url.equals(getMeaningPageUrl())) {
                    bookmarkMode = true;
                    showMeanings(currentMeanings, view, currentWord, true);
                } else {
                    bookmarkMode = false;
                }

                applyFontSize();
            } else if (view == secondWebView) {
                if (searchInput.getText() != null) {
                    String query = searchInput.getText().toString();
                    List<DictionaryEntry> meanings = DictionaryManager.getInstance().searchAll(query);
                    showMeanings(meanings, secondWebView, query, false);
                }
                applyFontSize();
                findViewById(R.id.layoutMiddleBar).invalidate();
            } else {
                Log.v("", "cells:" + url);
            }
        }
    }

}
