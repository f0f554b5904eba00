package com.dalvifen.dictbox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.ListPopupDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PronunciationDialog;
import com.dalvifen.dictbox.dialogs.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialogs.QuickNavigationDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.DictOption;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictbox.ui.WordAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
		implements TextToSpeech.OnInitListener, View.OnClickListener, 
		View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener, 
		RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkListener, NativeAdExitDialog.ExitDialogListener,
		NoteDialog.OnNoteSavedListener, WordReminderDialog.NotificationToggleListener,
		PronunciationDialog.PermissionListener,
		QuickDictOrderDialog.SettingsListener, QuickNavigationDialog.SyncListener,
		VoiceLangDialog.PurchaseListener, FlashcardDialog.FlashcardListener, ProgressCallback, Runnable {

	SoundPool soundPool;

	int currentPosition;

	boolean initialized;

	Date lastTapTime;

	Date lastActionTime;

	TabLayout.f homeTab;

	Menu optionsMenu;

	ViewGroup bottomContainer;

	EditText searchInput;

	int selectedTabIndex;

	EditText searchEditText;

	ImageView logoImageView;

	TextView titleTextView;

	NativeAdsManager adLoader;

	ImageButton upgradeButton;

	CheckBox filterCheckBox;

	WebView mainWebView;

	WebView secondWebView;

	ListView listView;

	RecyclerView recyclerView;

	WordAdapter wordAdapter;

	float touchDownY;

	Date pauseTime;

	Date resumeTime;

	public List<WordHit> items;

	boolean resumed;

	String currentWord;

	List<DictionaryEntry> currentMeanings;

	View emptyView;

	ViewGroup switchPanel;

	public boolean speakOnLookup = true;

	boolean pendingLookup = false;

	boolean adShown = false;

	boolean dictionaryLoaded = false;

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			// Recorded so a pending word-link lookup can tell it was part of a double tap.
			lastTapTime = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
		String word;

		@Override
		protected List<String> doInBackground(String... text) {
			return fetchSuggestions(text);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			showSuggestions(result);
		}

		protected List<String> fetchSuggestions(String... text) {
			// The word is kept so the results can be matched to the query that produced them.
			word = text[0];
			List<String> suggestions = new ArrayList<String>();
            String source = "http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s";
            String url = String.format(source, Uri.encode(word));
          
			try {
				// On any network or parse failure the task still returns an empty list, so
				// showSuggestions always runs.
				String html = DictBoxUtils.fetchUrlWithCache(url, true);
				suggestions = MainActivity.this.parseSpellSuggestions(html);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return suggestions;
		}
		
		protected void showSuggestions(List<String> result) {
			super.onPostExecute(result);	
			
			MainActivity.this.showSuggestions(result, word);
		}
	}

	public enum ViewMode {
	    NORMAL, HISTORY, BOOKMARKS
	}

	public void searchWord(final String word, boolean restore) {
		if (word == null) {
			return;
		}
		if (word.trim().length() == 0) {
			return;
		}
		
		// Only the first character is checked, so "apple pie" counts as Latin and "éclair" does
		// not.
		boolean latinChars = false;
		char ch = word.charAt(0);
		if ((ch >='a' && ch <='z') || (ch >='A' && ch <='Z')) {
			latinChars = true;
		}
		
		// Suggestions need all three: the setting key is absent, the language filter is off, and
		// the word starts with a Latin letter.
		boolean showSuggestions = !DictBoxApp.getSettings().has(AppKeys.disabledWordSuggestionsKey);
		if (filterCheckBox.isChecked() || !latinChars) {
			showSuggestions = false;
		}
		
		if (showSuggestions) {
			// The spell service is queried only for single words. A phrase hides the suggestion
			// list instead.
			if (word.contains(" ") == false) {
				DictBoxUtils.executeAsync(new SpellCheckTask(), new String[]{word.trim()});
			}else {
				recyclerView.setVisibility(View.GONE);
			}
		}
		
		if (filterCheckBox.isChecked()) {
			recyclerView.setVisibility(View.GONE);
		}
		
		// Cached meanings are dropped so the new lookup does not reuse results from the previous
		// word.
		DictionaryManager.getInstance().clearMeaningCache();
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// With the filter checked, suggestions are limited to the app language. A null
				// code means no limit.
				final List<WordHit> list = DictionaryManager.getInstance()
				.suggest(word.trim(), filterCheckBox.isChecked() ? DictBoxApp.getInstance().getLanguageCode() : null);
				
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {

					@Override
					public void run() {
						if (searchEditText == null) {
							return;
						}
						
						String t = word.trim();
						
						String s2 = searchEditText.getText().toString().trim();
						// only show results that still match the text in the search box
						if (t.equalsIgnoreCase(s2)) {
							// A non-empty result gets a trailing "translate online" entry,
							// appended to the list returned by suggest.
							if (list.size() >0) {
								WordHit hit = new WordHit(word, null);
								hit.displayText = getString(R.string.translate_online);
								hit.isOnline = true;
								hit.url = getTranslateOnlineUrl(word);
								items = list;
								items.add(hit);
								rebuildResultList();
							}else if (items != null && (items.size() == 1 || items.size() == 2)) {
								WordHit hit = items.get(0);
								if (items.size() == 2 && hit.type == 2) {
									hit = items.get(1);
								}
								if (hit.isOnline == true && hit.type == 1) {
									showTranslatorResult();
								}
							}else {
								WordHit hit = new WordHit(word, null);
								hit.displayText = getString(R.string.translate_online);
								hit.isOnline = true;
								hit.url = getTranslateOnlineUrl(word);
								items = list;
								items.add(hit);
								
								rebuildResultList();
								
								showTranslatorResult();
							}	
						}
					}
				});
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public void onMeaningLoaded(final WebView view, String text) {
		
		applyFontSize();
		
		// showOptionContent runs on the first load after the activity starts. The second web view
		// gets it on every load.
		if (!dictionaryLoaded) {
			String script = String.format(
					"javascript:showOptionContent();");
			view.loadUrl(script);
			dictionaryLoaded = true;
		}
		if (view == secondWebView) {
			secondWebView.evaluateJavascript("showOptionContent();", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
		}
		
		// Each newly loaded meaning starts scrolled to the top.
		view.loadUrl(String.format("javascript:scrollToTopPage();"));
	}
	
	public void webview_onWLinkClicked(final WebView view, final String text) {	
		
		DictBoxApp.logSelectContent("home_buttons", "id_button_wordlink", "");
		
		Date now = new Date();
		long diff = 0;
		if (lastActionTime != null) {
			diff = now.getTime() - lastActionTime.getTime();
		}
		
		// ignore a second word link tap within a second
		boolean tapping = lastActionTime != null && Math
				.abs(diff) < 1000L;
		
		// The timestamp is updated even for an ignored tap, so steady taps keep being swallowed.
		lastActionTime = new Date();
		
		if (tapping) {
			return;
		}
		
		Handler handler = new Handler();
		// The 500 ms delay gives a double tap time to set lastTapTime. If that tap came within the
		// last second, the word lookup is dropped so only the quick navigation opens.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// a double tap opens the quick navigation instead
				if (lastTapTime != null) {
					Date date = new Date();
					long diff = date.getTime() - lastTapTime.getTime();
					Log.v("","diff: " +  diff);
					if (Math.abs(diff) < 1000L) {
						return;
					}
				}
				
				final List<String> words = new ArrayList<String>();
				try {
				    JSONArray arr = new JSONArray(Uri.decode(text));
				    Log.d("text", "webview_onWLinkClicked:" + arr.toString());
				    for (int i=0;i<arr.length();i++) {
				    	String s = arr.optString(i);
				    	if (null != s) {
				    		String w = org.apache.commons.lang3.d.a(s, ".,?'\";:!|/()[]{}-_");
				    		words.add(w);
				    	}
					}
				    
				} catch (Exception e) {
					Log.v("","exc: " +  e.toString());
				}
				
				// expects the tapped word with its left and right neighbours
				if (words.size() != 3) {
					return;
				}
				
				// The candidates, for neighbours "big" and "pie" around "apple", are "apple", "big
				// apple", "apple pie", "big apple pie", "bigapple", "applepie" and "bigapplepie".
				// The set drops duplicates but keeps this order, which is the order the popup
				// lists them.
				final LinkedHashSet<String> wordset = new LinkedHashSet<String>();
				wordset.add(words.get(1));
				wordset.add(String.format("%s %s", words.get(0), words.get(1)).trim());
				wordset.add(String.format("%s %s", words.get(1), words.get(2)).trim());
				wordset.add(String.format("%s %s %s", words.get(0), words.get(1), words.get(2)).trim());
				
				wordset.add(String.format("%s%s", words.get(0), words.get(1)).trim());
				wordset.add(String.format("%s%s", words.get(1), words.get(2)).trim());
				wordset.add(String.format("%s%s%s", words.get(0), words.get(1), words.get(2)).trim());
				
				final List<String> wordList = new ArrayList<String>();
				wordList.addAll(wordset);
				// Walking backwards means removing a candidate never shifts an index still to be
				// visited. Only candidates the dictionary can look up are kept.
				for (int i=wordList.size()-1;i>=0;i--) {
					String w = wordList.get(i);
					if (DictionaryManager.getInstance().lookup(w) == null) {
						wordList.remove(i);
					}
				}
				
				// More than one hit lets the user choose. Otherwise the middle word is looked up
				// even when no candidate matched.
				if (wordList.size() > 1) {
					FragmentManager fm = getSupportFragmentManager();
					final ListPopupDialog listPopup = new ListPopupDialog();
					listPopup.words = wordList;				
					listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(android.widget.AdapterView<?> parent, View view,
								int position, long id) {
							String idString = wordList.get(position);
							searchInput.setText(idString);
							boolean pronoun = !DictBoxApp.getSettings().optBoolean(AppKeys.disabledAutoPronounceKey, true);
							lookupFromInput(pronoun);
							
							listPopup.dismiss();
						}
					});
					try {
					listPopup.show(fm, "ListPopup");
					}catch(Exception e){
						e.printStackTrace();
					}
				}else {
					String word  = words.get(1);
					word = org.apache.commons.lang3.d.a(word, ".,?'\";:!|/");
					searchInput.setText(word);
					boolean pronoun = !DictBoxApp.getSettings().optBoolean(AppKeys.disabledAutoPronounceKey, true);
					lookupFromInput(pronoun);
				}
			}
		}, 500L);
	}

	public void doubleTapOnWebView(WebView view, String str) {
		// Nothing to navigate until a lookup has produced meanings.
		if (currentMeanings == null || currentMeanings.size() < 0) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		final QuickNavigationDialog quickdialog = new QuickNavigationDialog();
		quickdialog.setMeanings(getUnstarredMeanings());
		quickdialog.setListener(this);
		try{
			quickdialog.show(fm, "QuickNavigationDialog");	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		DictBoxApp.logEvent("quick_jump_action", 1.0);
	}

	private MoreApp findPopupApp() {
		try {
			// The first entry with popup-enabled set wins. A missing array or any parse error
			// yields null.
			JSONArray array = DictBoxApp.getConfig().optJSONArray("db-more-apps");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					MoreApp app = new MoreApp();
					app.title = jsonObject.optString("title");
					app.bundleId = jsonObject.optString("bundleid");
					app.iconUrl = jsonObject.optString("icon-url");
					app.description = jsonObject.optString("description", "");
					app.imageUrl = jsonObject.optString("imgurl", "");
					app.popupEnabled = jsonObject.optBoolean("popup-enabled", false);
					app.popupId = jsonObject.optString("popupid", "");
					app.targetUrl = jsonObject.optString("targeturl", "");
					if (app.popupEnabled) {
						return app;
					}
				}
				return null;
			}
		} catch (Exception e) {
		}
		return null;
	}

	private boolean isPackageInstalled(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			// NameNotFoundException is the only signal for "not installed".
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDictsChanged() {
		reloadDictionaries();
	}

	@Override
	public void onDictSelected(String dictId) {
		if (homeTab != null) {
			homeTab.e();
		}
		// jumpToSelectDict runs before showDictionaryMeaningWithId, both on the main web view.
		String script = String.format("javascript:jumpToSelectDict('%s');", org.apache.commons.lang3.c_2.a(dictId));
		mainWebView.loadUrl(script);
		String script2 = String.format("javascript:showDictionaryMeaningWithId('%s');", org.apache.commons.lang3.c_2.a(dictId));
		mainWebView.loadUrl(script2);
	}

	@Override
	public void openManageDictionaries() {
		startActivity(new Intent(this, DictsManagerActivity.class));
	}

	@Override
	public void onOpenOnlineClicked() {
		openOnlineActivity(mainWebView);
	}
	
	public void onMoveUpButtonClicked(WebView view, String sourceId) {	
		int oldIndex = -1;
		for (int i=0;i<currentMeanings.size();i++) {
			DictionaryEntry e = currentMeanings.get(i);
			if (e.dictionary.getId().equals(sourceId)) {
				oldIndex = i;
				break;
			}
		}
		
		// Index 0 (already first) and -1 (not found) both leave the order unchanged.
		if (oldIndex > 0) {
			// get the previous one
			DictionaryEntry e = currentMeanings.get(oldIndex-1);
			DictionaryManager.getInstance().moveAbove(sourceId, e.dictionary);
			
			// The lookup is redone to render the new order, and then the moved entry is scrolled
			// back into view.
			performLookup(false, false);
			
			String script = String.format(
					"javascript:document.getElementById('%s').scrollIntoView(true);",
					sourceId);
			
			mainWebView.loadUrl(script);
		}
	}

	public void onMeaningShown(WebView view, String sourceId) {
        getHiddenDicts().remove(sourceId);
	}
	
	public void onMeaningHidden(WebView view, String sourceId) {
		getHiddenDicts().add(sourceId);
	}
	
	public void onCheckboxFilterClicked(View v) {
		searchWord(searchEditText.getText().toString(), false);
	}
	
	public void clearButtonClicked(View v) {
		clearSearch();	
		
		DictBoxApp.logSelectContent("home_buttons", "id_button_clear", "");
	}
	
	public void onButtonHideQuickLookupViewClicked(View v) {
		setResultsVisible(false);
		hideKeyboard();
		
		DictBoxApp.logSelectContent("home_buttons", "id_button_hidequicklookupview", "");
	}
	
	public void onButtonQuickNavigateClicked(View v) {
		doubleTapOnWebView(null, "");
	}

	public void shareDictMeaning(String dictId) {
		mainWebView.evaluateJavascript(String.format("getDictMeaningAsText('%s');", dictId), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				// Nothing is shared when no word is being shown.
				if (result != null && currentWord != null && currentWord.length() > 0) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					String text = "";
					try {
						// evaluateJavascript hands back a JSON-encoded value, so the result is
						// converted before sharing. If that fails, an empty text is still sent.
						text = org.apache.commons.lang3.c_2.b(result);
						text = text.replaceAll("\n", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "Send to"));
				}
			}
		});
	}
	
	@Override
	public void onDictOptionSelected(DictOption item) {
		// Action codes match those built in webview_onDictTitleClicked. Code 5 is not built there
		// and opens the manager with SHOW_AS 2.
		switch (item.action) {
		case 1:
			{
				DictBoxApp.logSelectContent("dict_title", "id_item_move_to_first", "");
				DictionaryManager.getInstance().moveToTop(item.dictId);
				performLookup(false, false, true, false);
			}
			break;
		case 2:
			{
				DictBoxApp.logSelectContent("dict_title", "id_item_move_up", "");
				DictionaryManager.getInstance().moveUp(item.dictId, currentMeanings);
				performLookup(false, false, true, false);
			}
			break;
		case 3:
			{
				DictBoxApp.logSelectContent("dict_title", "id_item_move_down", "");
				DictionaryManager.getInstance().moveDown(item.dictId, currentMeanings);
				performLookup(false, false, true, false);
			}
			break;
			
		case 4:
			{
				openManageDictionaries();
			}
			break;
		case 5:
			{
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
			break;
		case 6:	
		{
			shareDictMeaning(item.dictId);
		}
		break;
		default:
			break;
		}
	}
	
	public void webview_onDictTitleClicked(WebView view, String dictId) {
		if (dictId == null) {
			return;
		}
		
		BaseDictionary dict = DictionaryManager.getInstance().findDict(dictId);
		if (dict == null) {
			return;
		}
		
		// Online translator results and the second web view get no ordering menu.
		if (dict instanceof OnlineTranslatorDictionary) {
			return;
		}
		
		if (view == secondWebView) {
			return;
		}
		
		DictBoxApp.logEvent("dict_title", 1.0);

		boolean canMoveToTop = DictionaryManager.getInstance().canMoveToTop(dictId, currentMeanings);
		
		List<DictOption> options = new ArrayList<DictOption>();
		// Created in every case but offered only when the dictionary can move to the top.
		DictOption item = new DictOption("Move to First", 1, dictId);
		
		if (canMoveToTop) {
			options.add(item);
		}
		if (DictionaryManager.getInstance().canMoveUp(dictId, currentMeanings)) {
			options.add(new DictOption("Move Up", 2, dictId));
		}
		if (DictionaryManager.getInstance().canMoveDown(dictId, currentMeanings)) {
			options.add(new DictOption("Move Down", 3, dictId));
		}
			
		options.add(new DictOption("Manage Dictionaries", 4, dictId));
		if (DictionaryManager.getInstance().canShare(dict)) {
			options.add(new DictOption("Share", 6, dictId));
		}
		FragmentManager fm = getSupportFragmentManager();
		final QuickDictOrderDialog quickdialog = new QuickDictOrderDialog();
		quickdialog.setStyle(0, R.style.CustomFragmentDialog);
		quickdialog.setOptions(options);
		quickdialog.setDictTitle(dict.getTitle());
		quickdialog.setListener(this);
		try {
			quickdialog.show(fm, "QuickDictOrderDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onDictSpeakerClicked(WebView view, String dictId) {
		DictBoxApp.logSelectContent("home_buttons", "id_button_dict_speaker", "");
		String word = currentWord;
		// In the second web view the word comes from the search box, since currentWord may belong
		// to the main result.
		if (view == secondWebView) {
			word = searchInput.getText().toString();
		}
		
		BaseDictionary dict = DictionaryManager.getInstance().findDict(dictId);
		if (dict != null) {
			// Without a stored pronunciation a dialog is shown instead of playing anything.
			if (DictionaryManager.getInstance().findPronunciation(word) == null) {
				FragmentManager fm = getSupportFragmentManager();
				PronunciationDialog dialog = new PronunciationDialog();
				dialog.word = word;
				dialog.setListener(this);
				dialog.show(fm, "PronunciationDialog");
				return;
			}
			
			JSONObject json = new JSONObject();
			try {
				json.put(AppKeys.dictIdSoundKey, dictId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			playSound(word, dict.language, true, false, 3, json);
		}
	}
	
	public void webview_onExSpeakerClicked(WebView view, String text) {
		String locale = null;
		try {
			JSONObject json = new JSONObject(Uri.decode(text));
			// optString gives "" rather than null for a missing "lang", so only a parse failure
			// stops here.
			locale = json.optString("lang");
			
		} catch (Exception e) {
			Log.v("","exc: " +  e.toString());
		}
		if (locale == null) {
			return;
		}
		String word = currentWord;
		if (view == secondWebView) {
			word = searchInput.getText().toString();
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(AppKeys.soundExtClickSoundKey, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		playSound(word, locale, true, false, 4, json);
		
		DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
	}
	
	public void webview_switchToTapModeDone(WebView view, String text) {
		Log.d("text", "webview_switchToTapModeDone:" + text);
	}
	
	public void webview_onTranslatorSpeakerClicked(WebView view, String str) {
		
		String exText = null;
		String locale = null;
		try {
			JSONObject json = new JSONObject(Uri.decode(str));
			locale = json.optString("lang");
			exText = json.optString("sentences");
			// Bullet characters are removed so they are not read aloud.
			exText = exText.replace("\u2022", "").trim();
		} catch (Exception e) {
			Log.v("","exc: " +  e.toString());
		}
		
		// Both values stay null only when the JSON cannot be parsed. Missing keys become empty
		// strings.
		if (locale == null || exText == null) {
			return;
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(AppKeys.soundExtClickSoundKey, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		playSound(exText, locale, true, false, 4, json);
		
		DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
	}

	public void setResultsVisible(boolean visible) {
		if (visible) {
			bottomContainer.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			// The upgrade button appears with results only for users who have not upgraded. It
			// always hides with them.
			if (!DictBoxApp.isUpgraded()) {
				upgradeButton.setVisibility(View.VISIBLE);
			}
		} else {
			bottomContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			upgradeButton.setVisibility(View.GONE);
		}
	}

	public void onSwitchButtonClicked(View v) {
		// Toggles the panel: visible becomes gone, anything else becomes visible.
		int visibility = switchPanel.getVisibility();
		switchPanel.setVisibility(View.VISIBLE);
		if (visibility == View.VISIBLE) {
			switchPanel.setVisibility(View.GONE);
		}
	}

	public void onSearchButtonClick(View v) {
		// Clearing the word before showing the search box starts it empty.
		currentWord = "";
		showSearchBox();
	}

    public void onNextButtonClicked(View v) {
    	DictBoxApp.logEvent("button_next", 1.0);
    	
    	WordList wordlist = WordListManager.getInstance().history;
        if (wordlist.getWordCount() <= 0) {
            return;
        }
        
        int index = currentPosition + 1;
        setWordIndex(index);
        // The word is read at currentPosition as left by setWordIndex, not at the raw index.
        setCurrentWord(wordlist.words.get(currentPosition).word);

        // A missing auto-pronounce setting counts as disabled, so pronunciation is off by default.
        performLookup(false, false, true, !DictBoxApp.getSettings().optBoolean(AppKeys.disabledAutoPronounceKey, true));
    }
    
    public void onPrevButtonClicked(View v) {
    	DictBoxApp.logEvent("button_previous", 1.0);
    	
    	WordList wordlist = WordListManager.getInstance().history;
        if (wordlist.getWordCount() <= 0) {
            return;
        }
        
        int index = currentPosition - 1;
        setWordIndex(index);
        setCurrentWord(wordlist.words.get(currentPosition).word);
        
        performLookup(false, false, true, !DictBoxApp.getSettings().optBoolean(AppKeys.disabledAutoPronounceKey, true));
    }
}
