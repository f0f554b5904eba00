/*
 * Sets up the daily word reminder. A switch stores whether notifications are on, plus and minus
 * buttons keep a words-per-day count between 1 and AppKeys.maxReminderWordsPerDay, and a list
 * shows the word lists the reminder can draw from. Both settings live in the app's JSON
 * preferences and are saved on each change; a new count also updates ReminderManager. The list
 * holds Bookmarks, History, the user lists from loadWordListInfo and the bundled pre_lists, each
 * titled with its word count. List clicks reach the inherited listener through onBookmarkCopied,
 * and adapter selections reach it through onBookmarkSelected.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.FileEntry;
import com.dalvifen.dictbox.reminder.ReminderManager;
import com.dalvifen.dictbox.ui.HistoryAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordReminderDialog extends BookmarkDialog implements HistoryAdapter.OnItemSelectedListener {
	
	String dialogTag = "NotificationDialog";
    ImageButton plusButton, minusButton;
    TextView countText;
    int wordsPerDay = 1;
    ListView wordListView;

	public interface NotificationToggleListener {
		void onNotificationToggled(boolean on);
	}
	
	NotificationToggleListener toggleListener;
	

    public WordReminderDialog() {
    
    }
    /**
     * Positions index items in the order built by onCreateView.
     */
    @Override
	public void onItemSelected(int position) {
		if (listener != null)
		{
			FileEntry list = items.get(position);
			listener.onBookmarkSelected(list);
		}
	}
    
    /**
     * Sets only the toggle listener; the inherited listener used for list clicks is left as it is.
     */
    public void setListener(NotificationToggleListener listener) {
    	this.toggleListener = listener;
    }
	
    public void saveNotificationEnabled(boolean enabled) {
    	try {
			DictBoxApp.getPreferences().put("NOTIFICATION_ENABLED", enabled);
			
			DictBoxApp.savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Called with the switch's value even when storing the preference threw.
    	if (toggleListener != null) {
			toggleListener.onNotificationToggled(enabled);
		}
	}
    
    public boolean isNotificationEnabled()
    {
		try {
			// org.json throws on a missing key, so a preference that was never written reads as
			// false.
			return DictBoxApp.getPreferences().getBoolean("NOTIFICATION_ENABLED");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return false;
    }
    public int getWordsPerDay()
    {
		try {
			return DictBoxApp.getPreferences().getInt("NUMBERNOTIFYWORDPERDAY");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		// Returned when the count was never stored or can't be read as a number; the buttons then
		// keep it between 1 and the maximum.
		return 3;
    }
    
    public void saveWordsPerDay(int n)
    {
    	try {
			DictBoxApp.getPreferences().put("NUMBERNOTIFYWORDPERDAY", n);
			
			DictBoxApp.savePreferences();
			// the alarm follows the new count
			ReminderManager.getInstance().update(true);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
    }
	
	@Override
    public List<FileEntry> buildWordLists()
    {
    	List<FileEntry> lists = new ArrayList<FileEntry>();
    	
    	JSONArray listInfo = loadWordListInfo();
    	for(int i = 0; i < listInfo.length();i++)
    	{
    		JSONObject item = (JSONObject) listInfo.opt(i);
    		FileEntry list = new FileEntry(item);
    		// Every row gets type 7, the same as the Bookmarks, History and pre_lists rows built
    		// in onCreateView.
    		list.type = 7;
    		
    		// update title
    		WordList wList  = WordListManager.getInstance().getOrCreateList(list.fileName);
			int wordCount = wList.getWordCount();
			list.title = formatListTitle(list.title, wordCount);
			
    		lists.add(list);
    	}
    	
    	return lists;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getDialog().getWindow().setTitle(getString(R.string.word_reminder));

		
		View root = inflater.inflate(
				R.layout.notification_dialog, container, false);
		
		SwitchCompat switchButton = (SwitchCompat) root.findViewById(R.id.switchButton);
		switchButton.setChecked(isNotificationEnabled());
		switchButton.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveNotificationEnabled(isChecked);
			}
		});
  
		// number change
		countText = (TextView) root.findViewById(R.id.tv_NotifyWordValue);
	    plusButton =  (ImageButton) root.findViewById(R.id.btnPlus);
	    minusButton =  (ImageButton) root.findViewById(R.id.btnMinus);
	   
	    // Read once per view; the buttons then change this copy and save it.
	    wordsPerDay = getWordsPerDay();	
	    countText.setText(""+wordsPerDay);
	    
	    minusButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// The count stops at 1: at 1 a tap does nothing and nothing is saved.
				if (wordsPerDay > 1)
				{
					wordsPerDay--;
					
					saveWordsPerDay(wordsPerDay);
					countText.setText(""+wordsPerDay);
				}
	    		
	    	}
	    });
	    
	    
	    plusButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		int max = AppKeys.maxReminderWordsPerDay;
	    		// At the maximum a tap does nothing; below it the count rises by one and is saved
	    		// and shown.
	    		if (wordsPerDay < max)
				{
					wordsPerDay++;
					
					saveWordsPerDay(wordsPerDay);
					countText.setText(""+wordsPerDay);
				}
	    		
	    	}
	    });
	     
		// setup word lists
		wordListView = (ListView) root.findViewById(R.id.listWords);
		wordListView.setOnItemClickListener(this);
		
		// build word list
		items = new ArrayList<FileEntry>();
		
		// Bookmarks and History are always the first two rows, so onItemClick positions 0 and 1
		// refer to them.
		int bookmarks = WordListManager.getInstance().getOrCreateList("Bookmarks").getWordCount();
		items.add(new FileEntry(formatListTitle(getString(R.string.wordlist_bookmark),bookmarks), "Bookmarks", 7));
		

		int history = WordListManager.getInstance().getOrCreateList("History").getWordCount();
		items.add(new FileEntry(formatListTitle(getString(R.string.wordlist_history), history), "History", 7));
		
		items.addAll(buildWordLists());
		
		List<String> preListNames = WordListManager.getInstance().getAssetListNames();
		for (String preListName : preListNames)
		{
			String strippedName = WordListManager.getInstance().stripJsonExtension(preListName);
			// Bundled lists are keyed as "pre_lists/" plus the name without its JSON extension,
			// and the title uses the list's own name rather than the file name.
			WordList wList  = WordListManager.getInstance().getOrCreateList("pre_lists/" + strippedName);
			int wordCount = wList.getWordCount();
			items.add(new FileEntry(formatListTitle(wList.name, wordCount), "pre_lists/" + strippedName, 7));
		}

		HistoryAdapter adapter = new HistoryAdapter(items);
		
		adapter.title = title;
		wordListView.setAdapter(adapter);
		// Adapter selections go to onItemSelected, while list clicks go to onItemClick.
		adapter.setListener(this);
		
		return root;
	}

	private String formatListTitle(String head, int wordCount) {
		return String.format("%s (%d words)", head, wordCount);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Logged before the listener check, so a click is logged even when no listener is set.
		DictBoxApp.logSelectContent("reminderlist", items.get(position).fileName, "");
		if (listener != null)
		{
			listener.onBookmarkCopied(items.get(position));
			
			HistoryAdapter adapter = (HistoryAdapter) wordListView.getAdapter();
			if (adapter != null)
			{
				// The adapter is refreshed and redrawn after the copy.
				adapter.refresh();
				adapter.notifyDataSetChanged();
			}
		}
		
	}
}
