package com.dalvifen.dictbox;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NativeAdExitDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialogs.PermissionDialog;
import com.dalvifen.dictbox.dialogs.SettingsDialog;
import com.dalvifen.dictbox.dialogs.SyncDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.SoundCompleteEvent;
import com.dalvifen.dictbox.ui.WordAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class MainActivity extends BaseAdActivity implements
		TextToSpeech.OnInitListener, View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener,
		BookmarkDialog.BookmarkListener,
		NativeAdExitDialog.ExitDialogListener,
		NoteDialog.OnNoteSavedListener,
		WordReminderDialog.NotificationToggleListener,
		PermissionDialog.PermissionListener,
		SettingsDialog.SettingsListener,
		SyncDialog.SyncListener,
		VoiceLangDialog.PurchaseListener,
		FlashcardDialog.FlashcardListener,
		ProgressCallback,
		Runnable {

	String currentWord;

	View emptyView;
	ResultAdapter resultAdapter;

	Date lastTapTime;

	Date lastTapTime2;

	List<String> hiddenDicts;

	View bookmarkBar;

	public boolean speakOnLookup = true;

	NativeAdsManager adHelper;


	boolean adsShown2;
	boolean adsShown3 = false;
	boolean resultsShown;

	WordAdapter wordAdapter;
	RecyclerView recyclerView;
	ListView listView;

	ImageButton soundButton;
	ImageButton extSoundButton;
	ImageButton starButton;
	ViewGroup contentContainer;
	ViewGroup secondContainer;
	ViewGroup adContainer;
	ViewGroup topPanel;
	ImageView iconView;
	MenuItem historyMenuItem;
	MenuItem bookmarkMenuItem2;
	float touchX;
	float touchY;
	public List<WordHit> items;
	List<StarDict> dictionaries = new ArrayList<>();

	public enum ViewMode {
		NORMAL, HISTORY, BOOKMARKS

	}

	boolean pendingLookup = false;

	/**
	 * Spell-check lookup: params[0] is the word, the fetch runs in the background, and the
	 * suggestions come back to the activity together with that word.
	 */
	public class SpellCheckTask extends AsyncTask<String, Object, List<String>> {
		String word;

		@Override
		protected List<String> doInBackground(String... params) {
			return fetchSuggestions(params);
		}

		@Override
		protected void onPostExecute(List<String> strings) {
			showSuggestions(strings);
		}

		protected List<String> fetchSuggestions(String... word) {
			this.word = word[0];
			// Uri.encode escapes the word for the query string, so "ice cream" is sent as
			// "ice%20cream".
			String url = String.format(
					"http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
					Uri.encode(this.word));
			List<String> ogs = new ArrayList<String>();
			try {
				String content = DictBoxUtils.fetchUrlWithCache(url, true);
				ogs = parseSpellSuggestions(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ogs;

		}

		protected void showSuggestions(List<String> result) {
			super.onPostExecute(result);
			// The word saved in fetchSuggestions goes along with the list so the activity knows
			// which lookup it belongs to.
			MainActivity.this.showSuggestions(result, word);
		}

	}

	TextToSpeech tts;
	Toast toast;
	ProgressBar loadingBar;
	ProgressBar extSoundProgress;

	List<DictionaryEntry> currentMeanings;
	WebView mainWebView;
	WebView secondWebView;
	String htmlTemplate;

	/**
	 * State 1 shows the loading bar in place of the external sound button, and state 2 shows the
	 * external progress in place of the sound button. State 3 passes url to the pages, and state 4
	 * passes extFile when ext is set. Unknown states do nothing.
	 */
	private void updateSoundState(int state, String url, boolean ext,
								  String extFile) {

		switch (state) {
		case 1:
			if (loadingBar != null && extSoundButton != null) {
				loadingBar.setVisibility(View.VISIBLE);
				extSoundButton.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (extSoundProgress != null && soundButton != null) {
				extSoundProgress.setVisibility(View.VISIBLE);
				soundButton.setVisibility(View.GONE);
			}
			break;
		case 3:
			// The second page is told only while its container is visible. A null or empty url
			// skips both pages.
			if (secondContainer != null
					&& secondContainer.getVisibility() == View.VISIBLE
					&& secondWebView != null && url != null && url.length() > 0) {
				String command = String.format(
						"javascript:onSoundLoading('%s');",
						org.apache.commons.lang3.c_2.a(url));
				secondWebView.loadUrl(command);
			}
			if (mainWebView != null && url != null && url.length() > 0) {
				String command = String.format(
						"javascript:onSoundLoading('%s');",
						org.apache.commons.lang3.c_2.a(url));
				mainWebView.loadUrl(command);
			}
			break;
		case 4:
			if (secondContainer != null
					&& secondContainer.getVisibility() == View.VISIBLE
					&& secondWebView != null && ext && extFile.length() > 0) {
				String command = String.format(
						"javascript:onSoundLoadingExt('%s');",
						org.apache.commons.lang3.c_2.a(extFile));
				secondWebView.loadUrl(command);
			}
			if (mainWebView != null && ext && extFile.length() > 0) {
				String command = String.format(
						"javascript:onSoundLoadingExt('%s');",
						org.apache.commons.lang3.c_2.a(extFile));
				mainWebView.loadUrl(command);
			}
			break;
		default:
			break;
		}

	}

	private void updateBookmarkBar() {
		if (dictionaries.size() > 0) {
			bookmarkBar.setVisibility(View.VISIBLE);
		} else {
			bookmarkBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when speak() ran without throwing. The speak return code is only logged,
	 * so true does not mean audio played.
	 */
	boolean speakText(String text, String lang, boolean loadGoogleSound,
			int percent, String lastPath, boolean checkVoiceAvailability) {
		boolean success = false;
		if (tts != null) {
			Locale locale = new Locale(lang);
			// A tag like "en-US" becomes Locale("en", "US"). A two-letter tag, or a longer one
			// without a dash, stays a language-only locale.
			if (lang.length() > 2) {
				String[] arr = lang.split("-");
				if (arr.length >= 2)
					locale = new Locale(arr[0], arr[1]);
			}

			// Negative results mean missing data or an unsupported language. Zero or more means
			// some form of the language is available.
			int result = tts.setLanguage(locale);
			// check if voice data is installed for this voice
			try {
				// Voice features exist from API 21. Older versions query features by locale
				// instead. A "notInstalled" voice returns false before anything is spoken or any
				// toast is shown.
				if (Build.VERSION.SDK_INT >= 21) {
					Voice voice = tts.getVoice();
					if (voice != null) {
						Set<String> features = voice.getFeatures();
						if (features != null
								&& features.contains("notInstalled"))
							return false;
					}
				} else {
					Set<String> features = tts.getFeatures(locale);
					if (features != null
							&& features.contains("notInstalled"))
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The fallback toast appears only when the language is unavailable and loadGoogleSound
			// is set.
			if (result >= 0) {

				try {
					int code;
					if (Build.VERSION.SDK_INT >= 21) {

						tts.setSpeechRate(DictBoxUtils.getFontScale());
						// QUEUE_FLUSH drops anything still queued, so the new text replaces the
						// previous word instead of playing after it.
						code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
								null);
					} else{
						tts.setSpeechRate(DictBoxUtils.getFontScale());
						code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					}
					Log.v("", "code: " + code);
					success = true;
				} catch (Exception e) {
					Log.v("", "err");
				}

			} else {
				if (loadGoogleSound) {

					if (DictBoxApp
							.isPackageInstalled("com.google.android.tts",
									this)) {
						// The previous toast is cancelled first so repeated failures do not stack
						// messages.
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(this,
								"Voice is not available",
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (toast != null)
							toast.cancel();
						toast = Toast
								.makeText(
										this,
										"Voice is not available. Please go to More Settings/Install TTS to play offline sound",
										Toast.LENGTH_LONG);
						toast.show();
					}

				}
			}
		}

		return success;
	}


	/**
	 * Loaded once from preferences and cached. A missing or unreadable "hidden-dicts" entry gives
	 * an empty list. saveHiddenDicts writes this same cached list back.
	 */
	public List<String> getHiddenDicts() {
		if (hiddenDicts == null) {

			try {
				hiddenDicts = DictBoxUtils.toStringList(DictBoxApp
						.getPreferences().getJSONArray("hidden-dicts"));
			} catch (Exception e) {
				hiddenDicts = new ArrayList<String>();
			}
		}
		return hiddenDicts;
	}

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			doubleTapTime = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	public String getSoundPath(String word) {
		DictBoxApp.getInstance();
		// The word is used as the file name as it stands, e.g. "apple" maps to <internal
		// files>/sounds/apple.
		String path = DictBoxApp.getInternalFilesDir() + "/sounds/" + word;
		return path;
	}

	public void setCurrentWord(String word) {
		currentWord = word;
	}

	public void showTextPanel() {
		contentContainer.setVisibility(View.GONE);
		mainWebView.requestFocus();

		emptyView.setVisibility(View.VISIBLE);

	}

	/**
	 * Preferences are saved before the event is posted. Any failure is logged and skips the event.
	 */
	public void saveHiddenDicts() {
		try {
			DictBoxApp.getPreferences().put("hidden-dicts",
					new JSONArray(getHiddenDicts()));
			DictBoxApp.savePreferences();
			SoundCompleteEvent event = new SoundCompleteEvent(AppKeys.notificationPrepareForSaving);
			org.greenrobot.eventbus.c.a().c(event);
		} catch (Exception e) {
			Log.e("", "err");
		}
	}

	// drops the ad placeholder row (type 2) from the result list
	private void removeAdEntry() {
		if (items == null || items.size() <= 0) {
			return;
		}
		// items is locked while it is searched and changed.
		synchronized (items) {
			WordHit pend = items.get(0);
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).type == 2) {
					pend = items.get(i);
					break;
				}
			}
			if (pend != null && pend.type == 2) {
				items.remove(pend);
				// The adapter is built from an array copy of items, so it must be recreated after
				// the removal to show it.
				resultAdapter = new ResultAdapter(this,
						items.toArray(new WordItem[] {}));

				listView.setAdapter(resultAdapter);
			}
		}
	}

	/**
	 * Inserts the placeholder only while adsShown2 is false. With 4 or fewer rows it goes before
	 * the last row (3 rows puts it at index 2). With more rows it goes at index 3, the fourth
	 * position.
	 */
	public void rebuildResultList() {

		// insert an ad placeholder row when native ads are loaded
		if (adHelper != null && adHelper.loadedAds.size() > 0) {
			WordHit pend = new WordHit("", null);
			pend.type = 2;

			if (adsShown2 == false) {
				if (items.size() <= 4) {
					items.add(items.size() - 1, pend);
				} else {
					items.add(3, pend);
				}
			}
		}
		resultAdapter = new ResultAdapter(this, items.toArray(new WordItem[] {}));
		setResultAdapter(resultAdapter, ViewMode.NORMAL);
	}



	public void setResultAdapter(ResultAdapter adapter, ViewMode mode) {
		listView.setAdapter(adapter);
	}

	public void loadPictureDict(String word, boolean showPicTab) {
		final ImageCache cache = DictionaryManager.getInstance().defaultDict;
		cache.lookupWithCallback(word, new DefaultDictionary.LookupListener() {
			@Override
			public void onLookupDoneDetailed(final DefaultDictionary dict,
											 final String word, Object _task, boolean hasMeaning) {
				// The default dictionary's callback result is cast to ImageSearchTask, and a null
				// lastResult means no picture.
				ImageCache.ImageSearchTask task = (ImageCache.ImageSearchTask) _task;

				if (task.lastResult != null) {
					if (showPicTab) {
						// The thumbnail path comes from currentWord, not from the word passed in.
						String path = cache.thumbPath(currentWord);
						String s2 = String.format("showPicTab('%s');",
								org.apache.commons.lang3.c_2.a(path));
						mainWebView.evaluateJavascript(s2,
								new ValueCallback() {
									@Override
									public void onReceiveValue(Object value) {
										// the script result is not used
										String result = (String) value;
									}
								});
					}

					if (!task.lastResult.equals("abc")) {
						String command = String.format(
								"javascript:updatePicDictWithURL('file:///%s');",
								org.apache.commons.lang3.c_2.a(task.lastResult));

						mainWebView.loadUrl(command);

					}
				} else {
					String js = String.format("javascript:hideDictMeaning('%s');",
							"wikipic");

					mainWebView.loadUrl(js);
				}

			}

			@Override
			public void onLookupDone(DefaultDictionary dict, String word) {

			}
		});

	}

	/**
	 * Depth-first, in document order. Non-blank text nodes are collected and their children are
	 * not searched. A null root adds nothing.
	 */
	private static void collectTextNodes(Node node, ArrayList<Node> textNodes) {
		if (node == null) return;
		for (Node child : node.childNodes()) {
			if (child instanceof TextNode && !((TextNode) child).isBlank()) {
				textNodes.add(child);
			} else {
				collectTextNodes(child, textNodes);
			}
		}
	}

	// wraps each word of the meaning in a clickable span
	private String linkifyMeaning(String meaning2, boolean isThaiLang) {
		try {
			if (meaning2 != null) {
				String meaning = meaning2;

				Document doc = Jsoup.parse(meaning);
				org.jsoup.nodes.Element root = doc.selectFirst("div.meaning");
				ArrayList<Node> allTextNodes = new ArrayList<Node>();
				// Without a div.meaning there are no text nodes, and the HTML is only
				// re-serialized.
				collectTextNodes(root, allTextNodes);

				for (int t = 0; t < allTextNodes.size(); t++) {
					TextNode p = (TextNode) allTextNodes.get(t);
					if (p.parentNode() != null) {
						org.jsoup.nodes.Element parent = (org.jsoup.nodes.Element) p
								.parentNode();
						boolean allowChangeText = true;
						if (parent.nodeName().equals("a")
								|| parent.nodeName().equals("A")) {
							allowChangeText = false;
						} else if (parent.hasAttr("onclick")) {
							allowChangeText = false;
						} else if (p.text().equals(" ")) {
							allowChangeText = false;
						}
						if (!allowChangeText) {
							// The marker is checked in the removal pass below so that only kept
							// nodes survive.
							p.attr("prelink", "true");
							continue;
						}
					}
					try {

						String str = p.text();
						// Consecutive spaces produce empty items, which the length checks skip.
						String[] arr = str.split(" ");
						for (int i = 0; i < arr.length; i++) {
							String item = arr[i];
							item = item.trim();
							ArrayList<String> list = null;
							if (isThaiLang) {
								list = splitWords(item);
							}

							// Split pieces get no trailing space. Single words get one so the
							// spans stay separated.
							if (list != null && list.size() > 1) {
								for (int j = 0; j < list.size(); j++) {
									String item2 = list.get(j);
									if (item2.length() > 0) {
										org.jsoup.nodes.Element span = doc
												.createElement("span");
										span.text(item2);

										span.attr("onclick",
												"wlinkClicked(this)");
										p.before(span);
									}
								}
							} else {
								if (item.length() > 0) {
									org.jsoup.nodes.Element span = doc
											.createElement("span");
									span.text(item + " ");

									span.attr("onclick", "wlinkClicked(this)");

									p.before(span);
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}
				// The original text nodes are removed only after all spans exist. Otherwise the
				// spans' text would appear twice.
				for (int t = 0; t < allTextNodes.size(); t++) {
					if (!allTextNodes.get(t).hasAttr("prelink")) {
						allTextNodes.get(t).remove();
					}
				}
				// Pretty printing is turned off so serialization adds no whitespace between the
				// inline spans.
				doc.outputSettings().prettyPrint(false);
				meaning = doc.body().html();

				return meaning;

			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return null;
	}

	/**
	 * Builds the HTML for all entries at once. Hidden entries are emitted with display:none and
	 * looked up asynchronously, and their callbacks update the pages later.
	 */
	public String buildMeaningHtml(List<DictionaryEntry> meanings,
								   String _aword, WebView view) {
		String meaningHtml = "";
		for (DictionaryEntry entry : meanings) {
			Log.v("XDB", "strid: " + entry.dict.getId());

			Document doc = Jsoup.parse(entry.getHtml());

			Elements imgs = doc.select("img");
			for (org.jsoup.nodes.Element img : imgs) {
				// When a dictionary has no images, an img is kept only if its class starts with
				// "db", since indexOf == 0 is a prefix test.
				if (!entry.dict.hasImages) {
					if (img.attr("class") != null
							&& (img.attr("class").indexOf("db") == 0)) {
						// images whose class starts with "db" are kept
					} else {
						img.remove();
					}
				} else {
					String src = img.attr("src");
					if (src != null) {
						img.attr("src", org.apache.commons.io.c.e(entry.dict.folder) + "res/"
								+ src);
					}
				}

			}

			if (entry.dict.getId().equals("shabdkosh")) {
				for (org.jsoup.nodes.Element b : doc.select("b")) {
					b.remove();
				}
                for (org.jsoup.nodes.Element b : doc.select("a")) {
                    b.remove();
                }
                for (org.jsoup.nodes.Element b : doc.select("br")) {
                    b.remove();
                }
            }

			String meaning = doc.body().html();
			if (entry.dict.getId().equals("shabdkosh")) {
				meaning = meaning.replace(" by ", "");
			}

			// The meaning is substituted last, so placeholder text inside a meaning is never
			// replaced by the earlier substitutions.
			String html1 = htmlTemplate.replace("__DICT_ID__",
					entry.dict.getId());
			if (entry.dict.isHidden()) {
				html1 = html1.replace("__DISPLAY__", "display:none;");
			} else {
				html1 = html1.replace("__DISPLAY__", "display:block;");
			}
			html1 = html1.replace("__DICT_NAME__", entry.dict.getName());
			html1 = html1.replace("__DICT_WORD__", entry.word);
			html1 = html1.replace("__DICT_MEANING__", meaning);

			if (!entry.dict.isHidden()) {
				boolean isThaiLang = false;
				// Word splitting is enabled when either side is "th" or "ja", and only if both
				// languages are set.
				if (entry.dict.langFrom != null && entry.dict.langTo != null) {
					if (entry.dict.langFrom.equals("th")
							|| entry.dict.langFrom.equals("ja")
							|| entry.dict.langTo.equals("th")
							|| entry.dict.langTo.equals("ja")) {
						isThaiLang = true;
					}
				}
				String linkMeaning = linkifyMeaning(html1, isThaiLang);
				if (linkMeaning != null && linkMeaning.length() > 0)
					html1 = linkMeaning;

			}
			meaningHtml += html1;

			if (entry.dict.isHidden()) {

				if (view == mainWebView) {

					downloadPopupImage(entry.dict);
				}
				DefaultDictionary dict2 = (DefaultDictionary) entry.dict;
				final WebView viewF = view;
				final String _awordF = _aword;
				final DictionaryEntry entryF = entry;
				dict2.lookupWithCallback(_aword,
						new DefaultDictionary.LookupListener() {
							@Override
							public void onLookupDoneDetailed(
									final DefaultDictionary dict, final String word,
									Object result, boolean hasMeaning) {
								// Refreshes only if the word is still current, so a late callback
								// for an earlier lookup does not refresh the main view.
								if (viewF == mainWebView) {
									if (_awordF.equals(currentWord)) {
										refreshDictionary(dict);

									}
								}
								if (dict == DictionaryManager.getInstance().defaultDict) {
									ImageCache.ImageSearchTask task = (ImageCache.ImageSearchTask) result;
									for (WebView view : findWebViewsFor(task.query)) {
										if (task.lastResult != null) {
											view.loadUrl(String.format("javascript:showDictMeaning('%s');",
													"wikipic"));
											if (!task.lastResult.equals("abc")) {
												String command = String
														.format("javascript:updatePicDictWithURL('file:///%s');",
																org.apache.commons.lang3.c_2
																		.a(task.lastResult));
												view.loadUrl(command);
											}
										} else {
											view.loadUrl(String.format("javascript:hideDictMeaning('%s');",
													"wikipic"));
											// With no picture, the entry is also dropped from
											// currentMeanings.
											currentMeanings.remove(entryF);
										}
									}
								} else if (dict == DictionaryManager.getInstance().englishDict) {
									for (WebView view : findWebViewsFor(_awordF)) {
										if (hasMeaning && result != null) {
											view.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','%s');",
													"urbandict-def", org.apache.commons.lang3.c_2.a((String) result), "urbandict",
													"meaning-urbandict"));
										} else {
											view.loadUrl(String.format("javascript:hideDictMeaning('%s');", "urbandict"));
										}
									}
								} else if (dict != null && dict == DictionaryManager.getInstance().placeholderDict ) {
									showDictResult(_awordF, hasMeaning, result, DictionaryManager.getInstance().placeholderDict.getId());
								} else if (dict != null && dict instanceof OnlineTranslatorDictionary) {
									showOnlineDictResult(dict, _awordF, hasMeaning, result, dict.getId());
								}

							}

							@Override
							public void onLookupDone(DefaultDictionary dict, String word) {

							}
						});

			}
		}

		return meaningHtml;

	}

	private void openDictEntry(String word, String meaning, String lang1, String lang2, boolean save, boolean autoSaved) {
		try {
			WordList wordList = WordListManager.getInstance().history;
			wordList.removeWordQuietly(word);
			wordList.updateWord(word, meaning, "", "", "", save, autoSaved);
			wordList.save(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showOnlineDictResult(DefaultDictionary tdict, String word, boolean hasMeaning, Object result, String key) {
		List<WebView> views;
		views = findWebViewsFor(word);
		OnlineTranslatorDictionary dict = (OnlineTranslatorDictionary) tdict;
		// A null result changes nothing, and the section is neither shown nor hidden. Word and
		// translation are HTML-escaped before they go into the page.
		if (result != null) {
			String translation = (String) result;
			String content = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
					TextUtils.htmlEncode(word),
					dict.sourceLang != null ? TextUtils.htmlEncode(dict.sourceLang) : null,
					TextUtils.htmlEncode(translation));
			String anchor = String.format("<br/><br/><a href='dbevent://openTranslatorApp&%s' style='font-size:14'> More Translations </a>", Uri.encode(word));
			content = content + anchor;
			for (WebView view : views) {
				if (hasMeaning) {
					view.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
							key + "-def", org.apache.commons.lang3.c_2.a(content), key, key));
					// A shown translation is also recorded in history, once for each page showing
					// this word.
					openDictEntry(dict.word, translation, dict.targetLang, dict.sourceLang, true, false);
				} else {
					view.loadUrl(String.format("javascript:hideDictMeaning('%s');", key));
				}
			}
		}
	}


	private void showDictResult(String word, boolean hasMeaning, Object result, String key) {
		List<WebView> views = findWebViewsFor(word);
		for (WebView view : views) {
			if (hasMeaning && result != null) {
				view.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
						key + "-def", org.apache.commons.lang3.c_2.a((String) result), key, key));
			} else {
				view.loadUrl(String.format("javascript:hideDictMeaning('%s');", key));
			}
		}
	}

	public void showMeanings(List<DictionaryEntry> meanings, WebView view,
							 String word, boolean autoPlayFirstSound) {
		// Null meanings leave the page untouched. The content is set before the page scrolls to
		// the top.
		if (meanings != null) {
			if (historyMenuItem != null)
				historyMenuItem.setVisible(true);
			String meaningHtml = buildMeaningHtml(meanings, word, view);
			JSONArray jsonArray = new JSONArray(getHiddenDicts());
			String command = String.format(
					"javascript:setMeaningContent('%s','%s');",
					org.apache.commons.lang3.c_2.a(meaningHtml),
					jsonArray.toString());

			view.loadUrl(command);
			String command2 = String.format("javascript:scrollToTopPage();");
			view.loadUrl(command2);

		}
	}

	List<DictionaryEntry> getUnstarredMeanings() {
		List<DictionaryEntry> results = new ArrayList<DictionaryEntry>();
		for (DictionaryEntry entry : currentMeanings) {
			if (dictionaries.indexOf(entry) < 0) {
				results.add(entry);
			}
		}
		return results;
	}

	void clearBookmarks() {
		dictionaries = new ArrayList<StarDict>();
		updateBookmarkBar();
	}

	void addBookmark(StarDict dict) {
		// Duplicates are ignored. The bar is visible exactly when the list is non-empty.
		if (dictionaries.indexOf(dict) < 0) {
			dictionaries.add(dict);
		}
		updateBookmarkBar();
	}

	void removeBookmark(StarDict dict) {
		dictionaries.remove(dict);
		updateBookmarkBar();
	}


	private void updateStarIcon() {
		// currentWord must not be null. An empty word leaves both icons unchanged.
		if (currentWord.length()>0) {
            if (WordListManager.getInstance().bookmarks
                    .containsWord(currentWord)) {
                starButton.setImageResource(R.drawable.ic_action_star_10);
                if (bookmarkMenuItem2 != null)
                    bookmarkMenuItem2
                            .setIcon(R.drawable.ic_action_star_10);
            } else {
                starButton
                        .setImageResource(R.drawable.ic_action_star_0_dark);
                if (bookmarkMenuItem2 != null)
                    bookmarkMenuItem2
                            .setIcon(R.drawable.ic_action_star_0_dark);
            }
        }
	}

}
