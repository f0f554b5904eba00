/*
 * Gathers candidate codes (English, the app language, and the dictionaries' source and target
 * languages). It drops null, empty and repeated codes while keeping the order in which they were
 * first seen, for example "en","de","en","fr" gives the rows en, de, fr. The codes are shown by
 * their localized names as ListPopupDialog rows, and a tap passes the code of that row to the
 * listener and dismisses the dialog.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the language of voice search: English, the app language and the languages of the
 * installed dictionaries. The title names the current one (voiceLangDetectionKey, default "en").
 * The choice is stored by the listener.
 */
public class VoiceLangDialog extends ListPopupDialog implements AdapterView.OnItemClickListener {

	public interface VoiceLangListener {
		void onLanguageChanged(String newLangCode);
	}

	VoiceLangListener listener;
	List<String> langCodes = new ArrayList<String>();

	public VoiceLangDialog() {

	}

	public void setListener(VoiceLangListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		List<String> candidates = new ArrayList<String>();
		candidates.add("en");
		// Null or empty codes from any source are dropped by the filter below.
		candidates.add(DictBoxApp.getInstance().getLanguageCode());
		candidates.addAll(DictionaryManager.getInstance().getLanguages(true));
		candidates.addAll(DictionaryManager.getInstance().getTargetLanguages(true));
		// Cleared so that a recreated view starts fresh; langCodes and words share indices for
		// onItemClick.
		langCodes.clear();
		for (String code : candidates) {
			if (code != null && code.length() > 0 && !langCodes.contains(code)) {
				langCodes.add(code);
			}
		}
		words = new ArrayList<String>();
		for (String code : langCodes) {
			words.add(DictBoxUtils.localizedLanguageName(code));
		}
		// The title shows the stored code even when it isn't among the rows.
		String current = DictBoxApp.getPreferences().optString(AppKeys.voiceLangDetectionKey, "en");
		title = getString(R.string.text_voice_language) + ": " + DictBoxUtils.localizedLanguageName(current);
		setItemClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onLanguageChanged(langCodes.get(position));
		}
		dismiss();
	}
}
