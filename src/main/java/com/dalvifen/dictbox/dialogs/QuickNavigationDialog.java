/*
 * Builds one row per DictionaryEntry from its dictionary's name and id, plus two buttons. Each tap
 * calls the matching QuickNavListener method when a listener is set, and then dismisses the
 * dialog. onResume sizes the window and centres it every time the dialog comes back.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryEntry;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.dictbox.ui.QuickNavAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Jumps to one dictionary of the current result, or opens the dictionary manager or the online
 * dictionaries.
 */
public class QuickNavigationDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface QuickNavListener {
		void onDictsChanged();
		void onDictSelected(String dictId);
		void openManageDictionaries();
		void onOpenOnlineClicked();
	}

	QuickNavListener listener;
	/**
	 * setMeanings may pass null, and onCreateView then shows no rows.
	 */
	List<DictionaryEntry> meanings = new ArrayList<DictionaryEntry>();
	/**
	 * Rebuilt in onCreateView; onItemClick reads the dictionary id from it by row position.
	 */
	List<QuickNavItem> items;

	public QuickNavigationDialog() {

	}

	public void setListener(QuickNavListener listener) {
		this.listener = listener;
	}

	public void setMeanings(List<DictionaryEntry> meanings) {
		this.meanings = meanings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.text_quick_navigation));

		View rootView = inflater.inflate(R.layout.quick_navigation_dialog, container, false);
		items = new ArrayList<QuickNavItem>();
		if (meanings != null) {
			for (DictionaryEntry entry : meanings) {
				items.add(new QuickNavItem(entry.dictionary.getDictionaryName(),
						entry.dictionary.getDictionaryId()));
			}
		}
		ListView listView = (ListView) rootView.findViewById(R.id.listWords);
		listView.setAdapter(new QuickNavAdapter(items));
		listView.setOnItemClickListener(this);

		Button manageButton = (Button) rootView.findViewById(R.id.btnManageDicts);
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button calls the listener only if one is set, but dismisses either way.
				if (listener != null) {
					listener.openManageDictionaries();
				}
				dismiss();
			}
		});

		Button onlineButton = (Button) rootView.findViewById(R.id.btnOnlineDicts);
		onlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOpenOnlineClicked();
				}
				dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onDictSelected(items.get(position).dictId);
		}
		dismiss();
	}

	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		// The width comes from screenType: 0 gives 300 dp and any other value 400 dp, converted to
		// pixels by dpToPx; the height follows the content.
		float px = DictBoxUtils.dpToPx(400);
		int width = (int) (DictBoxUtils.screenType == 0 ? DictBoxUtils
				.dpToPx(300) : px);

		window.setLayout(width, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		super.onResume();
	}
}
