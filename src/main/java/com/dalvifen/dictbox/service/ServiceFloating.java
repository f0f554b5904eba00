/*
 * Runs an Android foreground service that keeps a draggable floating icon over other apps and
 * opens an overlay search dialog for dictionary lookups. Clipboard changes either show the icon or
 * open the dialog directly, and dropping the icon on a close bar stops the service. Typed text
 * goes through a debounced background suggestion search. A chosen word goes through performSearch,
 * which gathers entries from DictionaryManager, builds HTML and pushes it into a WebView page
 * through javascript: URLs. Clicks inside that page come back as custom URL schemes. Pronunciation
 * downloads a cached sound file per language and falls back to text-to-speech. The icon position
 * and dialog size are shared through lastFloatingParams and dialogWidth/dialogHeight and are
 * persisted in preferences.
 */
package com.dalvifen.dictbox.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.BaseDictionary;
import com.dalvifen.dictbox.DefaultDictionary;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryEntry;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordHit;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.Record;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The service is its own listener for text-to-speech start-up, Enter on the word input, clicks on
 * both the suggestion list and the menu list, and raw touches forwarded by SearchDialog. The
 * shared methods branch on which view or source called them.
 */
public class ServiceFloating extends Service implements TextToSpeech.OnInitListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, SearchDialog.SearchDialogListener {

	public static int buildYear = 2019;

