/*
 * Flash card settings dialog with an auto-flip check box, a hide-word check box and a 15-step
 * interval slider. The initial values are read from DictBoxUtils and the app preferences. Each
 * change is reported through SettingsListener, and saving or applying the values is left to the
 * listener.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

public class SettingsDialog extends DialogFragment implements OnCheckedChangeListener,
		OnSeekBarChangeListener {
	/**
	 * Initialized from DictBoxUtils.isRandom() in onCreateView; check box changes go to the
	 * listener and do not update this field.
	 */
	public boolean autoFlip = false;

	CheckBox flipCheckBox;
	SeekBar timeIntervalBar;
	SettingsDialog.SettingsListener listener;
	/**
	 * Derived from the slider as 16 - progress, giving 16 at progress 0 and 2 at progress 14.
	 */
	int intervalValue;
	/**
	 * option 0 is the auto-flip box and 1 the hide-word box; onIntervalChanged receives the raw
	 * slider progress, not intervalValue.
	 */
	public interface SettingsListener {

		public void onOptionChanged(boolean on, int option);
		public void onIntervalChanged(int interval);

	}
	CheckBox hideWordCheckBox;
	/**
	 * Read from the HIDE_WORD_FLASHCARD preference, default 0; any positive value means hidden.
	 */
	public int hideWordMode;

	public SettingsDialog() {

	}

	public void setListener(SettingsDialog.SettingsListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.menu_settings));

		View rootView = inflater.inflate(R.layout.flashcard_setting_dialog,
				container, false);
		TextView textView = (TextView) getDialog().findViewById(
				android.R.id.title);
		if (textView != null) {
			textView.setPadding(15, 15, 15, 15);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		flipCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox);
		flipCheckBox.setOnCheckedChangeListener(this);

		timeIntervalBar = (SeekBar) rootView
				.findViewById(R.id.seekBarTimeInterval);
		// Progress runs from 0 to 14, giving 15 positions.
		timeIntervalBar.setMax(14);
		int interval = DictBoxUtils.getFlashCardProgress();
		// A negative stored progress means no usable value, so the slider falls back to 12, which
		// gives an interval of 16 - 12 = 4.
		if (interval >= 0) {
			timeIntervalBar.setProgress(interval);
			intervalValue = 14 - interval + 2;
		} else {
			timeIntervalBar.setProgress(12);
			intervalValue = 4;
		}

		timeIntervalBar.setOnSeekBarChangeListener(this);

		autoFlip = DictBoxUtils.isRandom();
		flipCheckBox.setChecked(autoFlip);

		hideWordMode = DictBoxApp.getPreferences().optInt("HIDE_WORD_FLASHCARD", 0);

		hideWordCheckBox = (CheckBox) rootView
				.findViewById(R.id.checkBoxHideWord);
		// The listener is attached after setChecked, so restoring the saved state does not fire
		// onOptionChanged.
		if (hideWordMode > 0) {
			hideWordCheckBox.setChecked(true);
		}

		hideWordCheckBox.setOnCheckedChangeListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		float px = DictBoxUtils.dpToPx(400);
		int width = (int) (DictBoxUtils.screenType == 0 ? DictBoxUtils
				.dpToPx(300) : px);

		window.setLayout(width, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		super.onResume();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires for both user drags and programmatic changes; progress 12 gives 14 - 12 + 2 = 4.
		intervalValue = 14 - progress + 2;
		if (listener != null) {
			listener.onIntervalChanged(progress);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both check boxes share this callback and are told apart by view id.
		switch (buttonView.getId()) {
		case R.id.checkBox:
			if (listener != null) {
				listener.onOptionChanged(isChecked, 0);
			}
			break;
		case R.id.checkBoxHideWord:
			if (listener != null) {
				listener.onOptionChanged(isChecked, 1);
			}
			break;

		}

	}
}
