/*
 * Shows the titles from WordListManager's list registry and, on a tap, offers move up, move down,
 * rename and delete; the add button uses the same name dialog as rename. Each action changes the
 * registry through WordListManager and writes it with writeWordListInfo. refreshList then reads
 * the registry again, so infoList and the rows follow the stored order.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's own word lists: order, add, rename and delete. The order is the one stored in
 * "wordlist-info", which BookmarkDialog and the other pickers follow.
 */
public class WordListOrderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Read again from getWordListInfoOrEmpty on each refresh; row positions index into it, and
	 * moves change this list directly before it is written.
	 */
	List<FileEntry> infoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_list_order);
		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);
		refreshList();
	}

	void refreshList() {
		infoList = WordListManager.getInstance().getWordListInfoOrEmpty();
		List<String> titles = new ArrayList<String>();
		for (FileEntry entry : infoList) {
			titles.add(entry.title);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final FileEntry entry = infoList.get(position);
		String[] actions = {getString(R.string.text_move_up), getString(R.string.text_move_down),
				getString(R.string.text_rename), getString(R.string.text_delete)};
		new AlertDialog.Builder(this).setTitle(entry.title).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WordListManager manager = WordListManager.getInstance();
				switch (which) {
				case 0:
				case 1:
					// Moving row 2 up targets 1 and moving it down targets 3. The first row can't
					// go up and the last can't go down, and in those cases nothing is written.
					int target = which == 0 ? position - 1 : position + 1;
					if (target >= 0 && target < infoList.size()) {
						Collections.swap(infoList, position, target);
						manager.writeWordListInfo(infoList);
					}
					break;
				case 2:
					// Rename is keyed by fileName, which also appears prefilled in the name field.
					askListName(entry.fileName);
					break;
				case 3:
					// deleteWordList drops the registry entry too; removing it again does nothing.
					manager.deleteWordList(entry.fileName);
					manager.removeFromInfo(entry.fileName);
					manager.writeWordListInfo(manager.wordListInfo);
					break;
				}
				refreshList();
			}
		}).show();
	}

	// android:onClick of btnAddList
	public void onAddListClicked(View view) {
		askListName(null);
	}

	/**
	 * Asks for a list name. With oldName null a new list is made, otherwise that list is renamed.
	 */
	void askListName(final String oldName) {
		final EditText nameText = new EditText(this);
		if (oldName != null) {
			nameText.setText(oldName);
		}
		new AlertDialog.Builder(this).setTitle(oldName == null ? R.string.wordlist_new_list : R.string.text_rename)
				.setView(nameText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameText.getText().toString().trim();
						// An empty or invalid name only shows a toast and returns; the dialog has
						// already closed, so the user has to start again.
						if (name.length() == 0 || !DictBoxUtils.isValidQuery(name)) {
							Toast.makeText(WordListOrderActivity.this, R.string.text_invalid_list_name, Toast.LENGTH_SHORT).show();
							return;
						}
						WordListManager manager = WordListManager.getInstance();
						if (oldName == null) {
							// registers the new list and saves it
							manager.getOrCreateList(name);
						} else if (!name.equals(oldName)) {
							// the words would be mixed into the other list
							if (manager.findList(name) != null) {
								Toast.makeText(WordListOrderActivity.this, R.string.text_list_name_taken, Toast.LENGTH_SHORT).show();
								return;
							}
							// moveList drops the old list from the registry and registers the copy at the
							// end; it is put here in the old list's place.
							int place = 0;
							// Finds the old list's index in the registry as shown; if it is not
							// there, place ends equal to the size.
							while (place < infoList.size() && !infoList.get(place).fileName.equals(oldName)) {
								place++;
							}
							manager.moveList(manager.getOrCreateList(oldName), name);
							// size - 1 is computed before the removal and equals the shortened
							// size, so an old list that wasn't found goes back at the end.
							// Example: renaming B in [A,B,C] leaves [A,C,B2] after moveList, place
							// is 1, and B2 is moved to index 1, giving [A,B2,C].
							manager.wordListInfo.add(Math.min(place, manager.wordListInfo.size() - 1),
									manager.wordListInfo.remove(manager.wordListInfo.size() - 1));
							manager.writeWordListInfo(manager.wordListInfo);
						}
						refreshList();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
