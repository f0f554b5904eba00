/*
 * Builds the rows of a ListPopupDialog from language codes: "en" first, then the dictionaries'
 * source and target languages without repeats, each shown by its localized name. A tap passes the
 * word and the code of that row to the listener, then dismisses the dialog.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks in which language a word is to be pronounced, when no dictionary tells it. Offers English
 * and the languages of the installed dictionaries.
 */
public class PronunciationDialog extends ListPopupDialog implements AdapterView.OnItemClickListener {

	public interface PronunciationListener {
		void lookupWord(String word, String base);
	}

	/**
	 * Set by the caller before the dialog is shown; it appears in the title and is passed back
	 * unchanged.
	 */
	public String word = "";
	PronunciationListener listener;
	List<String> langCodes = new ArrayList<String>();

	public PronunciationDialog() {

	}

	public void setListener(PronunciationListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Rebuilt each time the view is created so a recreated view doesn't repeat codes.
		// langCodes and words share indices, which onItemClick relies on.
		langCodes.clear();
		langCodes.add("en");
		List<String> dictLangs = DictionaryManager.getInstance().getLanguages(true);
		dictLangs.addAll(DictionaryManager.getInstance().getTargetLanguages(true));
		for (String code : dictLangs) {
			if (!langCodes.contains(code)) {
				langCodes.add(code);
			}
		}
		words = new ArrayList<String>();
		for (String code : langCodes) {
			words.add(DictBoxUtils.localizedLanguageName(code));
		}
		title = getString(R.string.text_pronounce_in) + " '" + word + "'";
		setItemClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a listener the tap only closes the dialog.
		if (listener != null) {
			listener.lookupWord(word, langCodes.get(position));
		}
		dismiss();
	}
}
