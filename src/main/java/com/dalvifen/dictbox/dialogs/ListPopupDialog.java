/*
 * Shows a list of words in a dialog with an optional title, and forwards item taps to a listener
 * set before the dialog is shown. The caller fills words and title before display, and the adapter
 * renders each string in its own row.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

import java.util.List;

public class ListPopupDialog extends DialogFragment {
	public List<String> words;
	public String title;
	String logTag = "ListPopup";
	/**
	 * Must be set before onCreateView runs; a later call does not reach the already built list.
	 */
	AdapterView.OnItemClickListener itemClickListener;

	public ListPopupDialog() {

	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no title the title bar is removed instead, and that feature is requested before the
		// content view is inflated.
		if (title != null) {
			getDialog().getWindow().setTitle(title);
		} else {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		View rootView = inflater.inflate(R.layout.activity_item_lists,
				container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.listWords);
		if (itemClickListener != null) {
			listView.setOnItemClickListener(itemClickListener);
		}

		// The adapter holds the words list itself, so later changes to that list show up on the
		// next redraw.
		WordListAdapter adapter = new WordListAdapter(this.words);

		listView.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		float px = DictBoxUtils.dpToPx(400);
		// Compact screens, where screenType is 0, get 300dp, and others get 400dp.
		int width = (int) (DictBoxUtils.screenType == 0 ? DictBoxUtils
				.dpToPx(300) : px);

		window.setLayout(width, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		super.onResume();
	}

	/**
	 * Maps each word string to one row of the copy word list layout.
	 */
	public class WordListAdapter extends BaseAdapter {

		List<String> items;
		LayoutInflater inflater;

		public WordListAdapter(List<String> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(DictBoxApp.getInstance()
					.getApplicationContext());
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so an unset words field gives an empty list instead of
			// a crash.
			if (items == null)
				return 0;
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// Reuses the recycled row when given one and inflates a new row only when none is
			// passed.
			if (null == view) {
				view = inflater.inflate(R.layout.listview_item_copy_wordlist,
						parent, false);
			}
			TextView textView = (TextView) view.findViewById(R.id.tv_word);
			textView.setText(this.items.get(position));

			return view;
		}

	}

}
