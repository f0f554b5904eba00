/*
 * Loads the words of one list into a ViewPager. Its CardPagerAdapter builds one FlashCardFragment
 * per position and tracks the live ones in a SparseArray. That map lets the settings, the image
 * mode and the remembered tick reach cards already on screen, either by calling them directly or
 * by rebuilding them through reloadPage. A Handler-driven runnable turns the page on a timer while
 * random mode is on. The timer starts in onResume, stops in onPause, and skips its turn while
 * setTouching reports that a card is held.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictsManagerActivity;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialogs.FlashCardFragment;
import com.dalvifen.dictbox.dialogs.NullPagerAdapter;
import com.dalvifen.dictbox.dialogs.SettingsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The words of one list as flash cards, one FlashCardFragment per page. Extras: "wordlist" (the
 * list's fileName), "wordlist_type" and "SCROLLTOPOSITION" (-1 starts at the first card).
 */
public class FlashCardActivity extends AppCompatActivity implements SettingsDialog.SettingsListener {

	public class CardPagerAdapter extends NullPagerAdapter {
		// the pages that exist now, by position
		SparseArray<FlashCardFragment> pages = new SparseArray<FlashCardFragment>();

		public CardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each new fragment gets its word and position here, read from the words list by
			// position.
			FlashCardFragment fragment = new FlashCardFragment();
			fragment.word = words.get(position);
			fragment.position = position;
			return fragment;
		}

		@Override
		public int getCount() {
			return words.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FlashCardFragment fragment = (FlashCardFragment) super.instantiateItem(container, position);
			// Records whatever super returns, so pages holds the fragment actually placed at this
			// position.
			pages.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removed before super runs, so pages never holds a card the pager has let go.
			pages.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Greater than 0 hides the word on the cards; the same value as "HIDE_WORD_FLASHCARD".
	 */
	public int hideWordMode;
	ViewPager viewPager;
	CardPagerAdapter adapter;
	/**
	 * Filled once in onCreate and read by the adapter, so getCount stays the same for the
	 * activity's whole life.
	 */
	List<String> words = new ArrayList<String>();
	/**
	 * Set by the cards through setTouching. While it is true the timer still reschedules itself
	 * but skips the page turn.
	 */
	boolean touching = false;
	Handler flipHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashcard);

		String fileName = getIntent().getStringExtra("wordlist");
		// Without this extra the list stays empty and the pager shows no cards.
		if (fileName != null) {
			WordList list = WordListManager.getInstance().getOrCreateList(fileName);
			setTitle(list.name);
			for (WordEntry entry : list.getWords()) {
				words.add(entry.getWord());
			}
		}
		// Read once here; afterwards onOptionChanged keeps this field and the preference in step.
		hideWordMode = DictBoxApp.getPreferences().optInt("HIDE_WORD_FLASHCARD", 0);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		adapter = new CardPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		int position = getIntent().getIntExtra("SCROLLTOPOSITION", -1);
		// -1, or any position past the end, leaves the pager on the first card.
		if (position >= 0 && position < words.size()) {
			viewPager.setCurrentItem(position);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rescheduled on every resume, because onPause removes the pending flip.
		scheduleFlip();
	}

	@Override
	protected void onPause() {
		super.onPause();
		flipHandler.removeCallbacks(flipRunnable);
	}

	// Auto-flip: the next card every 16 - progress seconds while "RANDOM" is on and no card is
	// touched.
	Runnable flipRunnable = new Runnable() {
		@Override
		public void run() {
			if (!touching && words.size() > 0) {
				// The modulo wraps from the last card to the first: with 5 words, card 4 goes to
				// card 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % words.size());
			}
			// Rescheduling from inside run keeps the timer going; scheduleFlip stops it once
			// random mode is off.
			scheduleFlip();
		}
	};

