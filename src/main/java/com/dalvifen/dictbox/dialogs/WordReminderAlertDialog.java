/*
 * Shows the word, its meaning text from DictionaryManager and a checkbox set from setMemorized;
 * the OK button only dismisses. onDismiss compares the box with its starting value and reports a
 * change once: checked means memorized, unchecked means unlearned. onResume sets the window to 300
 * dp wide when screenType is 0 and 400 dp otherwise, centred.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.R;

/**
 * The word of a reminder notification, with its meaning and a "memorized" box. When the dialog
 * closes with the box changed, the listener hears whether the word was memorized or unlearned.
 */
public class WordReminderAlertDialog extends DialogFragment {

	public interface FlashcardListener {
		void onWordMemorized(String word);
		void onWordUnlearned(String word);
	}

	FlashcardListener listener;
	/**
	 * setWord and setMemorized must be called before the view is created, because onCreateView
	 * reads them once.
	 */
	String word = "";
	boolean memorized = false;
	/**
	 * Null until onCreateView runs; onDismiss returns early in that case, so a dialog dismissed
	 * before its view exists reports nothing.
	 */
	CheckBox memorizedCheckBox;

	public WordReminderAlertDialog() {

	}

	public void setListener(FlashcardListener listener) {
		this.listener = listener;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public void setMemorized(boolean memorized) {
		this.memorized = memorized;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.word_reminder));

		View rootView = inflater.inflate(R.layout.word_reminder_alert_dialog, container, false);
		TextView wordView = (TextView) rootView.findViewById(R.id.tv_word);
		wordView.setText(word);

		TextView meaningView = (TextView) rootView.findViewById(R.id.tv_meaning);
		String meaning = DictionaryManager.getInstance().getMeaningText(word);
		// When no meaning is found, the view shows empty text.
		meaningView.setText(meaning != null ? meaning : "");

		memorizedCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxMemorized);
		memorizedCheckBox.setChecked(memorized);

		Button okButton = (Button) rootView.findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// No listener, or no net change, means no call: a word that started memorized and was
		// unticked and then ticked again reports nothing.
		if (listener == null || memorizedCheckBox == null
				|| memorizedCheckBox.isChecked() == memorized) {
			return;
		}
		if (memorizedCheckBox.isChecked()) {
			listener.onWordMemorized(word);
		} else {
			listener.onWordUnlearned(word);
		}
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
}
