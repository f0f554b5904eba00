/*
 * Switches one ListView between two modes. In the installed mode, each row's check mark mirrors
 * whether that dictionary is enabled. In the install mode, rows come from JSON fetched through
 * DictBoxApp.executeRequest. The installable field tells the click handlers which mode is on. The
 * list fetch reports back through the DownloadTask.Listener registered with DictBoxApp, matched by
 * URL. InstallTask unzips a chosen dictionary and reloads the folder through DictionaryManager.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed dictionaries (a tap enables or disables one; a long press moves or deletes it) and
 * the offline dictionaries that can be installed. "SHOW_AS" 2 opens on the install list. When
 * something changed the result carries "RELOADBOOKMARK".
 */
public class DictsManagerActivity extends AppCompatActivity implements DownloadTask.Listener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	ListView listView;
	ProgressBar progressBar;
	/**
	 * dicts holds the installed dictionaries in display order, and ListView row positions index
	 * straight into it.
	 */
	List<BaseDictionary> dicts;
	// the offline dictionaries that can be installed, each {"id", "name", "url"}; null while the
	// installed ones are shown
	List<JSONObject> installable;
	/**
	 * URL of the install-list request. onFinished ignores downloads for any other URL.
	 */
	String listUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dicts_manager);
		listView = (ListView) findViewById(R.id.listWords);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// This registration with DictBoxApp must stay paired with the removal in onDestroy, or
		// DictBoxApp keeps a reference to a destroyed activity.
		DictBoxApp.getInstance().addListener(this);
		if (getIntent().getIntExtra("SHOW_AS", 0) == 2) {
			showInstallMore();
		} else {
			showInstalled();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Enable, order and delete changes are made in the preferences object as they happen, and
		// this writes them out when the screen leaves the foreground.
		DictBoxApp.savePreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DictBoxApp.getInstance().removeListener(this);
	}

	void showInstalled() {
		// installable is cleared first, so that row taps toggle dictionaries instead of installing
		// them.
		installable = null;
		dicts = DictionaryManager.getInstance().getDicts();
		List<String> names = new ArrayList<String>();
		for (BaseDictionary dict : dicts) {
			names.add(dict.getDictionaryName());
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// Check marks are set after the adapter, one per row, with row i matching dicts.get(i).
		for (int i = 0; i < dicts.size(); i++) {
			listView.setItemChecked(i, !DictionaryManager.getInstance().isDisabled(dicts.get(i).getDictionaryId()));
		}
	}

	void showInstallMore() {
		// Without a network no request is made, and the installed list stays on screen.
		if (!DictBoxUtils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.text_no_connection, Toast.LENGTH_SHORT).show();
			showInstalled();
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		listUrl = DictBoxApp.getOfflineDictsUrl(DictBoxApp.getInstance().getLanguageCode(), false);
		// The reply comes back in onFinished, and progressBar stays visible until then.
		DictBoxApp.getInstance().executeRequest(listUrl, false);
	}

	// android:onClick of btnInstallMore
	public void onInstallMoreClicked(View view) {
		showInstallMore();
	}

	/**
	 * Each call sets the same result, so any number of changes still gives one RESULT_OK with
	 * RELOADBOOKMARK true.
	 */
	void markChanged() {
		Intent data = new Intent();
		data.putExtra("RELOADBOOKMARK", true);
		setResult(RESULT_OK, data);
	}

	@Override
	public void onProgress(DownloadTask task, int percent) {

	}

	@Override
	public void onFinished(DownloadTask task, boolean success) {
		// Other requests made through DictBoxApp reach this listener too. Only the one for listUrl
		// is handled, and nothing is handled once the activity is finishing.
		if (listUrl == null || !listUrl.equals(task.url) || isFinishing()) {
			return;
		}
		progressBar.setVisibility(View.GONE);
		if (!success) {
			Toast.makeText(this, R.string.text_no_connection, Toast.LENGTH_SHORT).show();
			showInstalled();
			return;
		}
		// installable becomes non-null even if parsing fails, so the screen switches to install
		// mode with whatever items were read before the error.
		installable = new ArrayList<JSONObject>();
		List<String> names = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(task.result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Entries whose id is already installed are skipped, so installable.get(position)
				// always matches the row shown at that position.
				if (!DictionaryManager.getInstance().hasDict(item.optString("id"))) {
					installable.add(item);
					names.add(item.optString("name"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// CHOICE_MODE_NONE removes the check boxes that the installed mode used.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (installable != null) {
			progressBar.setVisibility(View.VISIBLE);
			DictBoxUtils.executeAsync(new InstallTask(), installable.get(position).optString("url"));
			return;
		}
		// In multiple-choice mode the ListView toggles the row's check before calling this method,
		// so isItemChecked already gives the new enabled state.
		DictionaryManager.getInstance().setDictEnabled(dicts.get(position), listView.isItemChecked(position));
		markChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		if (installable != null) {
			// Long presses do nothing in install mode.
			return false;
		}
		String[] actions = {getString(R.string.text_move_up), getString(R.string.text_move_down), getString(R.string.text_delete)};
		new AlertDialog.Builder(this).setTitle(dicts.get(position).getDictionaryName())
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DictionaryManager manager = DictionaryManager.getInstance();
						// which is the index into actions: 0 is move up, 1 is move down and 2 is
						// delete.
						if (which == 2) {
							manager.deleteDict(dicts.get(position).getDictionaryId());
						} else {
							int target = which == 0 ? position - 1 : position + 1;
							// Moving the first row up or the last row down is ignored, and no
							// change is marked.
							if (target < 0 || target >= dicts.size()) {
								return;
							}
							manager.moveDict(position, target);
						}
						markChanged();
						// The list is rebuilt from DictionaryManager, so rows and dicts match the
						// new order or the deletion.
						showInstalled();
					}
				}).show();
		return true;
	}

	/**
	 * Downloads one dictionary zip, unpacks it into the extra dictionaries folder and loads it.
	 */
	public class InstallTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * The same folder is used for unzipping and for the loadDir call afterwards.
		 */
		String dir = DictionaryManager.getExtraDictsPath(true);

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The file name is fixed, and the file is deleted only after a successful unzip.
				File zipFile = new File(getCacheDir(), "dict_download.zip");
				// Timeouts are in milliseconds: 15 s to connect and 30 s for reading.
				FileUtils.copyURLToFile(new URL(params[0]), zipFile, 15000, 30000);
				new ZipExtractor().unzipFile(zipFile, new File(dir), null);
				zipFile.delete();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// If the activity is finishing nothing is loaded, even though the files are already
			// unpacked.
			if (isFinishing()) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			if (success) {
				// The folder is rescanned so the new dictionary joins DictionaryManager before the
				// list is rebuilt.
				DictionaryManager.getInstance().loadDir(dir, true, true);
				markChanged();
				showInstalled();
			} else {
				Toast.makeText(DictsManagerActivity.this, R.string.text_no_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
