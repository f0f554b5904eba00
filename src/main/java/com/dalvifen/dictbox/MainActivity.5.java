package com.dalvifen.dictbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.LiveTranslationActivity;
import com.dalvifen.dictbox.camera.CameraTracker;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialog.ExitDialog;
import com.dalvifen.dictbox.dialog.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialog.NotificationDialog;
import com.dalvifen.dictbox.dialog.PermissionDialog;
import com.dalvifen.dictbox.dialog.PurchaseDialog;
import com.dalvifen.dictbox.dialog.SettingsDialog;
import com.dalvifen.dictbox.dialog.SyncDialog;
import com.dalvifen.dictbox.ui.WordAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener, View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkListener,
		ExitDialog.ExitDialogListener,
		NoteDialog.OnNoteSavedListener,
		NotificationDialog.NotificationToggleListener,
		PermissionDialog.PermissionListener,
		SettingsDialog.SettingsListener,
		SyncDialog.SyncListener,
		PurchaseDialog.PurchaseListener,
		FlashcardDialog.FlashcardListener, ProgressCallback, Runnable {
	EditText searchEditText;
	TextView actionBarTitle;
	ListView listView;
	WordAdapter bookmarkAdapter;
	ImageButton extraButton;
	public boolean speakOnLookup = true;
	boolean adsShown3 = false;
	boolean dictsPromptShown = false;
	boolean openedFromIntent = false;
	Handler handler = new Handler();
	List<StarDict> starDicts = new ArrayList<>();
	ViewGroup contentContainer;
	public List<WordHit> items;
	RecyclerView recyclerView;
	boolean adsShown2;
	boolean ignoreTextChange;
	ResultAdapter resultAdapter;
	TextToSpeech tts;
	ViewGroup bottomContainer;
	WebView mainWebView;
	int pageIndex;
	SoundPool soundPool;
	String currentWord;
	MenuItem bookmarkMenuItem;
	TabLayout tabLayout;
	TabLayout.f allTab, defTab, bookmarkTab, picTab, relatedTab;
	float touchDownX;
	float touchDownY;
	Date lastTapTime;
	int currentPosition;
	View emptyView;

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The time of the double tap is recorded before it is forwarded to the web view
			// handler.
			lastTapTime2 = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	public enum ViewMode {
		NORMAL,
		HISTORY,
		BOOKMARKS
	}

	public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {

		String word;

		@Override
		protected List<String> doInBackground(String... params) {
			// The word is kept on the task so onPostExecute can pass it along with the
			// suggestions.
			word = params[0];
			String link = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));
			List<String> lestSug = new ArrayList<String>();
			try {
				String rawResponse = DictBoxUtils.fetchUrlWithCache(link, true);
				lestSug = parseSpellSuggestions(rawResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return lestSug;
		}

		@Override
		protected void onPostExecute(List<String> strings) {
			super.onPostExecute(strings);
			showSuggestions(strings, word);
		}

	}

	boolean dictionaryLoaded = false;

	void setupSearchField() {
		String hint = "Word, phrase or sentence";
		if (!DictBoxApp.getInstance().getLanguageCode().equals("en")) {
			String targetLangName = DictBoxUtils.localizedLanguageName(DictBoxApp.getInstance().getLanguageCode());
			String defaultlang = DictBoxUtils.localizedLanguageName("en");
			hint = String.format("%s %s %s", defaultlang, getResources().getString(R.string.or), targetLangName);
		}
		searchEditText.setHint(hint);

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (searchEditText == null) return;
				// A programmatic text change sets this flag first, so exactly one change event
				// skips searching; the flag is cleared here so the next edit searches again.
				if (ignoreTextChange) {
					ignoreTextChange = false;
					return;
				}
				updateSearchButtons(searchEditText.getText().toString());
				// Clearing the field schedules no search. An older pending task can still fire,
				// but it finds the text changed and does nothing.
				if (s.length() == 0) {
					return;
				}
				final String text = searchEditText.getText().toString();
				if (pendingSearch != null) {
					searchEditText.removeCallbacks(pendingSearch);
				}
				// Queued lookups for earlier text are dropped before the new delayed search is
				// scheduled.
				TaskQueue.getInstance().cancelPending();
				// Search only once the text has stayed unchanged for 300 ms
				pendingSearch = new Runnable() {
					@Override
					public void run() {
						// The task captured the text at the moment it was typed. It only searches
						// if the field still holds that exact text, which debounces typing: each
						// keystroke replaces the pending task and restarts the 300 ms wait.
						if (text.equals(searchEditText.getText().toString())) {
							// Whitespace-only input never starts a search.
							if (text.trim().length() > 0) {
								searchWord(text, false);
							}
						}
					}
				};
				searchEditText.postDelayed(pendingSearch, 300);
			}

			Runnable pendingSearch;

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// currentWord must be non-null when this runs; an empty word resets the screen to the home
		// items.
		if (currentWord.equals("")) {
			clearSearch();
			showHomeItems();
		}
	}

	void setupTabs() {
		// The tab listener is attached only on the first call; later calls only rebuild the tabs.
		if (tabLayout == null) {
			tabLayout = (TabLayout) findViewById(R.id.tablayout_dictionaries);
			tabLayout.a(new TabLayout.c() {
				@Override
				public void c(TabLayout.f tab) {
					Log.v("", "");
				}

				@Override
				public void a(TabLayout.f tab) {
					// Each tab is matched by identity against the fields set during the last
					// rebuild, and its cached text is loaded into the web view.
					if (currentWord == null) return;
					if (tab == allTab) {
						mainWebView.loadUrl("javascript:showFirstAllTab(null);");
						DictBoxApp.logEvent("tab_all", 1.0);
					} else if (tab == defTab) {
						DictBoxApp.logEvent("tab_def", 1.0);
						String str = DictionaryManager.getDebugDict().getCachedMeaning(currentWord);
						if (str != null) {
							String script = String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(str));
							mainWebView.loadUrl(script);
						}
					} else if (tab == bookmarkTab) {
						DictBoxApp.logEvent("tab_syn", 1.0);
						String str = DictionaryManager.getDebugDict().hasCachedMeaning(currentWord);
						if (str != null) {
							String script = String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(str));
							mainWebView.loadUrl(script);
						}
					} else if (tab == relatedTab) {
						DictBoxApp.logEvent("tab_related", 1.0);
						String str = DictionaryManager.getCameraDict().hasCachedMeaning(currentWord);
						if (str != null) {
							String script = String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(str));
							mainWebView.loadUrl(script);
						}
					} else if (tab == picTab) {
						DictBoxApp.logEvent("tab_pic", 1.0);

						String str = DictionaryManager.getInstance().getDefaultDict().getPictureData(currentWord);
						String script = String.format("javascript:showPicTab('%s')", org.apache.commons.lang3.c_2.a(str));
						// The picture dictionary loads only after the script has run in the web
						// view.
						mainWebView.evaluateJavascript(script, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								loadPictureDict(currentWord, true);
							}
						});
					}
				}

				@Override
				public void b(TabLayout.f tab) {
					Log.v("", "");
				}
			});
		}
		// Tabs are rebuilt only when there is a word, no config task, and a debug dictionary. Each
		// extra tab appears only when its cached text is non-empty.
		if (currentWord != null && DictBoxApp.getInstance().configTask == null && DictionaryManager.getDebugDict() != null) {
			String str1 = DictionaryManager.getDebugDict().getCachedMeaning(currentWord);
			String str2 = DictionaryManager.getDebugDict().hasCachedMeaning(currentWord);
			String str3 = DictionaryManager.getCameraDict() != null ? DictionaryManager.getCameraDict().hasCachedMeaning(currentWord) : null;
			tabLayout.c();
			allTab = tabLayout.a().a(getString(R.string.tab_all));
			tabLayout.a(allTab);
			if (str1 != null && str1.length() > 0) {
				defTab = tabLayout.a().a(getString(R.string.tab_def));
				tabLayout.a(defTab);
			}
			if (str2 != null && str2.length() > 0) {
				bookmarkTab = tabLayout.a().a(getString(R.string.tab_syn));
				tabLayout.a(bookmarkTab);
			}
			if (DictionaryManager.getCameraDict() != null && str3 != null && str3.length() > 0) {
				relatedTab = tabLayout.a().a(getString(R.string.tab_related));
				tabLayout.a(relatedTab);
			}
		}
		// With only the "all" tab, the tab bar is hidden.
		if (tabLayout.getTabCount() > 1) {
			tabLayout.setVisibility(View.VISIBLE);
		} else {
			tabLayout.setVisibility(View.GONE);
		}
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateStarIcon();
		}
	};

	private void registerEventBus() {
		org.greenrobot.eventbus.c.a().b(this);
		org.greenrobot.eventbus.c.a().a(this);
	}

	private void unregisterEventBus() {
		org.greenrobot.eventbus.c.a().b(this);
		// Remove any pending refresh callbacks
		handler.removeCallbacks(refreshRunnable);
	}

	///Live Translation block
	private boolean hasOverlayPermission() {
		// Below Android 6.0 the overlay permission is granted at install time
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				return false;
			}
		}
		return true;
	}

	private boolean isLiveTranslationEnabled() {
		return DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED, false)
				&& hasOverlayPermission();
	}

	private boolean isFlagEnabled() {
		return DictBoxApp.getPreferences().optBoolean(PrefKeys.FEATURE_FLAG, false);
	}

	private void showLiveTranslationGuide() {
		// The guide is offered at most once. The flag is stored even on Android 10 and above,
		// where no dialog is shown, so this check never repeats after the first run.
		boolean shouldShowGuide = !DictBoxApp.getPreferences().optBoolean("SHOW_LIVE_TRANSLATION_FIRST_TIME", false)
				&& (!DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED, false)
				|| !DictBoxApp.isLiveTranslationRunning());
		if (shouldShowGuide) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.text_live_translation_guide));
				builder.setCancelable(true);

				builder.setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(MainActivity.this, LiveTranslationActivity.class);
								startActivity(intent);
							}
						});

				builder.setNegativeButton(
						getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				builder.show();
			}
			try {
				DictBoxApp.getPreferences().put("SHOW_LIVE_TRANSLATION_FIRST_TIME", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/// end of Live Translation block

	private void requestPermission(String permission, int requestCode) {
		// Below API 23 permissions are granted at install time and requestPermissions does not
		// exist.
		if (Build.VERSION.SDK_INT >= 23)
			this.requestPermissions(new String[]{permission}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// 105 must match the request code passed to requestPermission for storage.
			case 105: {
				// The current permission state is checked rather than grantResults, so any result
				// for code 105 leads here.
				if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Storage permission granted: reload the dictionaries
					DictionaryManager.getInstance().loadDictionaries();
					DictBoxApp.getInstance().clearPurchaseState();
					// If the config task still exists, onFinished runs now and the task is pointed
					// back at this activity, so a later completion reaches this instance.
					if (DictBoxApp.getInstance().configTask != null) {
						onFinished();
						DictBoxApp.getInstance().configTask.listener = this;
					} else if (DictionaryManager.getInstance().countEnabled() == 0) {
						Intent intent = new Intent(this, DictsManagerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("SHOW_AS", 2);
						bundle.putBoolean("hide_ads", true);
						intent.putExtras(bundle);
						startActivity(intent);
						openedFromIntent = true;
					} else if (DictBoxApp.getInstance().getLanguageCode().equals("en")) {
						showDictsManagerOnce();
						openedFromIntent = true;
					}
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						boolean allow = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (allow) {
							// Explain why the permission is needed and ask again
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch(which){
										// Only a positive button exists and the dialog cannot be
										// cancelled, so the user is always asked for the
										// permission again.
										case DialogInterface.BUTTON_NEGATIVE:
										case DialogInterface.BUTTON_POSITIVE:
											requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
											break;
										default:
											break;
									}
								}
							};
							new AlertDialog.Builder(this)
									.setMessage(getString(R.string.text_ask_external_explanation))
									.setPositiveButton(getString(R.string.ok), alertListener)
									.setCancelable(false)
									.show();
						} else {
							// The permission can no longer be requested: send the user to the app settings
							DialogInterface.OnClickListener goSettings = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
										// The activity closes after opening the system settings,
										// so the permission is checked afresh when the app is
										// opened again.
										finish();
									}
								}
							};
							new AlertDialog.Builder(this)
									.setMessage(getString(R.string.text_ask_external_explanation))
									.setPositiveButton(getString(R.string.text_go_to_settings), goSettings)
									.setCancelable(false)
									.show();
						}
					}
				}
			}
		}
	}

	private void stopCameraTracker() {
		// The tracker is stopped only if it is running.
		if (CameraTracker.getInstance().isRunning()) {
			CameraTracker.getInstance().stop();
		}
	}

	private void setItemSubtext(int i, WordHit item) {
		// Update visible list item's subtext directly
		try {
			// getChildAt takes an index relative to the first visible row. Rows scrolled off
			// screen give null and are skipped; they show the new text when the adapter rebinds
			// them.
			android.view.View itemView = listView.getChildAt(i - listView.getFirstVisiblePosition());
			if (itemView == null) return;
			android.widget.TextView textViewSub = (TextView) itemView.findViewById(R.id.textViewSub);
			if (textViewSub != null) {
				textViewSub.setText(item.translation);
				textViewSub.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String buildGoogleTranslateUrl(String word) {
		String target = "";
		String source = "";
		try {
			target = DictBoxApp.getPreferences().optString("GTTarget");
			source = DictBoxApp.getPreferences().optString("GTSource");
		} catch (Exception e) {
			e.printStackTrace();
			target = "";
			source = "";
		}
		if (target.equals("")) {
			target = DictBoxApp.getInstance().getLanguageCode();
		}
		if (source.equals("")) {
			source = "auto";
		}
		return String.format("https://translate.google.com/#%s/%s/%s", source, target, word);
	}

	private void showTranslatorResult() {
		String word = searchEditText.getText().toString().trim();
		String source = "en";
		String target = "en";
		String langCode = DictBoxApp.getInstance().getLanguageCode();
		// With a non-English app language, a word detected as English goes from en to that
		// language, and anything else goes the other way. For example, with "vi" an English word
		// goes en to vi, and an undetected word goes vi to en.
		if (langCode != null && !langCode.equals("en")) {
			// check if word is in english or not
			String lang = DictionaryManager.getInstance().findBestMatch(word, Arrays.asList("en", langCode));
			if (lang == null) {
				lang = langCode;
			}
			if (lang.equals("en")) {
				source = "en";
				target = langCode;
			} else {
				source = langCode;
				target = "en";
			}
		} else {
			// check which source language for now
			String lang = DictionaryManager.getInstance().findBestMatch(word, Arrays.asList("en"));
			if (lang != null && lang.equals("en")) {
				// english word
				// get the appropriate target.
				List<String> langs = DictionaryManager.getInstance().getTargetLanguages(true);
				// For an English word, the first target language is used; with none, the pair
				// stays en to en.
				if (langs != null && langs.size() > 0) {
					target = langs.get(0);
				}
			} else {
				// get the main language
				List<String> langs = DictionaryManager.getInstance().getLanguages(true);
				// getLanguages must return a modifiable list, since "en" is appended to it as a
				// fallback candidate.
				langs.add("en");
				lang = DictionaryManager.getInstance().findBestMatch(word, langs);
				if (lang == null) {
					lang = "en";
				}
				source = lang;
				target = "en";
			}
		}
		if (target.equals("")) {
			target = DictBoxApp.getInstance().getLanguageCode();
		}
		if (source.equals("")) {
			source = "auto";
		}
		if (DictBoxUtils.isNetworkAvailable()) {
			DictBoxUtils.executeAsync(new TranslateTask(), new String[]{source, target, word});
		} else {
			// Offline: translate on the device when both language models are downloaded
			DictDownloadManager dm = DictDownloadManager.getInstance();
			String src = dm.normalizeLang(source);
			String tgt = dm.normalizeLang(target);
			// Offline translation runs only when both language models are downloaded; otherwise
			// the request is silently dropped.
			if (dm.areBothDownloaded(src, tgt)) {

				int s = com.google.firebase.ml.naturallanguage.translate.a_2.a(src);
				int t = com.google.firebase.ml.naturallanguage.translate.a_2.a(tgt);
				com.google.firebase.ml.naturallanguage.translate.e options =
						new com.google.firebase.ml.naturallanguage.translate.e.a_2().a(s).b(t).a();

				com.google.firebase.ml.naturallanguage.a_2.a().a(options).a(word).a(new OnSuccessListener<String>() {
					@Override
					public void a(final String res) {
						if (res != null && res.length() > 0) {
							WordHit item = new WordHit(word, null);
							item.translation = res;
							item.isTranslation = true;
							item.url = buildGoogleTranslateUrl(word);
							// When the list holds one row, or two rows with a type 2 row first,
							// the existing type 1 translation row is updated in place. In any
							// other case with one or two rows, nothing changes. Otherwise the
							// whole list is replaced by the single translation row.
							if (items != null && (items.size() == 1 || items.size() == 2)) {
								WordHit first = items.get(0);
								if (items.size() == 2 && first.type == 2){
									first = items.get(1);
								}
								if (first.isTranslation && first.type == 1) {
									first.translation = item.translation;
									first.word = item.word;
									first.isTranslation = true;
									first.url = item.url;
									if (resultAdapter != null) {
										if (items.size() == 1) {
											// The index is the list position; setItemSubtext turns
											// it into a child index of the visible rows.
											setItemSubtext(0, item);
										} else {
											setItemSubtext(1, item);
										}
									}
								}
							} else {
								items = new ArrayList<>();
								items.add(0, item);
								rebuildResultList();
							}
						}
					}})
							.a(new OnFailureListener() {
								@Override
								public void a(Exception e) {
									// Failures are ignored
								}
							});
			}
		}
	}

	List<String> parseSpellSuggestions(String rawResponse) {
		List<String> lestSug = new ArrayList<String>();
		try {
			// The response is a JavaScript assignment of HTML, so the wrapper is stripped before
			// the links are parsed.
			String sug = rawResponse.replace("document.getElementById('spellSug').innerHTML = '", "").replace("';", "");
			Document doc = Jsoup.parse(sug);
			Elements elements = doc.select("a[href]");
			for (Element element : elements) {
				String v = element.text();
				if (v.length() > 0) {
					// Only suggestions whose first character is an ASCII letter are kept.
					if ((v.charAt(0) >= 'a' && v.charAt(0) <= 'z') || (v.charAt(0) >= 'A' && v.charAt(0) <= 'Z')) {
						lestSug.add(element.text());
					}
				}
			}
		} catch (Exception e) {
		}
		return lestSug;
	}

	void handleSendIntent(Intent intent) {
		String textStr = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Shared text is looked up only if it differs from the current word and is shorter than 50
		// characters; anything else is ignored.
		if (textStr != null && ((currentWord != null && (textStr.equals(currentWord) == false)) || currentWord == null)) {
			if (textStr.length() < 50) {
				currentWord = textStr;
				performLookup(true, true, true, (DictBoxApp.getPreferences().optBoolean(PrefKeys.LOOKUP_OPTION, true) == false));
			}
		}
	}

	public void trackAppView() {
		Tracker tracker = DictBoxApp.getInstance().getTracker(DictBoxApp.TrackerType.APP_TRACKER);
		tracker.a(getPackageName());
		tracker.a(new HitBuilders.AppViewBuilder().a());
	}
}
