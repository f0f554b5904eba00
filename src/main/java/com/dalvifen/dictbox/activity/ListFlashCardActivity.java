/*
 * Builds one list of FileEntry rows: three built-in lists, then the user's lists from
 * WordListManager, then one row for each bundled asset list under a pre_lists/ fileName. Each
 * title shows the word count read through getOrCreateList. A tap either returns the entry to the
 * caller or starts FlashCardActivity on it, skipping lists that have no words.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a word list to review as flash cards. With the extra "select_a_word_list" the pick is
 * returned instead ("word_fileNameSave", "word_title"); leaving without a pick returns no data.
 */
public class ListFlashCardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	List<FileEntry> items = new ArrayList<FileEntry>();
	List<String> titles = new ArrayList<String>();
	boolean selectMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_list);
		selectMode = getIntent().getBooleanExtra("select_a_word_list", false);

		WordListManager manager = WordListManager.getInstance();
		items.add(new FileEntry(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
		items.add(new FileEntry(getString(R.string.wordlist_history), "History", 4));
		items.add(new FileEntry(getString(R.string.wordlist_remember), "Remembered", 8));
		items.addAll(manager.getWordListInfoOrEmpty());
		for (String preListName : manager.getAssetListNames()) {
			// The result of stripJsonExtension is prefixed with pre_lists/ and used both to load
			// the list for its name and as the row's fileName.
			String fileName = "pre_lists/" + manager.stripJsonExtension(preListName);
			items.add(new FileEntry(manager.getOrCreateList(fileName).name, fileName, 7));
		}
		for (FileEntry entry : items) {
			// Every list is opened here just to count its words, so a list titled "Title" with 3
			// words reads "Title (3)".
			titles.add(entry.title + " (" + manager.getOrCreateList(entry.fileName).getWordCount() + ")");
		}

		listView = (ListView) findViewById(R.id.listWords);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry entry = items.get(position);
		// In select mode even an empty list can be picked, because the count check below is
		// skipped.
		if (selectMode) {
			Intent data = new Intent();
			data.putExtra("word_fileNameSave", entry.fileName);
			data.putExtra("word_title", entry.title);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		WordList list = WordListManager.getInstance().getOrCreateList(entry.fileName);
		// An empty list gets a toast instead of a card screen with no pages.
		if (list.getWordCount() == 0) {
			Toast.makeText(this, R.string.text_empty_list, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, FlashCardActivity.class);
		intent.putExtra("wordlist", entry.fileName);
		intent.putExtra("wordlist_type", entry.type);
		// -1 tells FlashCardActivity to start at the first card.
		intent.putExtra("SCROLLTOPOSITION", -1);
		startActivity(intent);
	}
}
