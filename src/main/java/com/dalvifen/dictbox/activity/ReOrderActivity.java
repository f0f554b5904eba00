/*
 * Loads the stored array of online dictionary objects into a list, shows their names, and on a tap
 * offers to move that entry up or down by one place. Each move rewrites the whole array into the
 * preference, saves at once and rebuilds the adapter from the list.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the online dictionaries (AppKeys.onlineDictsKey, one {"name", "url"} object
 * each), as OnlineActivity shows them in its tabs.
 */
public class ReOrderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Working copy of the preference array; list positions equal ListView rows because refreshList
	 * builds the names in the same order.
	 */
	List<JSONObject> dicts = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_list);
		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);

		JSONArray array = DictBoxApp.getPreferences().optJSONArray(AppKeys.onlineDictsKey);
		// A missing preference gives an empty list. Entries that are not objects are skipped and
		// are gone from the preference after the first move.
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				dicts.add(array.optJSONObject(i));
			}
		}
		refreshList();
	}

	void refreshList() {
		List<String> names = new ArrayList<String>();
		for (JSONObject dict : dicts) {
			names.add(dict.optString("name"));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		String[] actions = {getString(R.string.text_move_up), getString(R.string.text_move_down)};
		new AlertDialog.Builder(this).setTitle(dicts.get(position).optString("name"))
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 is "move up", so position 2 targets 1, while "move down"
						// targets 3.
						int target = which == 0 ? position - 1 : position + 1;
						// Moving the first entry up or the last entry down changes and saves
						// nothing.
						if (target < 0 || target >= dicts.size()) {
							return;
						}
						// Removing then inserting at the target swaps the two neighbours, so
						// [A,B,C] with B moved up becomes [B,A,C].
						dicts.add(target, dicts.remove(position));
						DictBoxApp.putPreference(AppKeys.onlineDictsKey, new JSONArray(dicts));
						DictBoxApp.savePreferences();
						refreshList();
					}
				}).show();
	}
}
