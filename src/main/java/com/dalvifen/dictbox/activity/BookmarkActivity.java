/*
 * Uses one ListView for two levels. showLists fills it with four built-in lists followed by the
 * lists WordListManager reports, and showWords replaces that with the chosen list's words.
 * currentList tells the click handlers and the back key which level is on screen. A long press on
 * a word offers copy or delete. Copying goes through CopyToWordListDialog, which calls back into
 * onBookmarkSelectedWithTitle, and both paths save the changed list at once.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialogs.BookmarkDialog;
import com.dalvifen.dictbox.dialogs.CopyToWordListDialog;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The word lists ("wordbook"). A tap on a list shows its words; a tap on a word returns it to
 * MainActivity under AppKeys.wordSelectedKey. Leaving without a word returns no data.
 */
public class BookmarkActivity extends BaseAdActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, BookmarkDialog.BookmarkListener {

	ListView listView;
	List<FileEntry> lists;
	List<String> words;
	// null while the lists are shown
	WordList currentList;
	/**
	 * The fileName handed to getOrCreateList. It is kept to reload the words after a delete and to
	 * name the source list for a copy.
	 */
	String currentListName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_list);
		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		showLists();
	}

	void showLists() {
		currentList = null;
		setTitle(R.string.app_name);
		lists = new ArrayList<FileEntry>();
		// Rows show the title, while a tap opens the fileName, which is the second argument.
		lists.add(new FileEntry(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
		lists.add(new FileEntry(getString(R.string.wordlist_history), "History", 4));
		lists.add(new FileEntry(getString(R.string.wordlist_remember), "Remembered", 8));
		lists.add(new FileEntry(getString(R.string.wordlist_notes), "Notes", 6));
		lists.addAll(WordListManager.getInstance().getWordListInfoOrEmpty());
		// Titles are copied in the same order as lists, so a row's position also indexes lists.
		List<String> titles = new ArrayList<String>();
		for (FileEntry entry : lists) {
			titles.add(entry.title);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	void showWords(String listName) {
		currentListName = listName;
		currentList = WordListManager.getInstance().getOrCreateList(listName);
		setTitle(currentList.name);
		words = new ArrayList<String>();
		for (WordEntry entry : currentList.getWords()) {
			words.add(entry.getWord());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentList == null) {
			// At list level the position indexes lists, and that entry's fileName opens its words.
			showWords(lists.get(position).fileName);
		} else {
			Intent data = new Intent();
			// The result carries only the word text; the list it came from is not returned.
			data.putExtra(AppKeys.wordSelectedKey, words.get(position));
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentList == null) {
			// At list level a long press does nothing and is not consumed.
			return false;
		}
		// Declared final so the dialog's listener can read it after this method has returned.
		final String word = words.get(position);
		String[] actions = {getString(R.string.copy_to), getString(R.string.text_delete)};
		new AlertDialog.Builder(this).setTitle(word).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is copy and item 1 is delete, matching the order of actions.
				if (which == 0) {
					CopyToWordListDialog copyDialog = new CopyToWordListDialog();
					copyDialog.sourceList = currentListName;
					copyDialog.copyMode = true;
					copyDialog.setDialogTitle(word);
					copyDialog.setListener(BookmarkActivity.this);
					copyDialog.show(getSupportFragmentManager(), "CopyToWordListDialog");
				} else {
					// The word is removed and the list saved before showWords rebuilds the adapter
					// from the saved list.
					currentList.removeWordQuietly(word);
					currentList.save(true);
					showWords(currentListName);
				}
			}
		}).show();
		return true;
	}

	void copyWord(String listName, String word) {
		WordList list = WordListManager.getInstance().getOrCreateList(listName);
		list.addWordQuietly(word);
		list.save(true);
		// The toast shows list.name, the display name, rather than the fileName the caller passed.
		Toast.makeText(this, word + " -> " + list.name, Toast.LENGTH_SHORT).show();
	}

	// The copy dialog passes the word as its title; type 9 is the "new list" row.
	@Override
	public void onBookmarkSelectedWithTitle(FileEntry entry, final String title) {
		if (entry.type != 9) {
			copyWord(entry.fileName, title);
			return;
		}
		final EditText nameText = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.wordlist_new_list).setView(nameText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed so that blanks count as empty, and it must also pass
						// isValidQuery before it is used as a list fileName.
						String name = nameText.getText().toString().trim();
						if (name.length() > 0 && DictBoxUtils.isValidQuery(name)) {
							copyWord(name, title);
						} else {
							Toast.makeText(BookmarkActivity.this, R.string.text_invalid_list_name, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onBookmarkSelected(FileEntry entry) {

	}

	@Override
	public void onBookmarkCopied(FileEntry entry) {

	}

	@Override
	public void onDismissed(String tagName) {

	}

	@Override
	public void onBackPressed() {
		if (currentList != null) {
			// Back from the words returns to the lists instead of closing, and rebuilds them so a
			// newly created list appears.
			showLists();
		} else {
			super.onBackPressed();
		}
	}
}