	/**
	 * Handles navigation inside the meanings page. Two custom schemes carry clicks from the page's
	 * scripts back to Java, and finishing the template page triggers rendering of any meanings
	 * already prepared.
	 */
	public class MeaningWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.indexOf("bword://") >= 0) {
				String word = Uri.decode(url.replace("bword://", ""));
				String punctuationMarks[] = { ".", ",", "?", "'", "\"", ";", ":", "!", "|", "/" };
				for (String mark : punctuationMarks) {
					word = word.replace(mark, "");
				}
				currentWord = word;
				if (wordInput != null)
					wordInput.setText(currentWord);
				// Word-link searches are not added to history, do not force the input text and do
				// not pronounce.
				performSearch(false, false, false, false);
				// Returning true stops the WebView from trying to load the custom URL itself.
				return true;
			}

			if (url.contains("dbevent://")) {
				String s = url.replace("dbevent://", "");
				String[] parts = s.split("&");
				String event = parts[0];
				String param = null;
				if (parts.length > 1) {
					param = parts[1];
				}
				if (event.equals("onDictSpeakerClicked")) {
					onDictSpeakerClicked(meaningView, param);
				}

				if (event.equals("webview_onWLinkClicked")) {
					onWordLinkClicked(meaningView, param);
				}

                if (event.equals("onMeaningLoaded")) {
                    scrollToTop(meaningView, param);
                }

				if (event.equals("webview_onExSpeakerClicked")) {
					onExampleSpeakerClicked(meaningView, param);
				}

				if (event.equals("webview_onTranslatorSpeakerClicked")) {
					onTranslatorSpeakerClicked(meaningView, param);
				}

				// Every dbevent URL is consumed, including unknown event names, so none of them
				// reach normal navigation.
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * The parameter is URI-encoded JSON with "lang" and "sentences". optString yields ""
		 * rather than null for a missing key, so the null check below only stops the case where
		 * parsing threw. The sentences are played with autoplay on and no warning.
		 */
		public void onTranslatorSpeakerClicked(WebView view, String json) {
			String lang = null;
			String sentences = null;
			try {
				JSONObject jsonObject = new JSONObject(Uri.decode(json));
				lang = jsonObject.optString("lang");
				sentences = jsonObject.optString("sentences");
			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}

			if (lang == null || sentences == null)
				return;
			loadAndPlaySound(sentences, lang, true, false);

		}

		/**
		 * Clicks less than 1000 ms after the previous one are dropped. lastMeaningTime is
		 * refreshed on every call, including dropped ones, so a burst of clicks keeps extending
		 * the quiet period. An accepted click runs its search 500 ms later on the calling thread's
		 * looper.
		 */
		public void onWordLinkClicked(WebView view, String json) {
			Date time_now = new Date();
			long diff = 0;
			if (lastMeaningTime != null) {
				diff = time_now.getTime() - lastMeaningTime.getTime();
			}
			boolean prevent = false;
			if (lastMeaningTime != null && Math.abs(diff) < 1000) {
				prevent = true;
			}
			lastMeaningTime = new Date();
			if (prevent == true) {
				return;
			}

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// The delayed run is skipped when previousMeaningTime is set and lies within
					// 1000 ms of now.
					if (previousMeaningTime != null) {
						Date time_now = new Date();
						long diff = time_now.getTime() - previousMeaningTime.getTime();
						Log.v("", "diff: " + diff);
						if (Math.abs(diff) < 1000) {
							return;
						}
					}

					List<String> wordPair = new ArrayList<String>();

					try {
						// The parameter is a URI-encoded JSON array of strings. A parse failure is
						// only logged and leaves the list short.
						JSONArray array = new JSONArray(Uri.decode(json));

						for (int index = 0; index < array.length(); ++index) {
							String word_pair = array.optString(index);
							if (word_pair != null) {
								wordPair.add(word_pair);
							}
						}
					} catch (Exception ex) {
						Log.v("", "exc: " + ex.toString());
					}

					// Index 1 is the word to look up, so the array must hold at least two entries.
					// Unlike word links, strip only trims the listed marks at both ends, so
					// "don't." becomes "don't".
					String actualWord1 = wordPair.get(1);
					actualWord1 = org.apache.commons.lang3.StringUtils.strip(actualWord1, ".,?'\";:!|/");
					currentWord = actualWord1;
					if (wordInput != null)
						wordInput.setText(currentWord);
					// Unlike word links, these searches are added to history.
					performSearch(true, false, false, false);
				}
			}, 500);

		}

		/**
		 * Only "lang" is read from the JSON; the word spoken is always currentWord, not any
		 * example text.
		 */
		public void onExampleSpeakerClicked(WebView view, String json) {
			String lang = null;
			try {
				JSONObject jsonObject = new JSONObject(Uri.decode(json));
				lang = jsonObject.optString("lang");
			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}

			if (lang == null)
				return;
			loadAndPlaySound(currentWord, lang, true, false);

		}

		/**
		 * The parameter is a dictionary id. When that dictionary has no source language, lang
		 * stays null, loadAndPlaySound infers it from the word, and warnings are shown in that
		 * case.
		 */
		public void onDictSpeakerClicked(WebView view, String dictId) {
			String word = currentWord;
			BaseDictionary dict = DictionaryManager.getInstance().findDict(dictId);
			if (dict == null)
				return;
			String lang = dict.sourceLang;
			boolean showResult = lang == null;
			loadAndPlaySound(word, lang, true, showResult);
		}

		/**
		 * pageLoaded becomes true only when meaningView finishes loading the flashcard template.
		 * Any meanings prepared while the page was loading are rendered here. Loading any other
		 * URL clears the flag, so performSearch reloads the template instead of calling its
		 * scripts.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (view == meaningView) {
				if (url.equals(getFlashcardUrl())) {
					pageLoaded = true;
					renderMeaning(meanings, meaningHtml, view, currentWord, false, 1);
				} else {
					pageLoaded = false;
				}
			}

		}

	}

	private WindowManager windowManager;
	private ImageView floatingIcon;
	private ImageView closeIcon;
	private LinearLayout floatingContainer;
	/**
	 * The icon window layout. The same object is also held by lastFloatingParams and by the icon's
	 * touch listener, so a drag changes all three at once.
	 */
	WindowManager.LayoutParams floatingParams;
	WindowManager.LayoutParams dialogParams;
	private WindowManager.LayoutParams closeParams;
	/**
	 * The icon position captured at touch-down. It is restored when the icon is dropped on the
	 * close bar, so the saved position is where the drag started.
	 */
	private int savedX, savedY;
	private ImageView moveHandle, resizeHandle;
	SmoothProgressBar loadingBar;
	RelativeLayout headerView;
	FrameLayout contentView;
	EditText wordInput;
	/**
	 * Read by the delayed word-link search to skip a search that follows closely after this time.
	 */
	Date previousMeaningTime;
	/**
	 * Time of the last word-link click, used for its 1000 ms throttle.
	 */
	Date lastMeaningTime;
	ListView wordList;
	ListView menuList;
	WebView meaningView;
	WebView onlineWebView;
	String currentWord;
	String meaningTemplate;
	Animation showAnimation;
	/**
	 * The current search dialog size in pixels. It is kept in range by clampDialogSize and the
	 * resize handle, and saved as "width"/"height".
	 */
	private float dialogWidth, dialogHeight;
	private static final int minWidth = (int) DictBoxUtils.dpToPx(280);
	private static final int minHeight = (int) DictBoxUtils.dpToPx(200);
	/**
	 * The last raw pointer position during a dialog drag. 0 means it has not been captured yet for
	 * this gesture.
	 */
	private float downRawX, downRawY;

	SearchDialog searchDialog;
	ImageButton clearButton;
	ImageButton bookmarkButton;
	ImageView menuButton;
	boolean animateShow;
	boolean dismissed;

	FrameLayout anchorView;
	PopupWindow optionsPopup;
	ListPopupWindow listMenu;
    /**
     * Results of the latest search. Null means nothing has been searched yet. The list object also
     * serves as the lock in buildMeaningHtml.
     */
    List<DictionaryEntry> meanings;
	/**
	 * Maps a word to "1" once its HTML has been built. renderMeaning uses it to tell "no results"
	 * from "not built yet".
	 */
	Map meaningStatus;
	String meaningHtml;
	boolean pendingQuery = false;
	private Boolean overlayAllowed = true;
    int screenWidth, screenHeight;
	/**
	 * Set when the service is being stopped on request, either from an intent extra or from
	 * stopFloating.
	 */
	boolean stopping;

	int mode = 0;

	TextToSpeech tts;
	SoundPool soundPool;

	/**
	 * True only while meaningView shows the flashcard template and its scripts can be called.
	 */
	boolean pageLoaded;
	boolean useDialog = true;
	/**
	 * touchMoved and touchDownTime let the icon's click listener tell a tap from a drag or a long
	 * press.
	 */
	boolean touchMoved = false;
	long touchDownTime;
	boolean closeIconZoomed;

	Animation zoomAnimation;

	/**
	 * The word last committed by Enter or a list pick. Suggestion results for exactly this text
	 * stay hidden.
	 */
	String lastSearchedWord = "";
	Handler handler;

	boolean dragging;
	boolean resizing;
	int iconWidth, closeIconWidth;
	/**
	 * True while the icon window is not attached, as far as the remove and add calls report.
	 */
	boolean floatingHidden = true;

	/**
	 * Room in pixels kept free at the screen edges when capping the dialog size.
	 */
	float edgeMargin = DictBoxUtils.dpToPx(50);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setAnimateShow(boolean animateShow) {
		this.animateShow = animateShow;
	}

	/**
	 * With showServiceFloatingKey the dialog opens at once and animateShow is cleared, so closing
	 * the dialog puts the icon back. With stopServiceFloatingByUserKey the service stops itself.
	 * START_STICKY lets the system restart the service with a null intent, which the null checks
	 * allow for.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras()
					.getBoolean(AppKeys.showServiceFloatingKey, false)) {
				setAnimateShow(false);
                try {
                    showSearchDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}

			stopping = intent.getExtras()
					.getBoolean(AppKeys.stopServiceFloatingByUserKey, false);
			if (stopping)
				stopFloating();
		}

		return START_STICKY;
	}

	/**
	 * The channel is built with high importance and then lowered to none before it is registered.
	 * The fixed id is returned for the notification builder.
	 */
	private String createFloatingChannel() {
        NotificationChannel notificationChannel = new NotificationChannel("db_service_floating",
				"DB Service Floating", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(notificationChannel);
		return "db_service_floating";
	}

	/**
	 * On success the engine's default language is US English. On error the engine is dropped, so
	 * speakText returns false from then on.
	 */
	@Override
	public void onInit(int status) {
		try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null)
                    tts.setLanguage(Locale.US);
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception ex) {
            tts = null;
        }
	}

	/**
	 * The engine is created only when that specific engine package is installed. Otherwise tts
	 * stays null and there is no speech fallback.
	 */
	private void initTts() {
		try {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts",
					getApplicationContext())) {
				tts = new TextToSpeech(getApplicationContext(),
						this, "com.google.android.tts");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On Android O and later the service runs in the foreground under notification id 1000. A
	 * failure there is only logged and set-up continues.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = createFloatingChannel();
			try {
                Notification builtNotification = null;
                NotificationCompat.Builder notificationBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID);
				notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Dict Box")
						.setContentText("Start Live Translation Service")
                        .setCategory("service")
                        .setPriority(Notification.PRIORITY_MIN);
                builtNotification = notificationBuilder.build();
                NotificationManager manager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is posted through the manager, and startForeground then reuses
                // the same id, so only one notification shows.
                manager.notify(1000, notificationBuilder.build());

                startForeground(1000, builtNotification);
            } catch (Exception ex) {
                ex.printStackTrace();
			}
		}
		// Starting from "" rather than null keeps the length checks in performSearch and
		// updateBookmarkIcon from failing.
		currentWord = "";
		// A pool with a single stream, used both to check downloaded sounds and to play them.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Screen size must be known before the default icon and close bar positions are computed
		// below.
		measureScreen();

		floatingIcon = new ImageView(this);
		// Touch and click handling is set on this container, not on the image inside it.
		floatingContainer = new LinearLayout(this);
		floatingContainer.addView(floatingIcon);
		setAnimateShow(true);
		floatingIcon.setImageResource(R.drawable.ic_action_floating);

		closeIcon = new ImageView(this);
		closeIcon.setImageResource(R.drawable.ic_icon_close_window);
		// The close bar is a dimmed full-width strip holding the close icon with 10 dp margins on
		// every side.
		closeBar = new LinearLayout(this);
		closeBar.setBackgroundColor(getResources().getColor(R.color.black_overlay));
		LinearLayout.LayoutParams closeBarParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT
				);
		int margin = (int) DictBoxUtils.dpToPx(10);
		closeBarParams.setMargins(margin, margin, margin, margin);
		closeBar.addView(closeIcon, closeBarParams);

		// Overlay windows use TYPE_PHONE before Android O and TYPE_APPLICATION_OVERLAY from O on.
		int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// The icon window is not focusable, so key input keeps going to the app underneath.
		floatingParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		// Top-left gravity makes x and y plain offsets from the screen's top-left corner.
		floatingParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The default position is the right edge minus the icon width. For example a 1080 px
		// screen and a 144 px icon give x = 936. y is always 500 px above the bottom. The fallback
		// width of 100 applies only when reading the drawable throws.
		try {
			if (floatingIcon.getDrawable().getIntrinsicWidth() > 0) {
				iconWidth = floatingIcon.getDrawable().getIntrinsicWidth();
				floatingParams.x = screenWidth - floatingIcon.getDrawable().getIntrinsicWidth();
			}

		} catch (Exception e) {
			floatingParams.x = 0;
			iconWidth = 100;
		}
		floatingParams.y = screenHeight - 500;

		// A saved position overrides the defaults. getInt throws on a missing key, so a missing
		// "location_y" keeps the default y while an already read x stays.
		try {
			JSONObject searchSettings = DictBoxApp.getPreferences().getJSONObject("QUICK_SEARCH_SETTING");
			if (searchSettings != null) {
				floatingParams.x = searchSettings.getInt("location_x");
				floatingParams.y = searchSettings.getInt("location_y");
			}

		} catch (Exception e) {

		}

		// lastFloatingParams points to the same object as floatingParams, not to a copy.
		lastFloatingParams = floatingParams;
        // The close bar spans the width and sits 50 px plus one close icon size above the bottom.
        // For example a 1920 px screen and a 96 px icon give y = 1774.
        closeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        closeParams.gravity = Gravity.TOP | Gravity.LEFT;
        try {
            if (closeIcon.getDrawable().getIntrinsicWidth() > 0) {
				closeIconWidth = closeIcon.getDrawable().getIntrinsicWidth();
				closeParams.x = 0;
                closeParams.y = screenHeight - 50 - closeIcon.getDrawable().getIntrinsicWidth();
            }
        } catch (Exception e) {
            closeParams.x = 0;
            closeIconWidth = 100;
            closeParams.y = screenHeight - 200;
        }

        try {
			// Dragging moves the icon by the finger's raw-coordinate delta from the touch-down
			// point. Returning false lets the click listener still see the gesture.
			floatingContainer.setOnTouchListener(new View.OnTouchListener() {
				private int startY;
				private int startX;
				private float downY;
				private float downX;
				WindowManager.LayoutParams params = floatingParams;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							touchDownTime = System.currentTimeMillis();
							startX = params.x;
							startY = params.y;
							downX = event.getRawX();
							downY = event.getRawY();
							touchMoved = false;
							closeIconZoomed = false;
							// Remember where the drag began in case the icon is dropped on the
							// close bar.
							if (lastFloatingParams != null) {
								savedX = lastFloatingParams.x;
								savedY = lastFloatingParams.y;
							}
							break;
						case MotionEvent.ACTION_UP: {
							float upX = event.getRawX();
							float upY = event.getRawY();
							float dx1 = downX - upX;
							float dy1 = downY - upY;
							// A drag counts as a move at 10 dp or more, and only once any show
							// animation has ended. For example 6 px right and 8 px down is 10 px,
							// which is 5 dp at density 2, so it is still a tap.
							float distanceDp = DictBoxUtils.pxToDp((float) Math.sqrt(dx1 * dx1 + dy1 * dy1));
							if (distanceDp >= 10 && (showAnimation == null || showAnimation.hasEnded())) {
								touchMoved = true;
							}
							// Checking the drop against the close bar must happen before the zoom
							// is cleared and while the bar may still be visible.
							onFloatingReleased();
							clearCloseZoom();
							break;
						}
						case MotionEvent.ACTION_MOVE:
							// Raw screen coordinates are used so the delta does not change as the
							// window moves under the finger.
							params.x = startX + (int) (event.getRawX() - downX);
							params.y = startY + (int) (event.getRawY() - downY);
							lastFloatingParams = params;
							try {
								windowManager.updateViewLayout(floatingContainer, params);
								// Any move makes the close bar visible. onFloatingReleased uses
								// this visibility to know a drag took place.
								setCloseBarVisible(true);
								zoomCloseIcon();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
                            break;
                    }

                    return false;
                }
            });
        } catch (Exception e) {

        }

        floatingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long touchTime = System.currentTimeMillis();
                // Taps that moved or were held 500 ms or longer do not open the dialog.
                if (touchMoved || Math.abs(touchTime - touchDownTime) >= 500) {
                    return;
                }
                showSearchDialog();
            }

        });
        // The handler is created in onCreate, so it posts to the main looper. It schedules and
        // cancels the auto-hide task.
        handler = new Handler();
        registerClipListener();

        initTts();
    }

    /**
     * The listener object comes from getClipListener, so unregistering later removes the very same
     * instance.
     */
    private void registerClipListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                ClipboardManager clipboardManager =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.addPrimaryClipChangedListener(getClipListener());
            } catch (Exception ex) {

            }
        }
    }

    private boolean isClipboardAutoSearch() {
        return DictBoxApp.getPreferences().optBoolean(AppKeys.showLiveTranslationOneStepKey, false);
    }

    /**
     * Strips runs of Unicode punctuation at both ends, then whitespace. For example "«hello!»"
     * becomes "hello". Punctuation behind surrounding spaces is not reached, which is why callers
     * trim first: "  ,hi, " would come back as ",hi,". Null and "" are returned unchanged.
     */
    private String trimWord(String word) {
        if (word == null || word.equals(""))
            return word;
        return word.replaceAll("^\\p{P}+|\\p{P}+$", "").trim();
    }

    /**
     * The listener is static, so one instance exists across service instances. The anonymous class
     * captures the service that created it, which is why onDestroy clears this field after
     * unregistering.
     */
    private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
		if (clipListener == null) {
			clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						try {
							ClipboardManager clipboardManager =
									(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

							// Only the first clip item is read. A clip without text makes
							// getText() null, and the resulting exception is swallowed below.
							if (clipboardManager.getPrimaryClip() != null) {
								ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
								String pasteData = item.getText().toString().trim();
                                pasteData = trimWord(pasteData);
                                if (pasteData == null)
                                    return;
                                pasteData = normalizeSpaces(pasteData);
                                // Only text of 1 to 499 characters, after normalisation, goes on.
                                if (!(pasteData.length() < 500 && pasteData.length() > 0)) {
                                    return;
                                }

								if (isClipboardWatchEnabled()) {
                                    if (!org.apache.commons.lang3.StringUtils.isBlank(pasteData)) {
                                        try {
                                            // The stored LAST_CLIPBOARD value is reset before the
                                            // icon or the dialog is shown.
                                            DictBoxApp.getPreferences().put("LAST_CLIPBOARD", "");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
										// In one-step mode the copy opens the dialog directly;
										// otherwise only the icon is shown for the user to tap.
										if (isClipboardAutoSearch()) {
											showSearchDialog();
										} else {
											showFloating();
										}

                                    }
                                }
                                else {
                                    if (!org.apache.commons.lang3.StringUtils.isBlank(pasteData)) {
                                        if (floatingIcon != null) {
                                            showAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
                                            floatingIcon.startAnimation(showAnimation);
                                        }
									}
                                }
							}
						} catch (Exception ex) {

						}
					}
				}
			};
		}

		return clipListener;

	}

	private void unregisterClipListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ClipboardManager clipboardManager =
						(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.removePrimaryClipChangedListener(getClipListener());
			} catch (Exception ex) {

			}
		}

	}

	private boolean isClipboardWatchEnabled() {
		return DictBoxApp.getPreferences().optBoolean(AppKeys.liveTranslationEnabledKey, false);
	}

	/**
	 * Removal is posted to the calling thread's looper. The close bar is removed only while it is
	 * visible, so a hidden but attached bar stays until removeCloseBar. floatingHidden is set only
	 * if removal did not throw.
	 */
	public void hideFloating() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				try {
					windowManager.removeView(floatingContainer);
					if (closeBar != null && closeBar.getVisibility() == View.VISIBLE) {
						windowManager.removeView(closeBar);
					}
					floatingHidden = true;

				} catch (Exception ex) {
				}
			}
		});

	}

	public void removeCloseBar() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				try {
					windowManager.removeView(closeBar);
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Auto-hides the icon when it is still shown, scheduled 6 s after showFloating.
	 */
	Runnable hideFloatingTask = new Runnable() {
		public void run() {
			if (floatingHidden == false)
				hideFloating();
		}
	};

	/**
	 * Does nothing while the dialog is open. The close bar is attached but hidden first, so a
	 * later drag only has to change its visibility. If adding the icon throws, for example because
	 * it is already attached, only the show animation is replayed.
	 */
	private void showFloating() {
		if (searchDialog != null && searchDialog.isShowing())
			return;

		showCloseBar();
		setCloseBarVisible(false);
		new Handler().post(new Runnable() {
			public void run() {
				try {
					windowManager.addView(floatingContainer, lastFloatingParams);
					if (animateShow == true) {
						showAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
						floatingIcon.startAnimation(showAnimation);
					}
					floatingHidden = false;
				} catch (Exception ex) {
					if (floatingIcon != null) {
						showAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
						floatingIcon.startAnimation(showAnimation);
					}
				}
			}
		});
		try {
			if (handler != null) {
				// Removing the pending task first means each new copy restarts the full 6 s before
				// the icon hides.
				handler.removeCallbacks(hideFloatingTask);
				handler.postDelayed(hideFloatingTask, 6000);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Tests the icon's iconWidth square against a close icon square centred horizontally at the
	 * close bar's y. For example a 1080 px screen and a 96 px icon put the target at x 492 to 588.
	 */
	private boolean isOverCloseBar() {
		if (lastFloatingParams != null && closeParams != null) {
			Rect bound1 = new Rect(
					lastFloatingParams.x,
					lastFloatingParams.y,
					lastFloatingParams.x + iconWidth,
					lastFloatingParams.y + iconWidth
			);
			int centerX = screenWidth / 2 - closeIconWidth / 2;
			Rect bound2 = new Rect(
					centerX,
					closeParams.y,
					centerX + closeIconWidth,
					closeParams.y + closeIconWidth
			);
            if (bound1.intersect(bound2)) {
                return true;
            }
        }

        return false;

	}

	/**
	 * The zoom-in plays at most once per gesture, because closeIconZoomed is reset only on
	 * ACTION_DOWN. fillAfter keeps the icon enlarged until clearCloseZoom.
	 */
	private void zoomCloseIcon() {
		if (closeIconZoomed)
			return;
		if (!isOverCloseBar())
			return;
		closeIconZoomed = true;
		zoomAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.anim_zoom_in);
		zoomAnimation.setFillAfter(true);
		closeIcon.startAnimation(zoomAnimation);
	}

	private void clearCloseZoom() {
		if (closeIcon == null)
			return;
		if (closeIconZoomed == false)
			return;
		closeIcon.clearAnimation();
	}

	/**
	 * A visible close bar means this gesture included a move. A drop over the bar hides the icon,
	 * restores the pre-drag position so that position is what gets saved, and stops the service.
	 * Any other drop hides the bar and saves the new position.
	 */
	private void onFloatingReleased() {
        if (closeBar.getVisibility() != View.VISIBLE)
            return;

		if (isOverCloseBar()) {
			hideFloating();
			if (lastFloatingParams != null) {
				lastFloatingParams.x = savedX;
				lastFloatingParams.y = savedY;
			}
			stopFloating();
		} else {
			setCloseBarVisible(false);
			saveSearchSettings(true);
		}
	}

	private void setCloseBarVisible(boolean visible) {
		if (closeBar != null) {
			if (visible) {
				closeBar.setVisibility(View.VISIBLE);
			} else {
				closeBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Caps the size at the screen minus edgeMargin first, then raises it to the minimum, so the
	 * minimum wins on small screens. For example a 720 px screen with a 100 px margin caps 800
	 * down to 620, and a 560 px minimum leaves 620.
	 */
	void clampDialogSize() {
		if (dialogWidth > screenWidth - edgeMargin) {
			dialogWidth = screenWidth - edgeMargin;
		}
		if (dialogHeight > screenHeight - edgeMargin) {
			dialogHeight = screenHeight - edgeMargin;
		}

		if (dialogWidth <= minWidth) {
			dialogWidth = minWidth;
		}

		if (dialogHeight <= minHeight) {
			dialogHeight = minHeight;
		}
	}

	private LinearLayout closeBar;

	/**
	 * The bar is removed at once and added back through a post, so it is never attached twice.
	 * Failures are ignored because either step may find the bar in the other state.
	 */
	private void showCloseBar() {
		try {
			windowManager.removeView(closeBar);
		} catch (Exception e) {

		}
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				try {
					windowManager.addView(closeBar, closeParams);
				} catch (Exception e) {

				}
			}
		});

	}

	private void measureScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	private void showLoading() {
		if (loadingBar != null)
			loadingBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		if (loadingBar != null)
			loadingBar.setVisibility(View.GONE);
	}

	/**
	 * The icon's current position. It is the same object as floatingParams and also moves with
	 * dialog drags, so the icon comes back where the dialog was.
	 */
	private WindowManager.LayoutParams lastFloatingParams;

	/**
	 * The icon and close bar are removed and the auto-hide is cancelled before the early return,
	 * so calling this while the dialog is open still hides the icon. Each call builds a new dialog
	 * and re-binds every view field to it.
	 */
	private void showSearchDialog() {
        try {
            windowManager.removeView(floatingContainer);
            floatingHidden = true;
            handler.removeCallbacks(hideFloatingTask);
        } catch (Exception e) {

        }

        try {
            windowManager.removeView(closeBar);
        } catch (Exception e) {

		}
		if (searchDialog != null && searchDialog.isShowing())
			return;

		measureScreen();

		// The dialog uses the application context, so its window must be typed as an overlay
		// below. It has no activity token.
		searchDialog = new SearchDialog(getApplicationContext(), R.style.NewDialog);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setCanceledOnTouchOutside(true);
		searchDialog.setListener(this);

		searchDialog.setContentView(R.layout.quick_search_window);
		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				searchDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				);
			} else {
				searchDialog.getWindow()
						.setType(WindowManager.LayoutParams.TYPE_PHONE);
			}

		} else {
			searchDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		searchDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.transparent)));

		// A saved size replaces the current one. With no saved width the size falls back to 280 by
		// 250 dp.
		try {
			JSONObject searchSettings = DictBoxApp.getPreferences().getJSONObject("QUICK_SEARCH_SETTING");
			if (searchSettings != null) {
				dialogWidth = searchSettings.getInt("width");
				dialogHeight = searchSettings.getInt("height");
			}

		} catch (Exception e) {

		}
		if (dialogWidth == 0) {
			dialogWidth = DictBoxUtils.dpToPx(280);
			dialogHeight = DictBoxUtils.dpToPx(250);
			if (DictBoxUtils.screenType == 0) {
				dialogWidth = DictBoxUtils.dpToPx(280);
				dialogHeight = DictBoxUtils.dpToPx(250);
			}
		}
		clampDialogSize();
		// The size is applied after clamping, so a saved size from a larger screen still fits.
		searchDialog.getWindow().setLayout((int) dialogWidth, (int) dialogHeight);
		dialogParams = searchDialog.getWindow().getAttributes();
		dialogParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The dialog opens at the icon's position, moved left or up just enough to fit on screen.
		// For example a 1080 px screen, a 620 px dialog and an icon at x 936 give x = 460.
		if (lastFloatingParams.x + dialogWidth < screenWidth) {
			dialogParams.x = lastFloatingParams.x;
		} else {
			dialogParams.x = (int) (screenWidth - dialogWidth);
		}
		if (lastFloatingParams.y + dialogHeight < screenHeight) {
			dialogParams.y = lastFloatingParams.y;
		} else {
			dialogParams.y = (int) (screenHeight - dialogHeight);
		}

		// The per-dictionary HTML template is read again for each dialog and used by
		// buildMeaningHtml.
		meaningTemplate = DictBoxUtils.readAssetFile("js/meaning_template.html");

		loadingBar = (SmoothProgressBar) searchDialog.findViewById(R.id.loadingIndicator);
		// The online view starts hidden, and it hides the loading bar when its page finishes.
		onlineWebView = (WebView) searchDialog.findViewById(R.id.onlineWebView);
		onlineWebView.setWebChromeClient(new WebChromeClient());
		onlineWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();
			}
		});
		onlineWebView.getSettings().setJavaScriptEnabled(true);
		onlineWebView.setVisibility(View.GONE);

		meaningView = (WebView) searchDialog.findViewById(R.id.webViewMeanings);
		meaningView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// File access and JavaScript let the asset template load and let the Java side call its
		// functions through javascript: URLs.
		meaningView.getSettings().setAllowFileAccess(true);
		meaningView.setWebViewClient(new MeaningWebViewClient());
		meaningView.getSettings().setJavaScriptEnabled(true);
		// pageLoaded becomes true only through onPageFinished for this URL.
		meaningView.loadUrl(getFlashcardUrl());
		meaningView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Below Android M the long click is consumed, so no default selection starts; from
				// M on it passes through.
				return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M);
			}
		});

		contentView = (FrameLayout) searchDialog.findViewById(R.id.contentView);
		headerView = (RelativeLayout) searchDialog.findViewById(R.id.headerView);
		moveHandle = (ImageView) searchDialog.findViewById(R.id.imgMove);
		resizeHandle = (ImageView) searchDialog.findViewById(R.id.imgResize);
		// Drag and resize flags start cleared for the new dialog.
		resizing = false;
		dragging = false;
		try {
			// The resize start point is taken on the first MOVE rather than on DOWN, using 0 as
			// "not set yet". The new size is the start size plus the finger delta, raised to the
			// minimum and then capped at the screen minus margin. For example 600 px dragged 80 px
			// right gives 680. The handle consumes all its touches.
			resizeHandle.setOnTouchListener(new View.OnTouchListener() {
				private float startRawX = 0;
				private float startRawY = 0;
				private float startWidth = 0;
				private float startHeight = 0;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startRawX = 0;
							startRawY = 0;
							startWidth = dialogWidth;
							startHeight = dialogHeight;
							resizing = true;
							break;
						case MotionEvent.ACTION_UP:
							startRawX = 0;
							startRawY = 0;
							resizing = false;
							break;
						case MotionEvent.ACTION_MOVE:
							resizing = true;
							// Pointer positions beyond the screen are ignored so the size cannot
							// follow them.
							if (event.getRawX() > screenWidth) {
								return true;
							}
							if (event.getRawY() > screenHeight) {
								return true;
							}
							if (startRawX == 0) {
								startRawX = event.getRawX();
								startRawY = event.getRawY();
							}
							if (startWidth == 0) {
								startWidth = dialogWidth;
								startHeight = dialogHeight;
							}
							float dx = (event.getRawX() - startRawX);
							float dy = (event.getRawY() - startRawY);
							dialogWidth = startWidth + dx;
							dialogHeight = startHeight + dy;

							if (dialogWidth <= minWidth) {
								dialogWidth = minWidth;
							}

							if (dialogHeight <= minHeight) {
								dialogHeight = minHeight;
							}

							if (dialogWidth > screenWidth - edgeMargin) {
								dialogWidth = screenWidth - edgeMargin;
							}

							if (dialogHeight > screenHeight - edgeMargin) {
								dialogHeight = screenHeight - edgeMargin;
							}

							if (searchDialog != null) {
								searchDialog.getWindow()
										.setLayout((int) dialogWidth, (int) dialogHeight);
							}

					}

					return true;
				}
			});
		} catch (Exception ex) {

		}

		wordInput = (EditText) searchDialog.findViewById(R.id.editTextWord);
		wordInput.setOnKeyListener(this);

		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so no copy/paste toolbar appears on the input.
		wordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		wordInput.addTextChangedListener(new TextWatcher() {

			Runnable searchRunnable;

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Suggestions run only for a focused, non-empty input. Setting text while
				// unfocused, or clearing it, does not start a search.
				if (wordInput.isFocused() && s.length() != 0) {
					final String text = wordInput.getText().toString();
					if (searchRunnable != null)
						wordInput.removeCallbacks(searchRunnable);
					// Changing the text away from the committed word makes its suggestions visible
					// again.
					if (lastSearchedWord.equals(text) == false) {
						lastSearchedWord = "";
					}
					// Debounce: search only if the text is unchanged after the delay
					searchRunnable = new Runnable() {
						@Override
						public void run() {
							if (text.equals(wordInput.getText().toString())
									&& text.length() > 0) {
								searchWord(text, false);
							}

						}
					};

					wordInput.postDelayed(searchRunnable, 300);
				}
			}
		});

		// Both lists share onItemClick, which tells them apart by the parent view.
		wordList = (ListView) searchDialog.findViewById(R.id.listViewWords);
		wordList.setOnItemClickListener(this);

		menuList = (ListView) searchDialog.findViewById(R.id.listViewMenu);
		menuList.setOnItemClickListener(this);

		clearButton = (ImageButton) searchDialog.findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears the input and brings up the keyboard without reading the clipboard.
				focusInput(false);
			}
		});

		bookmarkButton = (ImageButton) searchDialog.findViewById(R.id.buttonBookmarkAddRemove);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				toggleBookmark();
			}
		});
		// Stays disabled until renderMeaning has shown a result.
		bookmarkButton.setEnabled(false);

        menuButton = (ImageView) searchDialog.findViewById(R.id.imgMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(true);
            }
        });

		// Closing the dialog marks it dismissed, which stops pending suggestion searches, and
		// saves size and position. After 50 ms the close bar and icon are re-added only when
		// animateShow is false; the exit paths set it true before dismissing, so the icon stays
		// away.
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
				saveSearchSettings(true);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						try {
							if (animateShow == false) {
								showCloseBar();
								setCloseBarVisible(false);
								windowManager.addView(floatingContainer, lastFloatingParams);

							}
						} catch (Exception e) {

						}
					}
				}, 50);
			}
		});

		updateBookmarkIcon();
		dismissed = false;
		// If new clipboard text was searched, the keyboard is hidden. From Android 10 clipboard
		// reads need input focus, so there the clipboard is read again 100 ms after focusing.
		if (searchClipboard()) {
			hideKeyboard();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				focusInput(true);
			} else {
				focusInput(false);
			}
		}

		searchDialog.show();
	}

	/**
	 * Converts the view's local drawing rect to screen coordinates using its on-screen location
	 * and tests a raw point against it. For example a 200x80 view at (40,300) covers x 40 to 240
	 * and y 300 to 380. The rect and array fields are reused between calls.
	 */
	private boolean isPointInView(View view, int rawX, int rawY) {
		view.getDrawingRect(drawingRect);
		view.getLocationOnScreen(screenLocation);
		drawingRect.offset(screenLocation[0], screenLocation[1]);
		return drawingRect.contains(rawX, rawY);
	}

	Rect drawingRect = new Rect();

	int screenLocation[] = new int[2];

	/**
	 * On DOWN a drag starts from the header, or from the content area while there are no meanings
	 * and no suggestions, and never during a resize. On UP, lists tapped outside of are hidden. On
	 * MOVE the dialog and the icon position move by the same delta.
	 */
	@Override
	public void onDialogTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = 0;
				downRawY = 0;
				dragging = false;
				if (headerView != null && isPointInView(headerView, (int)event.getRawX(), (int)event.getRawY())) {
					if (resizing == false)
						dragging = true;

				} else if (isPointInView(contentView, (int)event.getRawX(), (int)event.getRawY())) {
					if (meanings == null) {
						if (wordList != null
								&& wordList.getVisibility() == View.GONE
								&& resizing == false) {
							dragging = true;
						}

					}
				}

				break;
			case MotionEvent.ACTION_UP:
				if (isPointInView(wordList, (int)event.getRawX(), (int)event.getRawY()) == false)
					wordList.setVisibility(View.GONE);
				if (isPointInView(menuList, (int)event.getRawX(), (int)event.getRawY()) == false)
					menuList.setVisibility(View.GONE);
				dragging = false;
				downRawX = 0;
				downRawY = 0;

				break;

			case MotionEvent.ACTION_MOVE:
				if (resizing)
					return;

				if (dragging == false)
					return;
				// The first MOVE only records its position, so its delta is zero.
				if (downRawX == 0) {

					downRawX = event.getRawX();
					downRawY = event.getRawY();
				}

				// Deltas are cut to whole pixels before they are applied.
				float dx = (int) (event.getRawX() - downRawX);
				float dy = (int) (event.getRawY() - downRawY);

				// The icon position follows the dialog, so the icon reappears where the dialog was
				// left.
				lastFloatingParams.x = (int) (lastFloatingParams.x + dx);
				lastFloatingParams.y = (int) (lastFloatingParams.y + dy);
				downRawX = event.getRawX();
				downRawY = event.getRawY();

				if (searchDialog != null && dialogParams != null) {
					dialogParams.x = (int) (dialogParams.x + dx);
					dialogParams.y = (int) (dialogParams.y + dy);
					searchDialog.getWindow().setAttributes(dialogParams);
				}

				break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Menu position 0 opens the main activity with the current word and closes the dialog.
		// Position 1 sets animateShow so the dismiss listener does not restore the icon, then
		// stops the service.
		if (parent == menuList) {
			menuList.setVisibility(View.GONE);
			if (position == 0) {
				Intent mainIntent = new Intent(ServiceFloating.this, MainActivity.class);
				// A service context can start an activity only in a new task.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (currentWord != null && currentWord.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("word", currentWord);
					mainIntent.putExtras(bundle);
				}
				startActivity(mainIntent);
				if (useDialog) {
                    saveSearchSettings(true);
                    searchDialog.dismiss();
				}
			}

			if (position == 1) {
				if (useDialog) {
					setAnimateShow(true);
					saveSearchSettings(true);
					searchDialog.dismiss();
					stopFloating();
				} else {
					setAnimateShow(true);
					optionsPopup.dismiss();
				}
			}
		}

		// Picking a suggestion makes it the committed word before forcing it into the input. The
		// search that setText may start then finds the query equal to lastSearchedWord and keeps
		// the list hidden.
		if (parent == wordList) {
            WordItem item = (WordItem) parent.getItemAtPosition(position);
			currentWord = item.getWord();
			lastSearchedWord = currentWord;
			performSearch(true, true, false, isAutoPronounceOn());
			hideKeyboard();
			wordList.setVisibility(View.GONE);
		}

	}

    /**
     * Both paths are resolved canonically, and the file must lie strictly below base plus a
     * separator. Base itself counts as outside. Any IO error counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sound files live under the app's internal files directory in "sounds/<lang>".
     */
    public String getSoundPath(String lang) {
        String path;
        DictBoxApp.getInstance();
        path = DictBoxApp.getInternalFilesDir() + "/sounds/" + lang;
        return path;
    }

	/**
	 * Sets the timeouts (milliseconds) and request headers before the stream is opened.
	 * copyInputStreamToFile then writes the whole response to outputFile. A failed request throws
	 * IOException to the caller.
	 */
	public static void downloadFile(URL url, File outputFile, int connectTimeout, int readTimeout) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
		conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		conn.setReadTimeout(readTimeout);
		org.apache.commons.io.FileUtils.copyInputStreamToFile(conn.getInputStream(), outputFile);
	}

	/**
	 * Returns false when there is no engine, when the language data is not installed, or when
	 * setLanguage reports it unusable. A two-letter code becomes a language-only locale; "en-US"
	 * becomes language "en" and country "US".
	 */
	boolean speakText(String wordToSpeak, String lang, boolean showWarning)
	{
		if (tts == null)
		{
			return false;
		}
		Locale locale = new Locale(lang);
		if (lang.length() > 2)
		{
			String[] parts = lang.split("-");
			if (parts.length >= 2)
			{
				locale = new Locale(parts[0], parts[1]);
			}
		}
		int result = tts.setLanguage(locale);
		try {
			if (21 <= Build.VERSION.SDK_INT) {
				Voice voice = tts.getVoice();
				if (voice != null) {
					Set<String> features = voice.getFeatures();
					// From API 21 the current voice's features are checked; before that, the
					// locale's features are. A missing-data feature stops playback with a hint to
					// install the data.
					if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
						Toast.makeText(getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
						return false;
					}
				}

			} else {
				Set<String> features = tts.getFeatures(locale);
				if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
					Toast.makeText(getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
					return false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Negative setLanguage results mean missing data or an unsupported language. The toast
		// text depends on whether the engine package is installed.
		if (result < 0)
		{
			if (showWarning == true) {
				if (DictBoxApp.isPackageInstalled("com.google.android.tts", getApplicationContext())) {
					Toast.makeText(getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}

		try {
			int code;
			if (21 <= Build.VERSION.SDK_INT) {
                tts.setSpeechRate(DictBoxUtils.getSpeechRate());
                // QUEUE_FLUSH drops anything still being spoken. The return code is only logged,
                // so true means the request was issued.
                code = tts.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
			} else {
                tts.setSpeechRate(DictBoxUtils.getSpeechRate());
                code = tts.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null);
			}

			Log.v("", "code: " + code);
		} catch (Exception e) {
			Log.v("", "err");
			return false;
		}

		return true;
	}


	/**
	 * A null language is inferred from the word, and the call does nothing if none is found. The
	 * flags travel as strings because the task takes a String array.
	 */
	void loadAndPlaySound(String word, String lang, boolean playSound, boolean showWarningIfAny) {
        String autoPlayString = "false";
        if (lang == null) {
            lang =  DictionaryManager.getInstance().findLanguage(word);
        }
		if (lang == null) {
			return;
		}
        if (playSound) {
            autoPlayString = "true";
        }
        String showWarningMessage = "false";
        if (showWarningIfAny == true) {
            showWarningMessage = "true";
        }
        DictBoxUtils.executeAsync(new SoundTask(), new String[] { word, lang, autoPlayString,
                showWarningMessage });
	}

	/**
	 * Runs the download on a background thread and the playback on the main thread. The fields set
	 * in loadSound are read afterwards in onSoundReady.
	 */
	public class SoundTask extends AsyncTask {

		volatile String word;
		int soundId;
		boolean showResult;

		String lang;
		boolean autoPlay;

		@Override
		protected Object doInBackground(Object[] args) {
			return loadSound((String[])args);
		}

		@Override
		protected void onPostExecute(Object file) {
			onSoundReady((File)file);
		}

		/**
		 * Both the language folder and the word file must resolve strictly inside the sounds
		 * directory. For example an empty lang resolves to the sounds directory itself and returns
		 * null. An existing file is reused without downloading.
		 */
		protected File loadSound(String... params) {
			word = params[0];

			lang = params[1];

			autoPlay = Boolean.parseBoolean(params[2]);
			showResult = Boolean.parseBoolean(params[3]);

			File mediaFolder = null;
			String filename = null;

			String folder = getSoundPath(lang);
			mediaFolder = new File(folder);
			if (!isInsideFolder(new File(getSoundPath("")), mediaFolder)) {
				return null;
			}
			mediaFolder.mkdirs();

			filename = word;

			File soundFile = null;
			soundFile = new File(folder + "/" + filename);
			if (!isInsideFolder(mediaFolder, soundFile)) {
				return null;
			}
			if (soundFile.exists() == false) {
                List<String> urls = new ArrayList<String>();
                String generalUrl = null;
                // Both config reads share one try, so a missing general entry also skips the
                // per-language URL list.
                try {

                    JSONObject generalSoundUrlAndLangs =
                            DictBoxApp.getConfig().getJSONObject("general-sound-url-and-langs");
                    generalUrl = generalSoundUrlAndLangs.getString("url");
					JSONObject config = DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey);
					JSONObject soundUrls = config.getJSONObject("sound_urls_and_langs");
					JSONArray parsedUrls = soundUrls.getJSONArray(lang);
					for (int i = 0; i < parsedUrls.length(); i++) {
						urls.add(parsedUrls.getString(i));
					}
                } catch (Exception ex) {
                }
                // The general template, with __LANG__ filled in, is used only when no per-language
                // URL is configured.
                if (urls.size() == 0 && generalUrl != null)
                    urls.add(generalUrl.replace("__LANG__", lang));
                // URLs are tried in order, with the URI-encoded word put in for __WORD__. The
                // first download that does not throw ends the loop.
                for (int i = 0; i < urls.size(); i++) {
                    try {
                        String url = urls.get(i).replace("__WORD__", Uri.encode(word));
                        URL downloadUrl = new URL(url);
                        downloadFile(downloadUrl, soundFile, 5000, 5000);
                        final File loadedSoundFile = soundFile;
                        // The pool loads the file only to check it. A file it cannot decode is
                        // deleted so it is not reused from the cache.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                                if (status != 0) {
                                    loadedSoundFile.delete();
                                }
                            }
                        });
                        soundPool.load(soundFile.getAbsolutePath(), 1);
                        break;
                    } catch (Exception e) {
                        if (i < urls.size() - 1) {
                            continue;
                        }
                        break;
                    }
                }
            }
            // A last try uses the general template stored in the preferences' app config, with
            // shorter 3 s timeouts.
            if (soundFile.exists() == false) {
                try {
                    JSONObject config = DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey);
                    JSONObject generalSoundUrlAndLangs = config.getJSONObject("general-sound-url-and-langs");
                    String url = (String) generalSoundUrlAndLangs.get("url");
                    url = url.replace("__LANG__", lang);
                    url = url.replace("__WORD__", Uri.encode(word));
                    URL downloadUrl = new URL(url);
                    downloadFile(downloadUrl, soundFile, 3000, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

			// The file is returned whether or not it exists; onSoundReady checks that.
			return soundFile;
		}

		/**
		 * An existing file is loaded into the pool and played when loading completes, at the
		 * configured speech rate. This listener replaces the checking one set in loadSound.
		 * Without a file, autoplay falls back to text-to-speech with warnings.
		 */
		protected void onSoundReady(File file) {
			super.onPostExecute(file);

			if (lang == null) {
				return;
			}

			if (file != null && file.exists()) {
                if (autoPlay) {
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.play(soundId, 1, 1, 1, 0, DictBoxUtils.getSpeechRate());
                        }
                    });
                    soundId = soundPool.load(
                            file.getAbsolutePath(), 1);

                }

			} else {
				if (autoPlay) {
					speakText(word, lang, true);
				}
			}

			if (autoPlay) {
				boolean shouldShowResult = showResult;
			}
		}
	}


	/**
	 * Iterates the meanings field while holding its lock, so it must be non-null. Each entry's
	 * HTML loses its img elements unless their class starts with "db" ("db-icon" stays, "photo"
	 * goes). The HTML is then put into the template with the dictionary id, name, word and
	 * meaning.
	 */
	public String buildMeaningHtml(List<DictionaryEntry> meanings, String word) {
		String meaningHtml = "";
		synchronized (this.meanings) {
			for (DictionaryEntry entry : this.meanings) {
				Document doc = Jsoup.parse(entry.definitionHtml);
                Elements imgs = doc.select("img");
                try {
                    for (Element img : imgs) {
                        if (img.attr("class") != null && img.attr("class").indexOf("db") == 0)
                            continue;
                        img.remove();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
				String bodyHtml = doc.html();
				String dictContent = meaningTemplate.replace("__DICT_ID__", entry.dictionary.getDictionaryId())
						.replace("__DICT_NAME__", entry.dictionary.getDictionaryName())
						.replace("__DICT_WORD__", entry.word).replace("__DICT_MEANING__", bodyHtml);
				// Entries from available dictionaries start hidden, and their content arrives
				// later through the lookup below.
				if (entry.dictionary.isAvailable()) {
					dictContent = dictContent.replace("__DISPLAY__", "display:none;");
				} else
					dictContent = dictContent.replace("__DISPLAY__", "display:block;");

				meaningHtml += dictContent;
				// Every available dictionary must be a DefaultDictionary for this cast. The lookup
				// finishes later, and only online translator results are shown, through
				// showOnlineTranslation.
				if (entry.dictionary.isAvailable()) {
					((DefaultDictionary) entry.dictionary).lookupWithCallback(word, new DefaultDictionary.LookupListener() {
						@Override
						public void onLookupStarted(DefaultDictionary dict, String word) {
						}

						@Override
						public void onLookupDoneDetailed(DefaultDictionary dict, String word, Object tag, boolean available) {
							if (dict != null && dict instanceof OnlineTranslatorDictionary) {
								showOnlineTranslation(dict, word, available, tag, dict.getDictionaryId());
							}
						}
					});
				}

			}
		}

		return meaningHtml;

	}

    /**
     * tag holds the translated text, and nothing happens when it is null. An available result is
     * escaped for a JavaScript string, shown through showOnlineDict and saved to history. For
     * example dictId "x" calls showOnlineDict('x-def', html, 'x', 'meaning-x'). Otherwise the
     * dictionary's block is hidden.
     */
    private void showOnlineTranslation(DefaultDictionary dict, String
            word, boolean available, Object tag, String dictId) {
        OnlineTranslatorDictionary onlineTranslatorDictionary = (OnlineTranslatorDictionary) dict;
        if (tag != null) {
            String translatorHtml = String.format("<span " +
                            "style='color:gray'>%s</span><br/><span lang='%s'>%s<input " +
                            "class='b-sspk'/></span>",
                    word,
                    onlineTranslatorDictionary.targetLang,
                    (String) tag);
            if (available == true) {
                translatorHtml = StringEscapeUtils.escapeEcmaScript(translatorHtml);
                String meaningContentId = dictId + "-def";
                String javascriptFunctionName = "javascript:showOnlineDict('%s','%s','%s','meaning-%s');";
                String url = String.format(javascriptFunctionName, meaningContentId, translatorHtml, dictId, dictId);
                meaningView.loadUrl(url);
                saveToHistory(onlineTranslatorDictionary.word,
                        (String) tag, onlineTranslatorDictionary.sourceLang,
                        onlineTranslatorDictionary.targetLang,
                        true, false);


            } else
			{
				String javascriptFunctionName = "javascript:hideDictMeaning('%s');";
				String url = String.format(javascriptFunctionName, dictId);
				meaningView.loadUrl(url);
			}
        }
    }

    /**
     * Removing the word first keeps history free of a duplicate entry. All failures are only
     * logged.
     */
    private void saveToHistory(String title, String description, String sourceLang, String targetLang, boolean favoriteCheck, boolean addToTopCheck) {
		try {
			WordList wordList = WordListManager.getInstance().history;
            wordList.removeWordQuietly(title);
            wordList.updateWord(title, description, "",
                    "", "", favoriteCheck,
                    addToTopCheck);
            wordList.save(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * The url argument is not read; the view always goes back to its top.
     */
    public void scrollToTop(WebView webView, String url) {
        webView.scrollTo(0, 0);
    }



	/**
	 * Prepends an online translator entry unless the results already hold an unavailable
	 * dictionary that is not English to English. If the app language is English or unset, the word
	 * is tested against English: English words target the first target language, and other words
	 * get their source detected. Otherwise the word is tested against English and the app
	 * language. For example app language "fr" and a French word give French to English.
	 */
	private void addOnlineSource() {
		if (meanings == null || currentWord == null)
			return;
		boolean foundOnlineSource = false;
		for (DictionaryEntry entry : meanings) {
			if (entry.dictionary.isAvailable())
				continue;
			if (entry.dictionary.targetLang.equals("en") && entry.dictionary.sourceLang.equals("en")) {
			} else {
				foundOnlineSource = true;
			}
		}
		if (foundOnlineSource == false) {
			String sourceLang = "en";
			String targetLang = "en";
			String lang = DictBoxApp.getInstance().getLanguageCode();
			if (lang == null || lang.equals("en")) {
				String bestSource = DictionaryManager.getInstance()
						.findBestMatch(currentWord, Arrays.asList(new String[]{"en"}));
				if (bestSource != null && bestSource.equals("en")) {
					List<String> targets = DictionaryManager.getInstance().getTargetLanguages(true);
					if (targets != null && targets.size() > 0) {
						targetLang = targets.get(0);
					}
				} else {
					List<String> srcTargets = DictionaryManager.getInstance().getLanguages(true);
					srcTargets.add("en");

					String detectSource = DictionaryManager.getInstance()
							.findBestMatch(currentWord, srcTargets);
					if (detectSource == null)
						detectSource = "en";
					sourceLang = detectSource;
				}
			} else {
				String srcTargets = "en";
				String bestTarget = DictionaryManager.getInstance()
						.findBestMatch(currentWord, Arrays.asList(srcTargets, lang));
				if (bestTarget == null) {
					bestTarget = lang;
				}
				if (bestTarget.equals("en")) {
					sourceLang = "en";
					targetLang = lang;
				} else {
					sourceLang = lang;
					targetLang = "en";
				}
			}

			// No translator is added when the pair would be English to English.
			if ((sourceLang == null || targetLang == null || sourceLang.equals("en"))
					&& targetLang.equals("en"))
				return;
			DictionaryEntry entry = new DictionaryEntry();
			entry.word = currentWord;
			OnlineTranslatorDictionary onlineDict = new OnlineTranslatorDictionary(
					this, sourceLang, targetLang, true);
			entry.dictionary = onlineDict;
			entry.definitionHtml = onlineDict.getDefinitionHtml(currentWord);
			// Index 0 puts the translator first on the page.
			meanings.add(0, entry);
		}
	}

	/**
	 * Null meanings only hide the loading bar and show the move handle, so an empty dialog can
	 * still be dragged. Non-empty HTML, or a word not yet marked in the status map, goes to
	 * setMeaningContent along with an empty JSON array. Otherwise the not-found text is shown. For
	 * example an empty result list from performSearch gives "" with the word marked, so not-found
	 * is shown.
	 */
	public void renderMeaning(
			List<DictionaryEntry> meanings, String meaningHtml
			, WebView webView, String word, boolean playSound, int effectType
	) {
        if (meanings == null) {
            hideLoading();
            if (moveHandle != null)
                moveHandle.setVisibility(View.VISIBLE);
            return;
        }

		if (moveHandle != null)
			moveHandle.setVisibility(View.GONE);

		if (meaningHtml == null) {
			meaningHtml = this.buildMeaningHtml(meanings, word);
		}
		if (meaningHtml != null
				&& (meaningHtml.length() != 0 || getMeaningStatus().containsKey(word) == false)) {
			if (meaningView != null && onlineWebView != null) {
				meaningView.setVisibility(View.VISIBLE);
				onlineWebView.setVisibility(View.GONE);
			}
			JSONArray meaningData = new JSONArray();
			webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');"
                    , StringEscapeUtils.escapeEcmaScript(meaningHtml), meaningData.toString()));
			webView.loadUrl(String.format("javascript:switchToTapMode(null);"));
			hideLoading();
		} else if (meaningView != null) {
			WebView onlineView = onlineWebView;
			webView.loadUrl(String.format("javascript:setMeaningContent('%s','[]');"
					, StringEscapeUtils.escapeEcmaScript(getString(R.string.text_word_not_found))));
			hideLoading();
		}
		if (bookmarkButton != null)
			bookmarkButton.setEnabled(true);

	}




	/**
	 * Does nothing once the dialog is dismissed. Suggestions are computed on a new thread and
	 * applied on the main looper. A result whose query no longer matches the input is dropped.
	 */
	public void searchWord(final String query, final boolean unknown) {
		if (dismissed)
			return;
		DictionaryManager.getInstance().clearMeaningCache();
		Thread searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final List<WordHit> filteredItems = DictionaryManager.getInstance().suggest(query.trim(), (String) null);

				Handler mainHandler = new Handler(Looper.getMainLooper());

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (query.equals(wordInput.getText().toString()) == false)
							return;
						// With no matches a single "translate online" item carrying the query is
						// shown instead.
						if (filteredItems != null && filteredItems.size() == 0) {
							WordHit addOnlineItem = new WordHit(query, null);
							addOnlineItem.displayText = getString(R.string.translate_online);
							addOnlineItem.isTranslation = true;
							addOnlineItem.detail = "";
							filteredItems.add(addOnlineItem);
							WordAdapter listAdapter =
									new WordAdapter(ServiceFloating.this, R.layout.listview_item_word_popup, filteredItems.toArray(new WordItem[0]));
							wordList.setAdapter(listAdapter);
							// The list stays hidden when the query is the word just committed.
							if (query.equals(lastSearchedWord))
								wordList.setVisibility(View.GONE);
							else
								wordList.setVisibility(View.VISIBLE);

						} else {
							WordAdapter listAdapter =
									new WordAdapter(ServiceFloating.this, R.layout.listview_item_word_popup, filteredItems.toArray(new WordItem[0]));
							wordList.setAdapter(listAdapter);
							if (query.equals(lastSearchedWord))
								wordList.setVisibility(View.GONE);
							else
								wordList.setVisibility(View.VISIBLE);

						}
					}
				});

			}
		});
		searchThread.setPriority(Thread.NORM_PRIORITY);
		searchThread.start();
	}

    /**
     * Recycles rows. A display text, such as the translate-online label, takes precedence over the
     * word. Typeface and colour are reset on every row because rows are reused.
     */
    private class WordAdapter extends ArrayAdapter<WordItem> {

        Context context;
        WordItem[] items = null;
        int layoutId;

        public WordAdapter(Context context, int layoutId, WordItem[] items) {
            super(context, layoutId, items);
            this.items = items;
            this.layoutId = layoutId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutId, parent, false);
            }

            WordItem item = items[position];
            String name = item.getWord();
            TextView txtListItem = null;

            txtListItem = (TextView) row.findViewById(R.id.textView);

            txtListItem.setTypeface(null, Typeface.NORMAL);
            txtListItem.setTextColor(getResources().getColor(R.color.black));
            if (item.hasDisplayText()) {
                txtListItem.setText(item.getDisplayText());
            } else {
                txtListItem.setText(name);

            }

            return row;
        }
    }

    /**
     * Shows each record's word in a recycled row.
     */
    private class MenuAdapter extends ArrayAdapter<Record> {

        Context context;
        Record[] items = null;
        int layoutId;

        public MenuAdapter(Context context, int layoutId, Record[] items) {
            super(context, layoutId, items);
            this.items = items;
            this.layoutId = layoutId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(layoutId, parent, false);
            }

            String name = items[position].word;

            TextView txtListItem = null;

            txtListItem = (TextView) row.findViewById(R.id.textView);

            txtListItem.setTypeface(null, Typeface.NORMAL);
            txtListItem.setTextColor(getResources().getColor(R.color.black));
            txtListItem.setText(name);

            return row;
        }
    }

    /**
     * Applies the same normalisation as the clipboard listener. Text under 500 characters that
     * DictBoxUtils reports as changed is searched, added to history and recorded as the last
     * clipboard. Returns true only in that case.
     */
    boolean searchClipboard() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {

				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                if (clipboardManager.getPrimaryClip() != null) {
					ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
					String paste_data = item.getText().toString().trim();
                    paste_data = trimWord(paste_data);
                    if (paste_data == null)
                        return false;
                    Log.d("text", "paste_data:" + paste_data);
                    paste_data = normalizeSpaces(paste_data);
                    if (paste_data.length() < 500) {
                        if (DictBoxUtils.hasClipboardChanged(paste_data)) {
                            currentWord = paste_data;
                            wordInput.setText(currentWord);
                            wordInput.setSelection(currentWord.length());
                            performSearch(true, false, false, isAutoPronounceOn());
                            DictBoxUtils.setLastClipboard(paste_data);
                            return true;
                        } else {
                            return false;
                        }
                    }

                }

			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Bookmarks are saved at once after each add or delete, and the star is refreshed.
	 */
	private void toggleBookmark() {


        if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
            WordListManager.getInstance().bookmarks.deleteWord(currentWord);
            WordListManager.getInstance().bookmarks.save(true);
            updateBookmarkIcon();
        } else {
            WordListManager.getInstance().bookmarks.addWord(currentWord);
            WordListManager.getInstance().bookmarks.save(true);

            updateBookmarkIcon();
        }

	}

	/**
	 * An empty word leaves the star as it is. currentWord must not be null.
	 */
	private void updateBookmarkIcon() {
		if (currentWord.length() > 0) {
            if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
				bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
			} else {
				bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
			}
		}

	}

	/**
	 * The two records line up with positions 0 and 1 in onItemClick. The inline form shows them in
	 * the dialog's own list. The popup form anchors to anchorView and is not shown once the dialog
	 * is dismissed; there both items stop the service.
	 */
	public void showMenu(boolean showInline) {

		final List<Record> records = new ArrayList<Record>();

        records.add(new Record(1, -1, getString(R.string.text_opendictbox), ""));
        records.add(new Record(2, -1, getString(R.string.text_exit), ""));


		MenuAdapter recordAdapter = new MenuAdapter(this, R.layout.listview_item_word_popup, records.toArray(new Record[0]));
		if (showInline) {
			menuList.setVisibility(View.VISIBLE);
			menuList.setAdapter(recordAdapter);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listMenu = new ListPopupWindow(this);
			listMenu.setAdapter(recordAdapter);
			if (dismissed)
				return;
			listMenu.setAnchorView(anchorView);

			listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						Intent mainIntent = new Intent();
						mainIntent.setClass(ServiceFloating.this, MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (currentWord != null && currentWord.length() > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("word", currentWord);
							mainIntent.putExtras(bundle);
						}
						startActivity(mainIntent);
						setAnimateShow(true);
						listMenu.dismiss();
						optionsPopup.dismiss();
						stopFloating();
					}

					if (position == 1) {

						setAnimateShow(true);
						listMenu.dismiss();
						optionsPopup.dismiss();
						stopFloating();
					}
				}
			});

			listMenu.show();
		}
		else {
			menuList.setVisibility(View.VISIBLE);
			menuList.setAdapter(recordAdapter);
		}

	}

	/**
	 * stopSelf leads to onDestroy, which saves settings and removes the overlay windows.
	 */
	public void stopFloating() {
		stopping = true;
		stopSelf();
	}

	/**
	 * Clearing the text while focused starts no suggestion search, because the text is empty. The
	 * keyboard request, and an optional clipboard read, run 100 ms later on the input's message
	 * queue.
	 */
	public void focusInput(final boolean showClipboard) {
		wordInput.requestFocus();
		wordInput.setText("");
		wordInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(wordInput, 0);

				if (showClipboard)
					searchClipboard();
			}
		}, 100);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
	}

	private String normalizeSpaces(String text) {
		text = text.replace('\u00A0', ' ');
		text = text.trim();
		return text;
	}

	/**
	 * Enter on key-down commits the trimmed input as the current word, searches with history, and
	 * closes the keyboard and suggestions. Returning true keeps Enter out of the text field.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == wordInput) {
			// If the event is a key-down event on the "enter" button
			if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_ENTER)) {
				currentWord = wordInput.getText().toString().trim();
				currentWord = normalizeSpaces(currentWord);
				lastSearchedWord = currentWord;
				performSearch(true, false, false, isAutoPronounceOn());
				hideKeyboard();
				wordList.setVisibility(View.GONE);
				return true;
			}

		}

		return false;
	}

	private Map getMeaningStatus() {
		if (meaningStatus == null)
			meaningStatus = new HashMap<String, String>();
		return meaningStatus;
	}

	private boolean isAutoPronounceOn() {
		// The preference defaults to true, so auto-pronounce stays off unless the key is set to
		// false.
		return !DictBoxApp.getPreferences().optBoolean(AppKeys.disabledAutoPronounceKey, true);
	}

	/**
	 * An empty word does nothing beyond hiding the move handle. When the page is not ready, the
	 * template is reloaded and onPageFinished renders the stored meanings and HTML. The sound is
	 * always fetched with an inferred language; autoPronounce decides only whether it plays.
	 */
	public void performSearch(boolean addToHistory, boolean forceQuery, boolean playSound, boolean autoPronounce) {
		if (moveHandle != null)
			moveHandle.setVisibility(View.GONE);
		if (currentWord.length() <= 0)
			return;
		if (forceQuery)
			wordInput.setText(currentWord);
		if (addToHistory) {
			WordListManager.getInstance().addWordToHistory(currentWord);
		}
		if (meaningView != null && onlineWebView != null) {
			meaningView.setVisibility(View.VISIBLE);
			onlineWebView.setVisibility(View.GONE);
		}
		showLoading();
		meaningView.scrollTo(0, 0);
		// Clearing the status before building means only the word searched now counts as built.
		getMeaningStatus().clear();
		meanings = DictionaryManager.getInstance().searchAll(currentWord);
		try {
			// Adding the translator entry must come before the HTML is built so it is included.
			// Its failures are only logged.
			addOnlineSource();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Building the HTML also starts the asynchronous lookups of available dictionaries.
		meaningHtml = buildMeaningHtml(meanings, currentWord);
		getMeaningStatus().put(currentWord, "1");

		if (pageLoaded) {
			renderMeaning(meanings, meaningHtml,
					meaningView, currentWord, playSound, 2);
		} else {
			meaningView.loadUrl(getFlashcardUrl());
		}
		updateBookmarkIcon();
		wordList.setVisibility(View.GONE);

		loadAndPlaySound(currentWord, null, autoPronounce, false);
	}

	/**
	 * Replaces the whole saved object. The sizes are floats, which later getInt reads cut back to
	 * whole pixels. Nothing is written to storage unless commit is true, and any failure is
	 * ignored.
	 */
	private void saveSearchSettings(boolean commit) {
		try {
			JSONObject settings = new JSONObject();
			settings.put("width", dialogWidth);
			settings.put("height", dialogHeight);
			if (lastFloatingParams != null) {
				settings.put("location_x", lastFloatingParams.x);
				settings.put("location_y", lastFloatingParams.y);
			}

			DictBoxApp.getPreferences().put("QUICK_SEARCH_SETTING", settings);
			if (commit)
				DictBoxApp.savePreferences();
		} catch (Exception e) {

		}

	}

	/**
	 * animateShow is set before dismissing so the dismiss listener does not re-add the icon. After
	 * saving, the icon and close bar are removed through posts. The clipboard listener is
	 * unregistered and cleared, the engine is shut down and the sound pool is released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		boolean stoppedByUser = stopping;
		setAnimateShow(true);
		if (searchDialog != null && searchDialog.isShowing())
			searchDialog.dismiss();
		saveSearchSettings(true);
		hideFloating();
		removeCloseBar();

		unregisterClipListener();
		try {
			clipListener = null;
		} catch (Exception ex) {
		}
		if (tts != null)
			tts.shutdown();
		soundPool.release();

	}

	/**
	 * onPageFinished compares against this same URL, so both must stay identical.
	 */
	public String getFlashcardUrl() {
		return "file:///android_asset/js/meaning_flashcard.html";
	}

}
