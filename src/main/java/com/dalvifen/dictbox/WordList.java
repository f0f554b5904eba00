/*
 * Keeps an ordered in-memory list of word entries with counts, notes and timestamps, saves it as
 * JSON, and announces changes on the default EventBus. Adds, updates and records that find an
 * existing word remove it and append a fresh entry. So the list runs from least to most recently
 * touched, and the record paths trim from the front once it passes 10000 entries. Record and
 * removal paths build action maps: while beginGroup has raised groupDepth they are queued in
 * pendingGroupActions and later posted together by endGroup, otherwise each is posted at once.
 * removeWordAndNotify and the record methods set dirty, which save checks.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.model.SoundCompleteEvent;
import org.greenrobot.eventbus.EventBus;

public class WordList {

	/**
	 * Serialized under "list". Order matters, because the record paths treat index 0 as the oldest
	 * entry when trimming.
	 */
	@SerializedName("list")
	@Expose
	public List<WordEntry> words = new ArrayList<WordEntry>();
	
	@SerializedName("name")
	@Expose
	public String name = "";
	
	@SerializedName("file-name")
	@Expose
	public String fileName = "";
	
	/**
	 * String literals are interned, so every WordList shares this one monitor and saves of
	 * different lists run one at a time.
	 */
	String saveLock = "lock";
	
	/**
	 * Also an interned literal shared by all instances; it guards groupDepth changes and the
	 * pendingGroupActions queue.
	 */
	String groupLock = "lock_group_action_list";
	/**
	 * Set by removeWordAndNotify and the record methods; save clears it before writing and sets it
	 * again on failure.
	 */
	public boolean dirty;
	/**
	 * Action maps collected while groupDepth is nonzero; endGroup copies them, clears the queue
	 * and posts the copy.
	 */
	public List<Map> pendingGroupActions = new ArrayList<Map>();
	/**
	 * Nesting count raised by beginGroup and lowered by endGroup; while it is nonzero, actions
	 * with record or notify set are queued instead of posted.
	 */
	public int groupDepth;
	
	/**
	 * Second precision; stored as creationDate and under AppKeys.creationDateKey in the action
	 * map.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Adds milliseconds; stored as creationDateExt.
	 */
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	
	public WordList()
	{
		
	}
	
	/**
	 * The name doubles as the file name, so save writes this list to the name plus ".json".
	 */
	public WordList(String name)
	{
		this.name = name;
		fileName = name;
	}
	
	/**
	 * Only a name of exactly "Bookmarks" is shown as "Starred"; any other name, including other
	 * casings, is returned unchanged.
	 */
	String getDisplayName()
	{
		String tempName = name;
		if (name.equals("Bookmarks"))
			tempName = "Starred";
		return tempName;
	}

	/**
	 * Returns a shallow copy taken under the lock, so callers can iterate while others edit the
	 * list, though the entries themselves are shared. The cast requires words to be an ArrayList.
	 */
	public synchronized List<WordEntry> getWords() {
		return (List<WordEntry>) ((ArrayList<WordEntry>) words).clone();
	}

	/**
	 * Empty words are ignored. An existing equal entry is removed and a new one is appended with
	 * count one higher, e.g. a stored count of 3 becomes 4, and its other fields are not carried
	 * over. A new word starts at 1.
	 */
	public synchronized void addWord(String word) {
		if (word.length()>0) {
				WordEntry entry = new WordEntry(word);

				int oldCount = 1;
				int index = words.indexOf(entry);
				if (index >= 0) {
					oldCount = oldCount + words.get(index).count;
					words.remove(index);
				}
				entry.count = oldCount;
				words.add(entry);

		}
	}
	
	
	/**
	 * Appends only when no equal entry exists, so an existing entry keeps its place and count.
	 */
	public synchronized void addWordIfAbsent(String word) {
		if (word.length() > 0) {
			WordEntry entry = new WordEntry(word);

			int index = words.indexOf(entry);
			if (index >= 0)
				return;
			words.add(entry);

		}
	}
	
	/**
	 * Same replace-and-append as addWord, but the new entry carries the given notes instead of the
	 * old entry's.
	 */
	public synchronized void addWordWithNotes(String word, String notes) {
		if (word.length()>0) {
				WordEntry entry = new WordEntry(word);
				entry.notes = notes;

				int oldCount = 1;
				int index = words.indexOf(entry);
				if (index >= 0) {
					oldCount = oldCount + words.get(index).count;
					words.remove(index);
				}
				entry.count = oldCount;
				words.add(entry);

		}
	}
	
	/**
	 * Returns true when the list changed and false for an empty word. A new word is appended with
	 * count 1. On a match, updateIfCollision replaces the entry with count plus one. Failing that,
	 * updateCount also replaces it but keeps the old notes when they are non-empty. With neither
	 * flag nothing changes and false is returned.
	 */
	public synchronized boolean updateWord(String word, String meaning,String notes,
			String sourceLang, String destLang,boolean updateIfCollision,boolean updateCount) {
		if (word.length()>0) {
				WordEntry entry = new WordEntry(word);
				entry.meaning = meaning;
				entry.notes = notes;
				// With updateCount the meaning is also copied into bingTranslation.
				if (updateCount)
				entry.bingTranslation = meaning;
				entry.sourceLang = sourceLang;
				entry.destLang = destLang;

				int oldCount = 1;
				int index = words.indexOf(entry);
				if (index >= 0) {
					WordEntry oldWord =  words.get(index);
					// The stored count plus one, e.g. 2 gives 3.
					oldCount = oldCount + oldWord.count;

					if (updateIfCollision)
					{
						words.remove(index);
						entry.count = oldCount;
						words.add(entry);
						return true;
					}
					else if (updateCount)
					{
						// keep the notes of the existing entry
						if (oldWord.getNotes().length()>0)
							entry.notes = oldWord.notes;
						words.remove(index);
						entry.count = oldCount;
						words.add(entry);
						return true;
					}
					else
						return false;
				}
				else
				{
					entry.count = 1;
					words.add(entry);
					return true;
				}

		}
		return false;
	}
	
	/**
	 * The languages are set on the probe before indexOf, so whether they must match depends on
	 * WordEntry.equals. Only the first equal entry is removed, with no event and no change to
	 * dirty.
	 */
	public synchronized void removeWordMatching(String word, String sourceLanguage,String destLanguage) {
		
		WordEntry entry = new WordEntry(word);
		entry.sourceLang = sourceLanguage;
		entry.destLang = destLanguage;

		int index = words.indexOf(entry);
		if (index >= 0) {
			words.remove(index);
		}
		
	}
	
	/**
	 * Removes the first entry equal to a bare probe of the word; like removeWordMatching it posts
	 * nothing and leaves dirty unchanged.
	 */
	public synchronized void deleteWord(String word) {
		
		WordEntry entry = new WordEntry(word);

		int index = words.indexOf(entry);
		if (index >= 0) {
			words.remove(index);
		}
		
	}
	
	public int getWordCount() {
		return words.size();
	}
	
	public boolean containsWord(String word) {
		WordEntry entry = new WordEntry(word);
		if (words.contains(entry))
			return true;
		else
			return false;
		
	}
	
	public boolean containsWordMatching(String word,String sourceLanguage,String destLanguage) {
		if (word.length() < 0) return false;
		WordEntry entry = new WordEntry(word);
		entry.sourceLang = sourceLanguage;
		entry.destLang = destLanguage;

		int index = words.indexOf(entry);
		if (index >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive scan returning the first entry whose word field equals the argument,
	 * or null when none does.
	 */
	public WordEntry findWord(String word) {
		WordEntry wordRet = null;
		for (int i = 0;i<words.size();i++)
		{
			if (word.equals(words.get(i).word))
				{
					wordRet = words.get(i);
					break;
				}
		}
		return wordRet;
	}
	
	// when not exact, a case-insensitive match is accepted as well
	int indexOfWord(String word, boolean exact) {
		int ret;
		synchronized (this) {
			int i = 0;
			// Returns the first matching position in list order, or -1 when nothing matches. For
			// example, with "Apple" before "apple", a non-exact search for "apple" returns 0.
			for (WordEntry myWord : words) {
				
				if (!word.equals(myWord.getWord())) {
					
					if (exact || !word.toLowerCase().equals(myWord.getWord().toLowerCase())) {
						i++;
						continue;
					}
				}
				ret = i;
				return ret;
			}
			ret = -1;
		}
		return ret;
	}

	

	/**
	 * Holds the lock across the lookup and the get, so the index cannot go stale in between;
	 * indexOfWord re-enters the same monitor. Returns null when nothing matches.
	 */
	WordEntry getWordMatching(String word, boolean exact) {
		synchronized (this) {
            int wordIndex = indexOfWord(word, exact);
            WordEntry w;
            if (wordIndex > -1) {
                w = words.get(wordIndex);
            } else {
                w = null;
            }
            return w;
        }
    }

	/**
	 * Each call must be paired with endGroup; nesting is allowed.
	 */
	public void beginGroup() {
			synchronized (groupLock)
			{
			groupDepth++;
			}
		}

	public void endGroup() {
		synchronized (groupLock)
		{
			groupDepth--;
		}
		
		 // An unpaired endGroup is logged and the depth clamped back to 0.
		 if (groupDepth < 0)
		 {
		 Log.d("text","ERROR: too many end group call....");
		 groupDepth = 0;
		 }

		 // The queue is copied and cleared under groupLock, so actions added meanwhile wait for
		 // the next flush, and the event is posted outside the lock.
		 List<Map> actions = null;
		synchronized (groupLock)
		{
			if (pendingGroupActions.size() > 0) {
				actions = (List<Map>) ((ArrayList<Map>) pendingGroupActions).clone();
				pendingGroupActions.clear();
			}
		}

		// All queued actions travel in one event under "word-actions", in the order they were
		// queued.
		if (actions != null && actions.size() > 0) {
			//post a change notification
			SoundCompleteEvent event = new SoundCompleteEvent(AppKeys.notificationWordListChanged);
			Map<Object, Object> infoDic = new HashMap<Object, Object>();
			infoDic.put("word-actions", actions);
			event.userInfo = infoDic;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

	}

	/**
	 * The index must be valid, or words.get throws.
	 */
	public void removeWordAt(int i) {
		removeWordAndNotify(i, null, true);
	}
	
	/**
	 * The context map receives the removed entry's JSON keys, plus "word-info" and "word_action"
	 * set to the remove action, and the caller's map is changed in place. It is queued only when a
	 * group is open and notify is true; otherwise a one-action event is posted at once.
	 */
	void removeWordAndNotify(int index, Map optionalContext, boolean notify) {
		if (optionalContext == null)
			optionalContext = new HashMap();

		Map actionMap;
		synchronized (this)
		{
		// Reading, converting and removing under one lock keeps the index on the same entry
		// throughout.
		WordEntry wordEntry = words.get(index);
		actionMap = wordEntry.toJsonMap();
		words.remove(index);
		}
		
		dirty = true;

		if (actionMap != null) {
			optionalContext.putAll(actionMap);
			optionalContext.put("word-info", actionMap);
			optionalContext.put("word_action", AppKeys.actionRemove);
		}

		// inside a group the action is queued until endGroup
		if (groupDepth != 0 && notify) {
			synchronized (groupLock)
			{
			pendingGroupActions.add(optionalContext);
			}
		} else {
			SoundCompleteEvent event = new SoundCompleteEvent(AppKeys.notificationWordListChanged);
			// This local list shadows the field, so an immediate event never touches the group
			// queue.
			List<Map> pendingGroupActions = new ArrayList<Map>();
			pendingGroupActions.add(optionalContext);
			Map<Object, Object> infoDic = new HashMap<Object, Object>();
			infoDic.put("word-actions", pendingGroupActions);
			event.userInfo = infoDic;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

	}
	
	
	/**
	 * Goes through removeWordWithMap with notify true, so the removal is still queued or posted
	 * like any other.
	 */
	public void removeWordQuietly(String word) {
		Map optionalContext  = new HashMap();
        removeWordWithMap(word,optionalContext);
	}

	public void removeWord(String word, boolean notify) {

		  removeWordFor(word,null,notify);
	}

	/**
	 * A null date matches any entry with the word; otherwise the entry's timestamp must equal it.
	 * Only the first match is removed, and its event is posted while this list's monitor is held.
	 */
	void removeWordFor(String word, String date, boolean notify) {
		synchronized (this)
		{
		for (int i = 0; i < words.size(); i++) {
			WordEntry searchedWord = words.get(i);
			if (word.equals(searchedWord.getWord())
					&& ((date != null && searchedWord.getTimestamp().equals(date)) || (date == null))) {
				removeWordAndNotify(i,null, notify);
				return;
			}
		}
		}
	}
	
	/**
	 * Removes the first exact-case match and writes the removal keys into optionalContext; nothing
	 * happens if the word is absent.
	 */
	public void removeWordWithMap(String word,Map optionalContext) {
		synchronized (this)
		{
		for (int i = 0; i < words.size(); i++) {
			WordEntry searchedWord = words.get(i);
			if (word.equals(searchedWord.getWord())) {
				removeWordAndNotify(i,optionalContext, true);
				return;
			}
		}
		}
	}
	
	/**
	 * Records with the current time, no count override and no notes; record decides whether an
	 * open group queues the action.
	 */
	public void addWordWithInfo(String word, String meaning, boolean record) {
		Map<String,Object> infoDic = new HashMap<String,Object>();

		Map oldMap = new HashMap();
		
		recordWord(word, meaning, null, false, record, infoDic, oldMap);
	}
	
	/**
	 * Replaces any exact match with a new entry at the end, reports an add action, and then trims
	 * the list if it is too long.
	 */
	public void recordWord(String word,String meaning,Date date, boolean incrementCount,boolean record, Map infoDic,Map optionalContext) {
		// Null or empty words are ignored.
		if (word == null || word.length()<=0) return;
		
		if (date == null)
			date = new Date();
		String timeString = dateFormat.format(date);

		String timestamp = timestampFormat.format(date);
		
		// With an existing count c, this becomes c+1, and 0 is lifted to 2. incrementCount adds
		// one more; otherwise a "count" in infoDic replaces the result. E.g. stored 3 with
		// incrementCount gives 5. A new word with neither ends at 0 and is stored as 1.
		int count = 0;

		WordEntry oldMapWord = getWordMatching(word,true);

		if (oldMapWord!=null) {

		count = oldMapWord.count+1;

		if (count == 1) 
			count = 2;
		}

		if (incrementCount) {
			count = count + 1;
		}
		else if (infoDic.get("count") != null)
		{
			
			count = DictBoxUtils.toInt(infoDic.get("count"));
		}
		 
		 // Notes come only from infoDic, so the old entry's notes are dropped; the cast requires a
		 // String.
		 String note = "";
		if (infoDic.get("notes") != null)
	    	 note = (String) infoDic.get("notes");
		 

	      // removeWordWithMap writes its removal keys into the map it gets, so it gets a copy and the
	      // add below carries only the caller's keys.
	      removeWordWithMap(word,new HashMap(optionalContext));
    
	     // When count is 0 the map omits "count", even though the entry stores 1.
	     Map<String,Object> infoDicCopy = new HashMap<String,Object>();
	      if (count>0)
	      {
	          infoDicCopy.put("word", word);
	          infoDicCopy.put(AppKeys.creationDateKey,timeString);
	          infoDicCopy.put("count",count);
	      }
	      else
	      {
	          infoDicCopy.put("word", word);
	          infoDicCopy.put(AppKeys.creationDateKey,timeString);
	      }
	    
	      // infoDic keys are applied last, so they overwrite the word, date or count written
	      // above.
	      infoDicCopy.putAll(infoDic);
	    
	    
	      WordEntry wordEntry = new WordEntry(word);
	    wordEntry.meaning = meaning;
	    wordEntry.creationDate = timeString;
	    wordEntry.creationDateExt = timestamp;
	    if (count>0)
	    	wordEntry.count = count;
	    else
	    	wordEntry.count = 1;
	    wordEntry.notes = note;

		synchronized (this)
		{
		Log.d("text","mWordCount:" + wordEntry.getWord() + "-" + wordEntry.getCount());
		words.add(wordEntry);
		}
		dirty = true;

		Map actionInfo = new HashMap();
		actionInfo.put("word-info", infoDicCopy);
		actionInfo.put("word_action", AppKeys.actionAdd);
		// optionalContext is applied last, so its keys can replace "word-info" or "word_action".
		actionInfo.putAll(optionalContext);
	        
		// inside a group the action is queued until endGroup
		if (groupDepth != 0 && record) {
			synchronized (groupLock)
			{
			pendingGroupActions.add(actionInfo);
			}
		} else {
			SoundCompleteEvent event = new SoundCompleteEvent(AppKeys.notificationWordListChanged);
			List<Map> pendingGroupActions = new ArrayList<Map>();
			pendingGroupActions.add(actionInfo);
			Map<Object, Object> eventInfo = new HashMap<Object, Object>();
			eventInfo.put("word-actions", pendingGroupActions);
			event.userInfo = eventInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

		// drop the oldest entry once the list grows beyond 10000 words
		boolean overflow;
		synchronized (this)
		{
		overflow = words.size() > 10000;
		}
		// Because adds append, index 0 is the least recently recorded entry; one entry is dropped
		// per call.
		if (overflow) {
			removeWordAndNotify(0, null, record);
		}
	}
	
	/**
	 * record is false, so the add event is always posted at once, even inside a group.
	 */
	public void addWordQuietly(String word) {
		Map infoDic  = new HashMap();
		Map optionalContext  = new HashMap();
		recordWordAndCount(word, null, false, false, infoDic,optionalContext);
	}
	
	/**
	 * Stores a count without posting an add event, without a meaning and without the 10000 trim.
	 * The count is old+1 with incrementCount, else infoDic's "count", else the old count, so a new
	 * word with neither is stored with 0.
	 */
	public void recordWordCount(String word,Date date, boolean incrementCount,boolean record, Map infoDic,Map optionalContext) {
		if (word == null || word.length()<=0) return;
		
		if (date == null)
			date = new Date();
		String timeString = dateFormat.format(date);

		String timestamp = timestampFormat.format(date);
		
		int oldCount = 0;

		WordEntry oldMapWord = getWordMatching(word,true);

		if (oldMapWord!=null) {

		oldCount = oldMapWord.count;
		}
		
		int count;
			
		if (incrementCount) {
			count = oldCount + 1;
		}
		else if (infoDic.get("count") != null)
		{
			
			count = DictBoxUtils.toInt(infoDic.get("count"));
		}
		else
			count = oldCount;
		 
		 String note = "";
		if (infoDic.get("notes") != null)
	    	 note = (String) infoDic.get("notes");
		 

	      // The caller's optionalContext receives the removal keys directly rather than through a
	      // copy.
	      removeWordWithMap(word,optionalContext);
    
	      WordEntry wordEntry = new WordEntry(word);
	    wordEntry.creationDate = timeString;
	    wordEntry.creationDateExt = timestamp;
	    wordEntry.count = count;
	    wordEntry.notes = note;

		synchronized (this)
		{
		words.add(wordEntry);
		}
		dirty = true;
	}
	
	/**
	 * Same flow as recordWord, including the count rules and the trim, but the new entry gets no
	 * meaning.
	 */
	public void recordWordAndCount(String word,Date date, boolean incrementCount,boolean record, Map infoDic,Map optionalContext) {
		if (word == null || word.length()<=0) return;
		
		if (date == null)
			date = new Date();
		String timeString = dateFormat.format(date);

		String timestamp = timestampFormat.format(date);
		
		int count = 0;

		WordEntry oldMapWord = getWordMatching(word,true);

		if (oldMapWord!=null) {

		count = oldMapWord.count+1;

		if (count == 1) 
			count = 2;
		}

		if (incrementCount) {
			count = count + 1;
		}
		else if (infoDic.get("count") != null)
		{
			
			count = DictBoxUtils.toInt(infoDic.get("count"));
		}
		 
		 String note = "";
		if (infoDic.get("notes") != null)
	    	 note = (String) infoDic.get("notes");
		 

	      removeWordWithMap(word,new HashMap(optionalContext));
    
	     Map<String,Object> infoDicCopy = new HashMap<String,Object>();
	      if (count>0)
	      {
	          infoDicCopy.put("word", word);
	          infoDicCopy.put(AppKeys.creationDateKey,timeString);
	          infoDicCopy.put("count",count);
	      }
	      else
	      {
	          infoDicCopy.put("word", word);
	          infoDicCopy.put(AppKeys.creationDateKey,timeString);
	      }
	    
	      infoDicCopy.putAll(infoDic);
	    
	    
	      WordEntry wordEntry = new WordEntry(word);
	    wordEntry.creationDate = timeString;
	    wordEntry.creationDateExt = timestamp;
	    if (count>0)
	    	wordEntry.count = count;
	    else
	    	wordEntry.count = 1;
	    wordEntry.notes = note;

		synchronized (this)
		{
		Log.d("text","mWordCount:" + wordEntry.getWord() + "-" + wordEntry.getCount());
		words.add(wordEntry);
		}
		dirty = true;

		Map actionInfo = new HashMap();
		actionInfo.put("word-info", infoDicCopy);
		actionInfo.put("word_action", AppKeys.actionAdd);
		actionInfo.putAll(optionalContext);
	        
		// inside a group the action is queued until endGroup
		if (groupDepth != 0 && record) {
			synchronized (groupLock)
			{
			pendingGroupActions.add(actionInfo);
			}
		} else {
			SoundCompleteEvent event = new SoundCompleteEvent(AppKeys.notificationWordListChanged);
			List<Map> pendingGroupActions = new ArrayList<Map>();
			pendingGroupActions.add(actionInfo);
			Map<Object, Object> eventInfo = new HashMap<Object, Object>();
			eventInfo.put("word-actions", pendingGroupActions);
			event.userInfo = eventInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

		// drop the oldest entry once the list grows beyond 10000 words
		boolean overflow;
		synchronized (this)
		{
		overflow = words.size() > 10000;
		}
		if (overflow) {
			removeWordAndNotify(0, null, record);
		}
	}
	/**
	 * saveLock keeps saves from running concurrently. dirty is cleared before writing and set again
	 * when the write fails, so the next save(false) tries again. The file is fileName plus ".json"
	 * inside the list directory.
	 */
	public void save(boolean force) {
		synchronized (saveLock) {
		if (dirty || force)
		{
			dirty = false;
			
		try {
			String dirString = WordListManager.getListPath("");
			File directory = new File(dirString);
			directory.mkdirs();
			
			// Only fields annotated with @Expose are written, e.g. WordEntry fields without it are
			// left out of the file.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String pathString = dirString +  "/" + fileName + ".json";
			
			Map<Object, Object> wordListMap = new HashMap<Object, Object>();
			
			
			// The list is copied under this list's monitor so that serialization and file writing
			// do not block edits.
			synchronized (this)
			{
			wordListMap.put("name", name);
			wordListMap.put("file-name", fileName);
			wordListMap.put("list", new ArrayList<WordEntry>(words));
			}
			
			String wordsString = gson.toJson(wordListMap);
			Log.d("WordList", "saveWithForcing:path-" + pathString);
			org.apache.commons.io.FileUtils.writeStringToFile(new File( pathString), wordsString);
		} catch (Exception e) {
			e.printStackTrace();
			dirty = true;
		}
		}
		}
	}


	/**
	 * Case-insensitive comparison, and false for null. "starred" in any case also matches a list
	 * named exactly "Bookmarks".
	 */
	boolean isNamed(String aName) {
		if (aName ==null) return false;
		if (name.toUpperCase().equals(aName.toUpperCase()))
			return true;
		if (aName.toUpperCase().equals("STARRED") && name.equals("Bookmarks"))
			return true;
		return false;
	}
}
