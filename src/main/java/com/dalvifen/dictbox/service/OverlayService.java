/*
 * Draws a floating word card over other apps while the service runs. onCreate checks the overlay
 * permission, inflates the card and adds it to the WindowManager, then starts nextWordTask. The
 * task calls showNextWord and reposts itself every wordInterval on a handler made in onCreate.
 * showNextWord keeps currentWord, which a tap on the card opens in MainActivity. onDestroy stops
 * the loop and removes the window.
 */
package com.dalvifen.dictbox.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;

import java.util.List;

/**
 * The word overlay: a small window over other apps that shows a word of the list chosen in
 * WordOverlaySettingActivity with its meaning, and moves on to the next word every few seconds.
 * A tap opens the word in the app.
 */
public class OverlayService extends Service {

	/**
	 * The delay between words in milliseconds, so each word stays up for 10 seconds.
	 */
	static final int wordInterval = 10000;

	private WindowManager windowManager;
	View overlayView;
	TextView wordView;
	TextView meaningView;
	String currentWord;
	/**
	 * Starts at -1, so the first showNextWord shows index 0.
	 */
	int wordIndex = -1;
	Handler handler;

	Runnable nextWordTask = new Runnable() {
		public void run() {
			showNextWord();
			// Rescheduling after the work keeps one pending run at a time; removeCallbacks in
			// onDestroy ends the loop.
			handler.postDelayed(this, wordInterval);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is made before the permission check, so onDestroy, which always calls
		// removeCallbacks, has a handler even when the service stops right here.
		handler = new Handler();
		if (!DictBoxApp.canDrawOverlays()) {
			stopSelf();
			return;
		}
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		overlayView = LayoutInflater.from(this).inflate(R.layout.view_word_overlay, null);
		wordView = (TextView) overlayView.findViewById(R.id.tvOverlayWord);
		meaningView = (TextView) overlayView.findViewById(R.id.tvOverlayMeaning);
		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWord();
			}
		});

		// From API 26, TYPE_APPLICATION_OVERLAY is the overlay type apps may use; older releases
		// use TYPE_PHONE.
		int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath, while taps on the card
		// still reach it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		try {
			// addView can fail, for instance when the overlay permission has been withdrawn; the
			// service then stops without starting the word loop.
			windowManager.addView(overlayView, params);
		} catch (Exception ex) {
			ex.printStackTrace();
			stopSelf();
			return;
		}
		handler.post(nextWordTask);
	}

	/**
	 * The list is read again each time, so a list picked while the overlay runs is used at once.
	 */
	void showNextWord() {
		List<WordEntry> words = WordListManager.getInstance()
				.getOrCreateList(WordOverlaySettingActivity.getDefaultListFile()).getWords();
		// An empty list hides the card and clears currentWord, so a tap does nothing; the loop
		// keeps running and shows the card again once the list has words.
		if (words.size() == 0) {
			currentWord = null;
			overlayView.setVisibility(View.GONE);
			return;
		}
		// The index wraps around: with 3 words it runs 0, 1, 2, 0. If the list shrank, index 4
		// with 3 words gives (4 + 1) % 3 = 2, which stays in range.
		wordIndex = (wordIndex + 1) % words.size();
		WordEntry entry = words.get(wordIndex);
		currentWord = entry.word;
		// Bundled lists carry a short meaning with each word; other lists are looked up
		String meaning = entry.meaning;
		if (meaning == null || meaning.length() == 0)
			meaning = DictionaryManager.getInstance().getMeaningText(currentWord);
		wordView.setText(currentWord);
		meaningView.setText(meaning);
		overlayView.setVisibility(View.VISIBLE);
	}

	void openWord() {
		if (currentWord == null)
			return;
		Intent mainIntent = new Intent(OverlayService.this, MainActivity.class);
		// NEW_TASK is required to start an activity from a service; SINGLE_TOP hands the word to a
		// MainActivity already on top instead of creating another.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("word", currentWord);
		mainIntent.putExtras(bundle);
		startActivity(mainIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(nextWordTask);
		try {
			// overlayView is null when the service stopped before inflating it; any failure of
			// removeView, such as a view that was never added, is ignored.
			if (overlayView != null)
				windowManager.removeView(overlayView);
		} catch (Exception ex) {
		}
	}
}
