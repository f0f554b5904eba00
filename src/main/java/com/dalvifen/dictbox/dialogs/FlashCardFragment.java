/*
 * Shows one flash card for a word, either as a picture or as dictionary meanings rendered in a
 * WebView, and switches between the two with a global image/text flag held on DictBoxApp, so every
 * card shares that flag. The WebView loads a bundled page first, and once the page finishes
 * loading it calls showMode to pick the view. When the card becomes visible in text mode,
 * MeaningTask builds the meaning HTML off the UI thread and stores it as an escaped JavaScript
 * call in pendingMeaningScript. That script is injected either when the task finishes or later,
 * when showMeaningWebView runs, whichever comes after the page is in meaning mode. Sound playback
 * completion arrives through EventBus while the fragment is started.
 */
package com.dalvifen.dictbox.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DefaultDictionary;
import com.dalvifen.dictbox.DefaultDictionary.LookupListener;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryEntry;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageCache;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.model.SoundCompleteEvent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
public class FlashCardFragment extends Fragment implements OnClickListener, LookupListener {

	// Watches the meaning page load so the card picks its view only after the page's scripts
	// exist.
	@SuppressLint("SetJavaScriptEnabled")
	public class FlashCardWebViewClient extends WebViewClient {
		/**
		 * Returning false lets the WebView load every URL itself; the URL is only logged.
		 */
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(logTag, "shouldOverrideUrlLoading "
					+ url);

			return false;
		}

		/**
		 * Only the flash card page triggers showMode, with no delay, using the current global
		 * image flag.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url.contains("meaning_flashcard.html")) {
				// page load
				showMode(isImageMode(), false);
			}

		}
	}

	// Builds the meaning script in the background, then injects it on the UI thread if the page is
	// already in meaning mode.
	private class MeaningTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return computeMeaning(params);
		}

		// can use UI thread here
		protected void onPostExecute(String result) {
			showMeaningLoaded(result);
		}

		/**
		 * Shows the page's loading indicator, passing 'img-loading' to showFlashCardIndicator,
		 * before the lookup starts; skipped if the WebView was already destroyed.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String arg = "img-loading";
			String script = String.format(
					"javascript:showFlashCardIndicator('%s');", arg);
			if (meaningWebView != null) {
				meaningWebView.loadUrl(script);
			}

		}

		/**
		 * Runs on the worker thread; the real result is the side effect on pendingMeaningScript,
		 * and the returned empty string is ignored.
		 */
		protected String computeMeaning(String... params) {
			loadMeaningContent();
			return "";
		}

