/*
 * Options and title must be set before the dialog is shown, because onCreateView copies the labels
 * into ListPopupDialog's words once. Row positions then index straight into options.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalvifen.dictbox.model.DictOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a dictionary's title in the result: one row per option, titled with the
 * dictionary's name. A tap hands the option to the listener.
 */
public class QuickDictOrderDialog extends ListPopupDialog implements AdapterView.OnItemClickListener {

	public interface DictOptionListener {
		void onDictOptionSelected(DictOption item);
	}

	DictOptionListener listener;
	List<DictOption> options = new ArrayList<DictOption>();

	public QuickDictOrderDialog() {

	}

	public void setListener(DictOptionListener listener) {
		this.listener = listener;
	}

	public void setOptions(List<DictOption> options) {
		// The list is kept as given, not copied, so changing it after the view exists would put
		// the rows and options out of step.
		this.options = options;
	}

	public void setDictTitle(String dictTitle) {
		this.title = dictTitle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		words = new ArrayList<String>();
		for (DictOption option : options) {
			words.add(option.label);
		}
		setItemClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a listener the tap only closes the dialog.
		if (listener != null) {
			listener.onDictOptionSelected(options.get(position));
		}
		dismiss();
	}
}
