package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.ui.WordAdapter;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialog.ExitDialog;
import com.dalvifen.dictbox.dialog.FlashcardDialog;
import com.dalvifen.dictbox.dialogs.NoteDialog;
import com.dalvifen.dictbox.dialog.PermissionDialog;
import com.dalvifen.dictbox.dialog.SettingsDialog;
import com.dalvifen.dictbox.dialog.SyncDialog;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordReminderDialog;
import com.dalvifen.dictbox.service.ServiceFloating;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;

public class MainActivity extends BaseAdActivity implements TextToSpeech.OnInitListener,
		View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, BookmarkDialog.BookmarkL,
		ExitDialog.ExitDialogListener, NoteDialog.OnNoteSavedListener,
		WordReminderDialog.NotificationToggleListener, PermissionDialog.PermissionListener,
		SettingsDialog.SettingsListener, SyncDialog.SyncListener, VoiceLangDialog.PurchaseListener,
		FlashcardDialog.FlashcardListener, ProgressCallback, Runnable {


	public boolean speakOnLookup = true;
	ImageButton voiceButton;
	ImageButton cameraButton;
	ListView listView;
	WordAdapter bookmarkAdapter;
	ResultAdapter resultAdapter;

	boolean adsShown3 = false;
	private GoogleNavigationDrawer navigationDrawer;
	private ActionBarDrawerToggle drawerToggle;
	public List<WordHit> items;
	ViewGroup headerContainer;
	List<DictionaryEntry> currentMeanings;
	ViewGroup contentContainer;
	ViewGroup bottomContainer;
	TabLayout tabLayout;

	WebView mainWebView;
	WebView secondWebView;
	RecyclerView recyclerView;
	String currentWord;

	EditText searchEditText;
	ViewGroup adContainer;
	View emptyView;
	MenuItem googleVoiceMenuItem;
	EditText searchInput;
	ImageButton actionButton;

	boolean bookmarkMode;
	boolean pendingLookup = false;
	int currentPosition;
	float touchDownX, touchDownY;

	Date lastTapTime;

	MenuItem bookmarkMenuItem;
	MenuItem ocrMenuItem;
	MenuItem bookmarkMenuItem2;
	MenuItem historyMenuItem;

	TextView actionBarTitle;
	boolean adsShown2;

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Records the tap time in lastTapTime2 before handing the double tap on.
			lastTapTime2 = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	// Asks once whether the word reminder should be turned on
	private void showWordReminderDialog() {
		// The flag is saved before the dialog is shown, so the question is asked at most once,
		// even if the user dismisses it or picks No.
		if (!DictBoxApp.getPreferences().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false)) {
			DictBoxApp.putPreference("ASKED_TO_SHOW_WORD_REMINDER", true);
			DictBoxApp.savePreferences();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(getString(R.string.text_word_reminder_guide));
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(
					getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Turns notifications on and saves that before the reminder dialog
							// opens.
							DictBoxApp.putPreference("NOTIFICATION_ENABLED", true);
							DictBoxApp.savePreferences();
							FragmentManager fm = getSupportFragmentManager();
							WordReminderDialog notificationDialog = new WordReminderDialog();
							notificationDialog.setListener((BookmarkDialog.BookmarkL) MainActivity.this);
							notificationDialog.setNotificationToggleListener(
									(WordReminderDialog.NotificationToggleListener) MainActivity.this);
							notificationDialog.show(fm, "NotificationDialog");
						}
					});
			dialogBuilder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			dialogBuilder.show();
		}
	}

	/**
	 * Add auto translation based on the lookup word (private method)
	 */
	private void addDefaultLanguagePair() {
		// Stays true only if every entry is available or is an en-to-en dictionary; since && binds
		// tighter than ||, the test reads isAvailable() || (en && en). An empty currentMeanings
		// also leaves it true.
		boolean noAvailable = true;
		for (DictionaryEntry entry : currentMeanings) {
			if (entry.dictionary.isAvailable()
					|| entry.dictionary.sourceLang.equals("en")
					&& entry.dictionary.targetLang.equals("en")) {
				continue;
			}
			noAvailable = false;
		}
		if (noAvailable) {
			String deviceLang = DictBoxApp.getInstance().getLanguageCode();
			String sourceLang = "en";
			String targetLang = "en";
			// Device language is not English. The default pair is deviceLang to en, flipped to en
			// to deviceLang when the word best matches English. For example, with "fr" and an
			// English word the result is en to fr. With no match it is fr to en.
			if (deviceLang != null && !deviceLang.equals("en")) {
				sourceLang = deviceLang;
				targetLang = "en";

				String foundLang = DictionaryManager.getInstance().findBestMatch(currentWord,
						Arrays.asList("en", deviceLang));
				if (foundLang == null) {
					foundLang = deviceLang;
				}
				if (foundLang.equals("en")) {
					targetLang = deviceLang;
					sourceLang = "en";
				}
			} else {
				sourceLang = "en";
				targetLang = "en";
				String foundLang = DictionaryManager.getInstance().findBestMatch(currentWord,
						Arrays.asList("en"));
				if (foundLang != null && foundLang.equals("en")) {
					List<String> targetLangs = DictionaryManager.getInstance().getTargetLanguages(true);

					if (targetLangs != null && targetLangs.size() > 0) {
						targetLang = targetLangs.get(0);
					}

				} else {
					List<String> langs = DictionaryManager.getInstance().getLanguages(true);
					// Adds "en" straight into the list returned by getLanguages(true).
					langs.add("en");
					foundLang = DictionaryManager.getInstance().findBestMatch(currentWord, langs);
					if (foundLang != null) {
						sourceLang = foundLang;

					}
				}
			}
			// An en-to-en pair adds nothing. Any other pair is inserted at index 0, so the online
			// result is listed before local dictionaries.
			if (!sourceLang.equals("en") || !targetLang.equals("en")) {
				DictionaryEntry dictEntry = new DictionaryEntry();
				dictEntry.word = currentWord;
				OnlineTranslatorDictionary onlineDictionary = new OnlineTranslatorDictionary(this,
						sourceLang, targetLang, true);
				dictEntry.dictionary = onlineDictionary;
				dictEntry.definitionHtml = onlineDictionary.getDefinitionHtml(currentWord);
				currentMeanings.add(0, dictEntry);
			}
		}
	}

	/**
	 * Either view may be missing from the layout, so each one is null-checked.
	 */
	private void hideOptionalViews() {
		// Safely hide optional views if they were found
		if (searchEditText != null) {
			searchEditText.setVisibility(View.GONE);
		}

		if (adContainer != null) {
			adContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Use mainWebView for lookup. If currentWord is empty, hide all the views related.
	 */
	public void lookupWord(boolean isNew, boolean showWordList) {
		performLookup(isNew, showWordList, true, false);
	}

	public void performLookup(boolean isNew, boolean showWordList, boolean showLoading,
			boolean doubleTapSearch) {
		setupTabs();

		hideKeyboard();

		// Reset loading state so we can show the WebView again
		setLoading(false);
		showTextPanel();

		// currentWord must be non-null here. An empty word skips the lookup and only hides the
		// optional views.
		if (currentWord.length() > 0) {
			loadPictureDict(currentWord, false);
			clearBookmarks();
			setTitle(currentWord);
			if (isNew) {
				// set new word to the history list
				WordListManager.getInstance().addWordToHistory(currentWord);
				// Points the word index at the last history slot.
				setWordIndex(WordListManager.getInstance().history.count() - 1);
			}
			// The reminder prompt is only considered once history holds 10 or more words.
			// showWordReminderDialog itself limits it to one ask.
			if (WordListManager.getInstance().history.count() >= 10) {

				showWordReminderDialog();
			}

			updateStarIcon();
			DictionaryManager dictManager = DictionaryManager.getInstance();
			currentMeanings = dictManager.searchAll(currentWord);
			// Any failure while adding the online pair is printed and ignored, so the lookup
			// continues with local results only.
			try {
				addDefaultLanguagePair();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
			// Outside bookmark mode the meaning page is loaded by URL. In bookmark mode the
			// meanings are rendered directly into mainWebView.
			if (bookmarkMode == false) {
				mainWebView.loadUrl(getMeaningPageUrl());
			} else {
				showMeanings(currentMeanings, mainWebView, currentWord, showLoading);
			}

			String langCode = dictManager.findLanguage(currentWord);
			// An English detection is replaced by the selected language before speaking.
			if (langCode != null && langCode.equals("en")) {
				langCode = DictBoxUtils.getSelectedLanguage();
			}
			playSound(currentWord, langCode, doubleTapSearch, false, 5, null);
			refreshViews(false, true, false);
			DictBoxApp.onActionPerformed();
			DictBoxApp.getInstance().showFullAdForActivity(this);

		} else {

			hideOptionalViews(); // Use safe wrapper
		}
	}

	public void lookupFromInput(boolean showWordList) {

		// Lookups from the input field go to secondWebView. The history entry is the raw input
		// text, and the index is set to currentPosition rather than to the last history slot.
		if (searchInput.getText() != null) {
			setLoading(true);
			secondWebView.loadUrl(getMeaningPageUrl());
			WordListManager.getInstance().addWordToHistory(searchInput.getText().toString());
			setWordIndex(currentPosition);
			// Speech plays only when showWordList is true, with no language given; the same flag
			// is passed as playSound's third argument.
			if (showWordList) {
				String word = searchInput.getText().toString();
				playSound(word, null, showWordList, false, 5, null);
			}
			DictBoxApp.onActionPerformed();
			DictBoxApp.getInstance().showFullAdForActivity(this);

		}
	}

	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Both fields are optional and may be null, so each is checked before its window token is
		// used.
		if (searchEditText != null) {
			inputManager.hideSoftInputFromInputMethod(searchEditText.getWindowToken(), 0);
		}
		if (searchInput != null) {
			inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	}

	public void setViewMode(ViewMode mode, boolean withAnimation) {
		applyViewMode(mode, false, withAnimation, true);
	}

	public void applyViewMode(ViewMode mode, boolean showContent, boolean withAnimation,
			boolean updateUI) {

		// Views are refreshed only when animation or a UI update is requested. Otherwise the call
		// does nothing.
		if (withAnimation || updateUI) {
			refreshViews(showContent, updateUI, false);
		}
	}

	public void refreshViews(boolean showMeaning, boolean showTabs, boolean animated) {

		// Showing the meaning also hides the tabs. When not showing it, the content is hidden only
		// if a word is set, so with an empty word its visibility is left unchanged.
		if (showMeaning) {
			contentContainer.setVisibility(View.VISIBLE);
			if (tabLayout != null)
				tabLayout.setVisibility(View.GONE);
		} else {
			if (currentWord != null && !currentWord.equals("")) {
				contentContainer.setVisibility(View.GONE);

			}
		}

		// An animated refresh puts the shared result adapter back in NORMAL mode.
		if (animated) {
			// Swap adapter
			setResultAdapter(getWordAdapter(), ViewMode.NORMAL);
		}

	}

	public JSONArray loadHistoryJson() {
		// A missing key or a value of the wrong type yields an empty array, so callers never
		// receive null.
		try {
			JSONArray array = DictBoxApp.getPreferences().getJSONArray(
					AppKeys.onlineDictDataDirKey);
			return array;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new JSONArray();
		}

	}

	public ResultAdapter getWordAdapter() {
		// Created lazily with no items. The same instance is returned on every later call.
		if (resultAdapter == null) {
			resultAdapter = new ResultAdapter(this, new WordItem[0]);
		}
		return resultAdapter;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after state restore so the drawer toggle matches whether the drawer is open.
		drawerToggle.syncState();
	}

	void openFlashCards() {
		Intent activity = new Intent(this, ListFlashCardActivity.class);
		startActivity(activity);
	}

	public void openFloatingWindow() {
		DictBoxApp.onActionPerformed();
		// The floating service starts from onSyncStart of the full-ad callback. Finish and error
		// do nothing.
		DictBoxApp.getInstance().tryShowFullAd(false, false, new SyncCallback() {
			@Override
			public void onSyncStart() {
				Intent svc = new Intent(getApplicationContext(), ServiceFloating.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean(AppKeys.showServiceFloatingKey, true);
				svc.putExtras(bundle);
				startService(svc);
			}

			@Override
			public void onSyncFinish() {

			}

			@Override
			public void onSyncError() {

			}
		}, this);

	}

	private void openBackupSync() {
		Intent activity = new Intent(this, BackupSyncActivity.class);
		startActivity(activity);
	}

	private void openTranslatorApp2() {
		if (DictBoxApp.isPackageInstalled(getAdmobBannerSize(), this)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getAdmobBannerSize());
			if (intent != null) {
				// We found the activity now start the activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			// Ask to install the translator app
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						try {
							// If no app can handle the market URI, the exception is swallowed and
							// nothing happens.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="
									+ getAdmobBannerSize()));
							startActivity(intent);
						} catch (Exception ex) {

						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_translator))
					.setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no), dialogClickListener)
					.show();
		}

	}

	private void openVoiceTranslatorApp() {
		if (DictBoxApp.isPackageInstalled(getAltTranslatorPackage(), this)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					getAltTranslatorPackage());
			if (intent != null) {
				// We found the activity now start the activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			// Ask to install the voice translator app
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="
									+ getAltTranslatorPackage()));
							startActivity(intent);
						} catch (Exception ex) {

						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_voice_translator))
					.setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no), dialogClickListener)
					.show();
		}

	}

	private void openPhotoTranslatorApp() {
		if (DictBoxApp.isPackageInstalled(getOcrPackage(), this)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getOcrPackage());
			if (intent != null) {
				// We found the activity now start the activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}

		} else {
			// Ask to install the photo translator app
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + getOcrPackage()));
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_photo_translator))
					.setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no), dialogClickListener)
					.show();
		}

	}

	

	private String getAppVersionInfo() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		String appID = context.getPackageName();
		// "1.0" is kept if the package info cannot be read. The Android line reports
		// Build.VERSION.RELEASE.
		String versionName = "1.0";
		String versionCode = Build.VERSION.RELEASE;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		String info = "Version: " + versionName + "\nAppId: " + appID + "\nAndroid version: "
				+ versionCode + "\n";
		return info;
	}

	private void buildNavigationMenu(boolean addAdView,
			List<org.arasthel.googlenavdrawermenu.a.c> adLists) {
		// Items are added in the order they appear in the drawer.
		List<org.arasthel.googlenavdrawermenu.a.c> actionCategories = new ArrayList<org.arasthel.googlenavdrawermenu.a.c>();

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 0, "Dict Box", "",
				R.drawable.product_logo_144dp));

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 3, "", "",
				R.drawable.ic_action_setting));

		// The remove-ads item and the row after it are only for users who have not upgraded.
		if (!DictBoxApp.isUpgraded()) {

			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(3, 1,
					getString(R.string.remove_ads), "", R.drawable.ic_action_bank_blue));
			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 4, "", "",
					R.drawable.ic_action_setting));
		}
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(1, 1,
				getString(R.string.wordbook), "", R.drawable.ic_action_bookmark_blue));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(17, 1,
				getString(R.string.camera_lookup), "", R.drawable.ic_action_camera_blue));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(9, 1,
				getString(R.string.review_words_pics), "", R.drawable.ic_action_slide_show));
		// Only on Jelly Bean and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(10, 1,
					getString(R.string.word_reminder), "", R.drawable.ic_action_reminder));
		}

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 4, "", "",
				R.drawable.ic_action_setting));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(22, 1,
				getString(R.string.voice_translator), "",
				R.drawable.ic_icon_voice_translator_blue));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(21, 1,
				getString(R.string.photo_translator), "", R.drawable.ic_action_photo_blue));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(12, 1,
				getString(R.string.translatebox), "", R.drawable.ic_action_translate_blue));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 4, "", "",
				R.drawable.ic_action_setting));

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(4, 1,
				getString(R.string.quick_search_window), "", R.drawable.ic_action_quick_search_blue));
		// Only below API 29.
		if (Build.VERSION.SDK_INT < 29) {
			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(14, 1,
					getString(R.string.live_translation), "", R.drawable.ic_action_live_translate));
		}
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(23, 1,
				"Offline Translator Data", "", R.drawable.ic_action_download_offline));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 4, "", "",
				R.drawable.ic_action_setting));

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(7, 1,
				getString(R.string.manage_dicts), "", R.drawable.ic_action_managedict));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(16, 1,
				getString(R.string.backup_sync), "", R.drawable.ic_action_sync));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(5, 1,
				getString(R.string.settings), "", R.drawable.ic_action_setting));

		boolean isSeperator = false;
		// adLists is read only when addAdView is set and the user has not upgraded. An empty list
		// adds nothing.
		if (addAdView && !DictBoxApp.isUpgraded() && adLists.size() > 0) {
			// The first ad goes in at index 2, right after the first two items. Ads 1 and 2 are
			// appended at the end, so at most three are shown. For example, 5 ads give ad 0 at
			// index 2, then ads 1 and 2 at the end, then the more-apps item.
			actionCategories.add(2, adLists.get(0));
			for (int i = 1; i < adLists.size(); i++) {
				actionCategories.add(adLists.get(i));
				isSeperator = true;
				if (i == 2) {
					break;
				}

			}
			// The more-apps item appears only when some ads were left out, which means more than
			// 3.
			if (adLists.size() > 3) {
				isSeperator = true;
				actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(11, 1,
						getString(R.string.more_app), "", R.drawable.ic_action_moreapp));
			}

		}

		// This extra row is added only when at least one ad was appended at the end. A single ad
		// leaves it out.
		if (isSeperator) {

			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(-1, 4, "", "",
					R.drawable.ic_action_setting));
		}
		// Restore purchases is offered only to users who have not upgraded.
		if (!DictBoxApp.isUpgraded()) {
			actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(20, 1,
					getString(R.string.restore_iap), "", R.drawable.ic_action_restore));
		}
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(19, 1,
				getString(R.string.app_policy), "", R.drawable.ic_action_privacy));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(13, 1,
				getString(R.string.email_developer), "", R.drawable.ic_action_message));
		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(2, 1,
				getString(R.string.share_dictbox), "", R.drawable.ic_action_share));

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(15, 1,
				"Facebook Page", "", R.drawable.ic_action_facebook));

		actionCategories.add(new org.arasthel.googlenavdrawermenu.a.c(6, 1,
				getString(R.string.rate_dictbox), "", R.drawable.ic_action_rating));

		org.arasthel.googlenavdrawermenu.a.a_2 arrayAdapter = new org.arasthel.googlenavdrawermenu.a.a_2(
				getApplicationContext(), actionCategories);
		navigationDrawer.setCustomAdapter(arrayAdapter);
	}

	@Override
	public void setTitle(CharSequence text) {
		// Writes to the custom action bar title, and also hides the search field and ad container
		// on every call.
		actionBarTitle.setText(text);

		// Ensure views are hidden immediately
		if (searchEditText != null) {
			searchEditText.setVisibility(View.GONE);
		}
		if (adContainer != null) {
			adContainer.setVisibility(View.GONE);
		}
	}

	public enum ViewMode {
		NORMAL, HISTORY, BOOKMARKS
	}
}