	void scheduleFlip() {
		// Any pending flip is removed first, so calling this twice never leaves two timers
		// running.
		flipHandler.removeCallbacks(flipRunnable);
		if (DictBoxUtils.isRandom()) {
			int progress = DictBoxUtils.getFlashCardProgress();
			// A negative progress falls back to 12, which gives a delay of (16 - 12) * 1000 = 4000
			// ms; progress 6 gives 10000 ms.
			if (progress < 0) {
				progress = 12;
			}
			flipHandler.postDelayed(flipRunnable, (16 - progress) * 1000);
		}
	}

	// Builds the page again, so the fragment reads the word, the tick and the picture anew.
	void reloadPage(int position) {
		FlashCardFragment fragment = adapter.pages.get(position);
		if (fragment != null) {
			// Detaching and then attaching in one transaction rebuilds the fragment's view without
			// creating a new fragment. State loss is allowed so that this can run after the state
			// has been saved.
			getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
		}
	}

	// android:onClick of btnSettings
	public void onSettingsClicked(View view) {
		SettingsDialog dialog = new SettingsDialog();
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "SettingsDialog");
	}

	// android:onClick of btnImageMode
	public void onImageModeClicked(View view) {
		// The flag is stored on the app object, so cards built later can see it; cards already on
		// screen are told directly below.
		boolean showImage = !DictBoxApp.getInstance().showImage;
		DictBoxApp.getInstance().showImage = showImage;
		// Only cards currently in pages are updated; cards not yet built are not touched here.
		for (int i = 0; i < adapter.pages.size(); i++) {
			adapter.pages.valueAt(i).showMode(showImage, false);
		}
	}

	@Override
	public void onOptionChanged(boolean on, int option) {
		// Option 0 is random mode, which starts or stops the timer. Option 1 is hide-word, which
		// is stored as 1 or 0 and applied by reloading every live card.
		if (option == 0) {
			DictBoxUtils.setRandom(on);
			scheduleFlip();
		} else if (option == 1) {
			hideWordMode = on ? 1 : 0;
			DictBoxApp.putPreference("HIDE_WORD_FLASHCARD", hideWordMode);
			DictBoxApp.savePreferences();
			for (int i = 0; i < adapter.pages.size(); i++) {
				// keyAt gives the pager position, which reloadPage needs, rather than the index
				// inside pages.
				reloadPage(adapter.pages.keyAt(i));
			}
		}
	}

	@Override
	public void onIntervalChanged(int interval) {
		DictBoxUtils.setFlashCardProgress(interval);
		scheduleFlip();
	}

	public boolean isImageBackground() {
		return false;
	}

	public void setTouching(boolean touching) {
		this.touching = touching;
	}

	public void changeImage(String word) {
		Intent intent = new Intent(this, OnlineImagesActivity.class);
		intent.putExtra("word", word);
		// Request code 5 marks the picker result that onActivityResult handles.
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && data != null && data.hasExtra(AppKeys.imageUrlPathKey)) {
			// indexOf finds the first card with the returned word; if the word is not in the list,
			// nothing is reloaded.
			int position = words.indexOf(data.getStringExtra("word"));
			if (position >= 0) {
				reloadPage(position);
			}
		}
	}

	public void requestDictionaryDownload(String word) {
		new AlertDialog.Builder(this).setMessage(R.string.text_no_dict_for_sound)
				.setPositiveButton(R.string.text_install_dicts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(FlashCardActivity.this, DictsManagerActivity.class);
						intent.putExtra("SHOW_AS", 2);
						startActivity(intent);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	// The tick button: the word moves in or out of the remembered list.
	public void onBookmarkClicked(int position, String word) {
		WordList remembered = WordListManager.getInstance().remembered;
		if (remembered.containsWord(word)) {
			remembered.removeWordQuietly(word);
		} else {
			remembered.addWordQuietly(word);
		}
		// Saved before the reload, so the rebuilt card reads the new state.
		remembered.save(true);
		reloadPage(position);
	}
}