		/**
		 * If isMeaningMode is still false here, showMeaningWebView applies the pending script
		 * later instead, so the meaning is not lost in either order.
		 */
		protected void showMeaningLoaded(String result) {
			if (isMeaningMode) {
				String arg = "img-loading";
				String script = String.format(
						"javascript:hideFlashCardIndicator('%s');", arg);
				if (meaningWebView != null) {
					meaningWebView.loadUrl(script);
					meaningWebView.loadUrl(pendingMeaningScript);
				}

			}

		}
	}

	LayoutInflater inflater;
	// Set by the creator before the view is built; used for the label, image, lookup, sound and
	// bookmark.
	public String word;
	// Passed back to the activity when the bookmark button is clicked.
	public int position;
	ImageView imageView;
	ProgressBar soundProgress;
	ProgressBar loadingProgress;
	ImageView bookmarkButton;
	WebView meaningWebView;
	ViewGroup rootView;
	ImageView soundButton;
	ImageView changeImageButton;
	// Per-card cache, switched into flash card mode in onCreate before any image lookup.
	ImageCache imageCache = new ImageCache();
	MeaningTask meaningTask;
	// Timestamp of the last sound request from the button; a completion event must carry the same
	// value to restore the button.
	long soundRequestTime;
	String logTag = "FlashCardFragment";
	boolean isTouched = false;
	boolean isMeaningMode = false;
	// Read from assets once per fragment instance; its __DICT_*__ placeholders are filled for each
	// dictionary entry.
	String meaningTemplate = DictBoxUtils
			.readAssetFile("js/meaning_template_flashcard.html");
	// Empty until loadMeaningContent runs; an empty value tells showMeaningWebView there is
	// nothing to inject yet.
	String pendingMeaningScript = "";

	private boolean isImageMode() {
		return DictBoxApp.getInstance().showImage;
	}

	// Flips the app-wide flag, so the change carries over to cards shown later.
	private void toggleImageMode() {
		boolean showImage = DictBoxApp.getInstance().showImage;
		DictBoxApp.getInstance().showImage = !showImage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		imageCache.flashCardMode = true;
	}

	public FlashCardFragment() {

	}

	// Decodes the cached file only if it exists on disk; otherwise the image view keeps whatever
	// it showed before.
	void loadImage() {
		String jpgImageFilePath = ImageCache.getImagePath(word);
		File imgFile = new File(jpgImageFilePath);
		if (imgFile.exists()) {

			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
					.getAbsolutePath());
			imageView.setImageBitmap(myBitmap);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView;
		this.inflater = inflater;
		rootView = (ViewGroup) inflater.inflate(R.layout.flashcard_adapter,
				container, false);

		imageView = (ImageView) rootView.findViewById(R.id.imgViewFlashCard);
		imageView.setOnClickListener(this);

		soundButton = (ImageView) rootView.findViewById(R.id.imgSound);
		soundButton.setOnClickListener(this);
		soundProgress = (ProgressBar) rootView
				.findViewById(R.id.soundProgressBar);
		loadingProgress = (ProgressBar) rootView
				.findViewById(R.id.loadingProgressBar);

		bookmarkButton = (ImageView) rootView.findViewById(R.id.imgBookMark);
		bookmarkButton.setOnClickListener(this);

		this.rootView = (ViewGroup) rootView;

		updateBookmarkIcon();
		meaningWebView = (WebView) rootView.findViewById(R.id.webViewMeaning);
		meaningWebView.setWebChromeClient(new WebChromeClient());
		meaningWebView.getSettings().setAllowFileAccess(true);
		meaningWebView.setWebViewClient(new FlashCardWebViewClient());
		meaningWebView.getSettings().setJavaScriptEnabled(true);

		// Reports finger down and up on the meaning page to the activity.
		meaningWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setTouchState(true);

					break;
				case MotionEvent.ACTION_UP:
					setTouchState(false);

					break;
				}
				// Returning false leaves the event to the WebView, so scrolling and taps inside
				// the page still work.
				return false;
			}
		});
		meaningWebView.loadUrl("file:///android_asset/js/meaning_flashcard.html");

		TextView tv = (TextView) rootView.findViewById(R.id.tv_Word);
		tv.setText(word);
		FlashCardActivity activity = (FlashCardActivity) getActivity();
		if (activity != null) {
			// Any positive hideWordMode from the activity hides the word label.
			if (activity.hideWordMode > 0) {
				// hide the word
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}

		changeImageButton = (ImageView) rootView
				.findViewById(R.id.imgChangeImage);
		if (activity != null) {
			// The change-image button is shown only when the activity has no image background and
			// the card is in image mode.
			if (activity.isImageBackground()) {
				changeImageButton.setVisibility(View.GONE);
			} else {
				if (isImageMode()) {
					changeImageButton.setVisibility(View.VISIBLE);
				} else {
					// not shown image as text only mode
					changeImageButton.setVisibility(View.GONE);
				}
			}
		}

		changeImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlashCardActivity activity = (FlashCardActivity) getActivity();
				if (activity != null) {
					activity.changeImage(word);
				}

			}

		});
		return rootView;
	}

	// No-op once the fragment is detached and getActivity returns null.
	private void setTouchState(boolean isTouched) {
		FlashCardActivity activity = (FlashCardActivity) getActivity();
		if (activity != null) {
			activity.setTouching(isTouched);
		}

	}

	// Green tick when the remembered list holds the word; a null or empty word leaves the icon as
	// laid out.
	private void updateBookmarkIcon() {
		if (word != null && word.length() > 0) {
			if (WordListManager.getInstance().remembered.containsWord(word)) {
				bookmarkButton.setImageResource(R.drawable.ic_action_tick_green);

			} else {
				bookmarkButton.setImageResource(R.drawable.ic_action_tick);
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	// Image mode hides the WebView and shows the cached or downloaded picture; text mode does the
	// reverse and injects the meaning. Each view is null-checked because this can run after
	// onDestroy cleared the WebView.
	public void showMode(boolean showImage, boolean delay) {
		if (showImage) {

			if (delay) {
				if (meaningWebView != null) {
					meaningWebView.setVisibility(View.GONE);
				}
				if (imageView != null) {
					imageView.setVisibility(View.VISIBLE);

					loadImageOrDownload();

				}
			} else {
				if (meaningWebView != null) {
					meaningWebView.setVisibility(View.GONE);
				}
				if (imageView != null) {
					imageView.setVisibility(View.VISIBLE);

					loadImageOrDownload();

				}
			}
		} else {

			if (delay) {

				if (imageView != null) {
					imageView.setVisibility(View.GONE);
				}
				if (meaningWebView != null) {
					meaningWebView.setVisibility(View.VISIBLE);
					showMeaningWebView();
				}

			} else {
				if (imageView != null) {
					imageView.setVisibility(View.GONE);
				}
				if (meaningWebView != null) {
					meaningWebView.setVisibility(View.VISIBLE);
					showMeaningWebView();
				}
			}
		}

	}

	// Switches the page into flash card mode and marks meaning mode, then injects a meaning
	// already built by MeaningTask and hides the loading indicator.
	private void showMeaningWebView() {
		meaningWebView.loadUrl("javascript:setFlashCardMode()");
		isMeaningMode = true;
		if (!pendingMeaningScript.equals("")) {
			String arg = "img-loading";
			String script = String.format(
					"javascript:hideFlashCardIndicator('%s');", arg);
			meaningWebView.loadUrl(script);
			meaningWebView.loadUrl(pendingMeaningScript);
		}
	}

	// For each entry it parses the definition with Jsoup, drops images, fills the template and
	// appends the block, giving one block per kept entry.
	public String buildMeaningHtml(List<DictionaryEntry> results, String word) {
		String html = "";
		for (DictionaryEntry entry : results) {
			if (entry.dictionary.isAvailable()) {
				continue;
			}
			Document document = Jsoup.parse(entry.definitionHtml);
			Elements imgs = document.select("img");
			for (Element img : imgs) {
				boolean remove = true;

				if (img.attr("class") != null) {
					// An image is kept only when its class starts with "db": "db-icon" has index 0
					// and stays, while "pic db" gives 4 and is removed.
					if (img.attr("class").indexOf("db") == 0) {
						remove = false;

					}
				}
				if (remove) {
					img.remove();
				}
			}
			String content = document.html();

			// Fills the template with the dictionary id, dictionary name, entry word and cleaned
			// definition.
			String html_content = meaningTemplate
					.replace("__DICT_ID__", entry.dictionary.getDictionaryId())
					.replace("__DICT_NAME__", entry.dictionary.getDictionaryName())
					.replace("__DICT_WORD__", entry.word)
					.replace("__DICT_MEANING__", content);
			html += html_content;

		}
		return html;
	}

	void loadMeaningContent() {
		List<DictionaryEntry> results = DictionaryManager.getInstance()
				.search(word, false);

		String html = buildMeaningHtml(results, word);
		// Escaping lets the HTML sit inside the single-quoted JavaScript string below without its
		// quotes or line breaks ending the literal.
		html = StringEscapeUtils.escapeEcmaScript(html);

		pendingMeaningScript = String.format(
				"javascript:setMeaningContent('%s','%s');", html, "");

	}

	// A cache hit shows the file at once; a miss starts a download and shows the spinner until
	// downloadListener runs.
	private void loadImageOrDownload() {
		boolean hasImage = imageCache.hasImage(word);

		if (hasImage) {
			loadImage();
		} else {
			// Reports a touch to the activity during the download; downloadListener clears it when
			// the lookup finishes.
			setTouchState(true);
			imageCache.downloadImage(word, downloadListener);
			if (loadingProgress != null) {
				loadingProgress.setVisibility(View.VISIBLE);
			}

		}
	}

	// Each time the card becomes visible in text mode a fresh MeaningTask is started; image mode
	// defers it until the user taps the image.
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// load meaning

			if (isImageMode() == false) {
				meaningTask = new MeaningTask();
				meaningTask.execute("");
			}

			preloadSound();

		}

	}

	// Asks SpeechPlayer to play the word with request time 0 and false as the flag, only when a
	// dictionary language is found for it.
	private void preloadSound() {
		if (DictionaryManager.getInstance().findLanguage(word) != null) {
			SpeechPlayer.getInstance().playSound(word, false, 0);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pauses and destroys the WebView before clearing the field; later callbacks then find it null.
		pauseWebView();
		if (meaningWebView != null) {
			meaningWebView.destroy();
		}
		meaningWebView = null;
		downloadListener = null;
		if (meaningTask != null) {
			meaningTask.cancel(true);
		}
	}

	// Calls WebView.onPause through reflection; each listed failure is printed and ignored so
	// onDestroy continues.
	private void pauseWebView() {
		 try {
			 if (meaningWebView != null) {
				 Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])
						 null).invoke(meaningWebView, (Object[]) null);
			 }
		 } catch (IllegalAccessException e) {
		 e.printStackTrace();
		 } catch (IllegalArgumentException e) {
		 e.printStackTrace();
		 } catch (InvocationTargetException e) {
		 e.printStackTrace();
		 } catch (NoSuchMethodException e) {
		 e.printStackTrace();
		 } catch (ClassNotFoundException e) {
		 e.printStackTrace();
		 }
	}

	@Override
	public void onClick(View v) {

		// Tapping the image flips the shared mode and redraws this card with the delay flag set.
		if (v.getId() == R.id.imgViewFlashCard) {
			toggleImageMode();
			// a card first shown in image mode has no meaning built yet
			if (!isImageMode() && meaningTask == null) {
				meaningTask = new MeaningTask();
				meaningTask.execute("");
			}
			showMode(isImageMode(), true);
		}
		if (v.getId() == R.id.imgSound) {

			// Without a language for the word, the activity is asked to offer a dictionary
			// download instead of playing.
			if (DictionaryManager.getInstance().findLanguage(word) == null) {
				FlashCardActivity activity = (FlashCardActivity) getActivity();
				if (activity != null) {
					activity.requestDictionaryDownload(word);
				}

			} else {
				if (soundButton != null && soundProgress != null) {
					soundButton.setVisibility(View.GONE);
					soundProgress.setVisibility(View.VISIBLE);
				}
				// The new request time lets onMessageEvent ignore completions of earlier requests.
				soundRequestTime = System.currentTimeMillis();
				SpeechPlayer.getInstance().playSound(word, true, soundRequestTime);
			}

		}
		if (v.getId() == R.id.imgBookMark) {
			// Sets the app-wide paused flag before handing the bookmark to the activity.
			DictBoxApp.getInstance().paused = true;
			FlashCardActivity activity = (FlashCardActivity) getActivity();
			if (activity != null) {
				activity.onBookmarkClicked(position, word);
			}

		}

	}

	// Runs when an image download ends, whether or not it succeeded; loadImage then shows the file
	// only if it was saved.
	DefaultDictionary.LookupListener downloadListener = new DefaultDictionary.LookupListener() {

		@Override
		public void onLookupStarted(DefaultDictionary dictionary, String word) {

		}

		@Override
		public void onLookupDoneDetailed(DefaultDictionary dictionary,
				String word, Object data, boolean isSuccess) {

			loadImage();
			setTouchState(false);
			if (loadingProgress != null) {
				loadingProgress.setVisibility(View.GONE);
			}

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so sound events posted while stopped are not
		// delivered.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {

		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	// Called when a SoundCompleteEvent is posted
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SoundCompleteEvent event) {
		// Only the completion of the latest button request swaps the progress bar back to the
		// sound button.
		if (soundRequestTime == event.requestTime) {
			if (soundButton != null && soundProgress != null) {
				soundButton.setVisibility(View.VISIBLE);
				soundProgress.setVisibility(View.GONE);
			}
		}

	}

	// The fragment's own LookupListener callbacks do nothing; image downloads report to
	// downloadListener instead.
	@Override
	public void onLookupStarted(DefaultDictionary dictionary, String word) {

	}

	@Override
	public void onLookupDoneDetailed(DefaultDictionary dictionary,
			String word, Object data, boolean isSuccess) {

	}

}
