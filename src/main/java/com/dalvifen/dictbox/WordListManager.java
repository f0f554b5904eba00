/*
 * Keeps the app's word lists in memory and on disk. Four fixed lists (History, Bookmarks, Notes,
 * Remembered) come from JSON files in the internal lists directory. User lists are named by
 * FileEntry records kept as a JSON array under "wordlist-info" in preferences. The single
 * instance's constructor first moves an external lists directory inside, loads the fixed lists,
 * then each info entry, then merges legacy external lists. allLists and wordListInfo are shared:
 * savers copy them under the manager lock before iterating. Names starting with "pre_lists/" are
 * read from assets and never added to allLists.
 */
package com.dalvifen.dictbox;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.FileEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WordListManager {

    public WordList history;
    public WordList bookmarks;
	public WordList notes;
	public WordList remembered;
	/**
	 * Holds the four fixed lists first, then each list named in wordListInfo; findList,
	 * getOrCreateList and removeFromLists search it.
	 */
	public ArrayList<WordList> allLists;
    /**
     * In-memory copy of the "wordlist-info" preference; changes reach preferences only through
     * writeWordListInfo.
     */
    public List<FileEntry> wordListInfo;
    List<String> wordListNames = null;
    List<String> assetListNames = null;

    /**
     * Created lazily under the class lock by getInstance; construction does file I/O on the
     * calling thread.
     */
    static WordListManager instance;

    public static synchronized WordListManager getInstance() {
        if (instance == null) {
            instance = new WordListManager();
        }
        return instance;
    }

    private WordListManager() {
        // Runs before any read so lists still in the external directory are found at the internal
        // path.
        moveLegacyDirectory();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            // Each fixed list is read in its own try, so a missing or corrupt file leaves only
            // that list null, replaced by an empty one below.
            BufferedReader is = new BufferedReader(new FileReader(getListPath("History.json")));
            history = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BufferedReader is = new BufferedReader(new FileReader(getListPath("Bookmarks.json")));
            bookmarks = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BufferedReader is = new BufferedReader(new FileReader(getListPath("Notes.json")));
            notes = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BufferedReader is = new BufferedReader(new FileReader(getListPath("Remembered.json")));
            remembered = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (history == null) {
            history = new WordList();
        }
        if (bookmarks == null) {
            bookmarks = new WordList();
        }
        if (notes == null) {
            notes = new WordList();
        }
        if (remembered == null) {
            remembered = new WordList();
        }
        // Names are set after loading, so the fixed names override whatever the files held.
        assignDefaultNames();
        allLists = new ArrayList<WordList>();
        allLists.add(history);
        allLists.add(bookmarks);
        allLists.add(notes);
        allLists.add(remembered);

        // User lists are appended after the four fixed ones.
        loadLists();
        // Migration merges legacy words into the fixed lists, so it needs them loaded first.
        migrateLegacyLists();
    }

    /**
     * Loads wordList names and initialises all lists
     */
    public void loadLists() {
        // Each entry's file is loaded with loadList and appended to allLists; an entry with no
        // readable file still gets an empty list with that name.
        wordListInfo = readWordListInfo();
        for (FileEntry entry : wordListInfo) {
            WordList list = loadList(entry.fileName);
            this.allLists.add(list);
        }
    }

    public void refreshWordListInfo() {
        // Rereads preferences without changing allLists.
        wordListInfo= readWordListInfo();
    }

    public List<FileEntry> readWordListInfo() {

        List<FileEntry> wordListInfo = new ArrayList<FileEntry>();
        // When the preference is missing or unreadable this is an empty array, giving an empty
        // list.
        JSONArray wordListInfoJson = getWordListInfoJson();
        for (int i = 0; i < wordListInfoJson.length(); i++) {
            JSONObject fileEntry = (JSONObject) wordListInfoJson.opt(i);
            wordListInfo.add(new FileEntry(fileEntry));
        }
        return wordListInfo;
    }



    public WordList loadList(String name) {

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        WordList list = null;
        try {
            BufferedReader is = new BufferedReader(new FileReader(getListPath(name + ".json")));
            list = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike loadListOrEmpty, a missing file gives a list built with this name, so it can
        // still be found by name.
        if (list == null) {
            list = new WordList(name);
        }
        return list;
    }

    void assignDefaultNames() {
        this.history.fileName = "History";
        this.history.name = "History";

        this.bookmarks.name = "Bookmarks";
        this.bookmarks.fileName = "Bookmarks";
        this.notes.name = "Notes";
        this.notes.fileName = "Notes";
        this.remembered.name = "Remembered";
        this.remembered.fileName = "Remembered";
    }

    public List<WordList> getAllLists() {
        // Builds a new list on each call: the fixed lists first, then one per info entry through
        // getOrCreateList, which creates and saves a list when none with that name is in allLists.
        List<WordList> lists = new ArrayList<WordList>();
        lists.add(this.history);
        lists.add(this.bookmarks);
        lists.add(this.notes);
        lists.add(this.remembered);

        List<FileEntry> entries = getWordListInfoOrEmpty();

        for (FileEntry entry : entries) {
            WordList list = getOrCreateList(entry.fileName);
            lists.add(list);
        }
        return lists;
    }

    /**
     * When inBackground is true, saving runs as a background task and this returns at once. When
     * it is false, files are written on the calling thread.
     */
    public void save(boolean silently, boolean inBackground) {
        if (inBackground) {
            SaveListsTask task = new SaveListsTask();
            Boolean[] params = new Boolean[1];
            params[0] = silently;
            DictBoxUtils.executeAsync(task, params);
        } else {
            saveAll(silently);
        }
    }

	public void save(boolean silently) {
		this.save(silently, true);
	}

    public class SaveListsTask extends  AsyncTask<Boolean, Void, String> {
        public boolean saving = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saving = true;
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // params[0] must be present and non-null; save always passes one element.
            boolean silently = params[0].booleanValue();
            saveAll(silently);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            saving = false;
        }
    }

    public void saveAll(boolean silently) {
        try {
        List<WordList> allListsCopy;
        synchronized (this) {
            // Cloning under the manager lock lets getOrCreateList add lists during the save
            // without disturbing this loop.
            allListsCopy = (ArrayList<WordList> )allLists.clone();
        }
        for (WordList list : allListsCopy) {
            if (list != null) {
                // Each list is saved under its own lock, the same lock saveList holds while
                // serializing.
                synchronized (list) {
                    list.save(silently);
                }
            }
        }
        ArrayList<FileEntry> wordListInfoCopy;
        synchronized (this) {
            // The cast needs wordListInfo to be an ArrayList, which readWordListInfo always
            // creates.
            wordListInfoCopy = (ArrayList<FileEntry>)(((ArrayList<FileEntry>)wordListInfo).clone() ) ;
        }
        writeWordListInfo(wordListInfoCopy);
        } catch (Exception e) {
            // A failure stops the remaining saves; only the stack trace is printed and the log
            // line below still runs.
            e.printStackTrace();
        }
        Log.d("text", "Save Word List");
    }

    public String stripJsonExtension(String fileName) {
        // Removes every ".json", not only a trailing one: "a.json.json" becomes "a".
        return fileName.replace(".json", "");
    }

    public List<String> getAssetListNames() {
        List<String> wordListNames = new ArrayList<String>();
        AssetManager am = DictBoxApp.getInstance().getAssets();
        try {
            // Names are returned as AssetManager lists them; an I/O error yields the names
            // gathered so far.
            String[] list = am.list("pre_lists");
            if (list != null) {
                for (String fileName : list) {
                    wordListNames.add(fileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wordListNames;
    }

    public WordList getOrCreateList(String wordListName) {

        // lists starting with pre_lists/ are builtin ones and loaded from the assets
        if (wordListName.startsWith("pre_lists/")) {
            return loadAssetList(wordListName);
        } else {
            for (WordList list : allLists) {
                // A list found by isNamed is returned without touching disk.
                if (list.isNamed(wordListName)) {
                    return list;
                }
            }
            WordList list = new WordList(wordListName);
            // Uses the same FileEntry arguments as addToInfo: the name twice and 2.
            FileEntry entry = new FileEntry(wordListName, wordListName, 2);
            synchronized (this) {
                allLists.add(list);
                wordListInfo.add(entry);
            }
            // The empty list and the info are written at once, so the new name is on disk before
            // any later save.
            list.save(true);
            saveWordListInfo();
            return list;
        }
    }

    private void saveWordListInfo() {
        try {
            ArrayList<FileEntry> listInfoCopy;
            synchronized (this) {
                listInfoCopy = (ArrayList<FileEntry>)((ArrayList<FileEntry>)wordListInfo).clone() ;
            }
            writeWordListInfo(listInfoCopy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private WordList loadAssetList(String wordListName) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        WordList list = null;
        try {
            InputStream is = DictBoxApp.getInstance().getAssets()
                    .open(wordListName + ".json");
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            list = gson.fromJson(buffer, WordList.class);
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            // A missing or unreadable asset gives an unnamed empty list.
            list = new WordList();
        }
        return list;
    }

    public WordList loadListOrEmpty(String wordListName) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        WordList list = null;
        try {
            BufferedReader is = new BufferedReader(new FileReader(getListPath(wordListName + ".json")));
            list = gson.fromJson(is, WordList.class);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new WordList();
        }
        return list;
    }

    public WordList findList(String name) {
        for (WordList list : allLists) {
            if (list.isNamed(name)) {
                return list;
            }
        }
        return null;
    }

    public static Map withTimestamp(Map fields) {
        // Returns null without a creation date; otherwise a copy with that key replaced by
        // "timestamp" in whole seconds. Example: 1,500,000,000,999 ms divides to 1500000000 before
        // boxing, giving 1.5E9.
        if (fields.get(AppKeys.creationDateKey) == null) {
            return null;
        }
        Map map = new HashMap();
        map.putAll(fields);
        Date creationDate = WordEntry.parseCreationDate((String) fields.get(AppKeys.creationDateKey));
        map.remove(AppKeys.creationDateKey);
        map.put("timestamp", new Double(creationDate.getTime() / 1000));
        return map;
    }

    public void saveList(String fileName, WordList list) {
        try {
            String listDirectory = getListPath("");
            // getListPath("") gives the lists directory, which is created before the write.
            new File(listDirectory).mkdirs();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String jsonPath = listDirectory + "/" + fileName + ".json";
            String listJson;
            // Serializing under the list's lock matches saveAll, which saves each list under the
            // same lock.
            synchronized (list) {
                listJson = gson.toJson(list);
            }
            FileUtils.writeStringToFile(new File(jsonPath), listJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getWordListInfoJson() {
        try {
            return DictBoxApp.getPreferences()
                    .getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public List<FileEntry> getWordListInfoOrEmpty() {
        if (wordListInfo != null) {
            return wordListInfo;
        } else {
            return new ArrayList<FileEntry>();
        }
    }

    public void removeFromInfo(String removeName) {
        synchronized (wordListInfo) {
            // Only the first entry whose fileName matches exactly, case included, is removed.
            int foundIndex = -1;
            for (int i = 0; i < wordListInfo.size(); i++) {
                if (wordListInfo.get(i).fileName.equals(removeName)) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex >= 0) {
                wordListInfo.remove(foundIndex);

            }
        }
    }

    public void addToInfo(String name) {
        // Removing first means repeated adds keep one entry for the name, moved to the end.
        removeFromInfo(name);
        FileEntry entry = new FileEntry(name, name, 2);
        synchronized (wordListInfo) {
            wordListInfo.add(entry);
        }
    }

    public void writeWordListInfo(List<FileEntry> infoList) {
        JSONArray wordListInfoArray = new JSONArray();
        for (int i = 0; i < infoList.size(); i++) {
            // Stores each entry's json object, the same form readWordListInfo parses back.
            wordListInfoArray.put(infoList.get(i).json);
        }
        try {
            DictBoxApp.getPreferences().put("wordlist-info",
                    wordListInfoArray);
            // Errors while storing preferences are printed and otherwise ignored.
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static String getExternalListPath(String file) {
		// An empty file name yields the directory itself, with no trailing slash.
		if (file.length() > 0) {
			return DictBoxApp.getExternalDataDir() + "/lists/" + file;
		} else {
			return DictBoxApp.getExternalDataDir() + "/lists";
		}
	}

    public static String getListPath(String file) {
        if (file.length() > 0) {
            return DictBoxApp.getInternalFilesDir() + "/lists/" + file;
        } else {
            return DictBoxApp.getInternalFilesDir() + "/lists";
        }
    }

    /**
     * Writes the four fixed lists directly, without their locks; migrateLegacyLists calls this
     * after merging.
     */
    public void saveDefaultLists() {
        try {
            String listDirectory = getListPath("");
            new File(listDirectory).mkdirs();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String jsonPath = listDirectory + "/History.json";
            String listJson = gson.toJson(this.history);
            FileUtils.writeStringToFile(new File(jsonPath), listJson);


            jsonPath = listDirectory + "/Bookmarks.json";
            listJson = gson.toJson(this.bookmarks);
            FileUtils.writeStringToFile(new File(jsonPath), listJson);

            jsonPath = listDirectory + "/Notes.json";
            listJson = gson.toJson(this.notes);
            FileUtils.writeStringToFile(new File(jsonPath), listJson);

            jsonPath = listDirectory + "/Remembered.json";
            listJson = gson.toJson(this.remembered);
            FileUtils.writeStringToFile(new File(jsonPath), listJson);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void removeFromLists(String name) {
        WordList targetList = null;
        for (WordList list : this.allLists) {
            // Matches fileName ignoring case and removes only the first hit; the file and info
            // entry stay.
            if (list.fileName.toUpperCase().equals(name.toUpperCase())) {
                targetList = list;
                break;
            }
        }
        if (null != targetList) {
            allLists.remove(targetList);
        }
    }

    public void deleteWordList(String name) {
        // An unknown name is first registered and saved as an empty list by getOrCreateList, then
        // removed below.
        WordList list = getOrCreateList(name);
        synchronized (list.words) {
            // Iterates over a copy because removeWord changes list.words.
            ArrayList wordsCopy = (ArrayList) ((ArrayList) list.words).clone();
            // All removals happen inside one group.
            list.beginGroup();
            for (int i = 0; i < wordsCopy.size(); i++) {
                list.removeWord(((WordItem) wordsCopy.get(i)).getWord(), true);
            }
            list.endGroup();
        }

        // After the words are gone the list is unregistered, its info entry dropped and persisted,
        // and its JSON file deleted; deleteQuietly ignores a missing file.
        removeFromLists(name);
        removeFromInfo(name);
        saveWordListInfo();
        String path = getListPath("") + "/" + name + ".json";
        FileUtils.deleteQuietly(new File(path));
    }

	public static void moveLegacyDirectory() {
		try {
			// The flag migrateLegacyLists sets also marks this move as done.
			if (DictBoxApp.getPreferences().has("didlateconversion") ) {
				return;
			}
			File externalDir = new File (getExternalListPath(""));
			if (externalDir.exists() && externalDir.isDirectory()) {
				File internalDir = new File (WordListManager.getListPath(""));
				try {
					// Commons IO refuses to move onto an existing directory; any such error is
					// only printed.
					FileUtils.moveDirectory(externalDir, internalDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // creates a copy of a list
    WordList copyList(WordList from, String toName) {
        // Each entry is re-recorded with its extra fields but without "word" or the creation date,
        // so copied words get new creation dates. The copy goes into the registered list of that
        // name, made if missing, and is saved before it is returned.
        WordList copiedList = getOrCreateList(toName);
        copiedList.beginGroup();
        List<WordEntry> wordArrayCopy ;
        synchronized (from) {
            wordArrayCopy = (ArrayList<WordEntry>)((ArrayList<WordEntry>)from.words).clone();
        }

        for (WordEntry entry : wordArrayCopy) {
            Map additionalFields = new HashMap();
            additionalFields.putAll(entry.toJsonMap());
            additionalFields.remove("word");
            additionalFields.remove(AppKeys.creationDateKey);
            copiedList.recordWordAndCount(entry.getWord(), null, false, true, additionalFields, new HashMap());
        }
        copiedList.endGroup();
        copiedList.save(true);
        return copiedList;
    }

    void clearList(WordList list) {
        list.beginGroup();
        // Removes index 0 one word at a time, taking the list lock per word, until the list is
        // empty.
        while (true) {
            synchronized (list) {
                if (list.words.size() == 0) {
                    break;
                }
                list.removeWordAt(0);
            }
        }
        list.endGroup();
        synchronized (wordListInfo) {
            // The info entry is matched against list.name.
            removeFromInfo(list.name);
        }
        // The list leaves allLists, but its file is not deleted here.
        allLists.remove(list);
    }

    /**
     * Move all the contents of the list to destName and removes the original list
     */
    public WordList moveList(WordList list, String destName) {
        // copyList always returns the list it copied into, so the source is always cleared.
        WordList copiedList = copyList(list, destName);
        if (copiedList != null) {
            clearList(list);
        }
        return copiedList;
    }

    public void migrateLegacyLists() {
        // Skipped without write-storage permission or once "didlateconversion" is set; otherwise
        // each external fixed list is merged word by word into the loaded one.
        if (!DictBoxApp.getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return;
        }
        if (DictBoxApp.getPreferences().has("didlateconversion") ) {
            return;
        }
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            try {
                BufferedReader is = new BufferedReader(new FileReader(getExternalListPath("History.json")));
                WordList externalList = gson.fromJson(is, WordList.class);
                is.close();
                // A file that parses to null throws inside this try and skips only that list.
                for (WordEntry entry : externalList.words) {
                    this.history.addWord(entry.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BufferedReader is = new BufferedReader(new FileReader(getExternalListPath("Bookmarks.json")));
                WordList externalList = gson.fromJson(is, WordList.class);
                is.close();
                for (WordEntry entry : externalList.words) {
                    this.bookmarks.addWord(entry.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BufferedReader is = new BufferedReader(new FileReader(getExternalListPath("Notes.json")));
                WordList externalList = gson.fromJson(is, WordList.class);
                is.close();
                for (WordEntry entry : externalList.words) {
                    this.notes.addWord(entry.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BufferedReader is = new BufferedReader(new FileReader(getExternalListPath("Remembered.json")));
                WordList externalList = gson.fromJson(is, WordList.class);
                is.close();
                for (WordEntry entry : externalList.words) {
                    this.remembered.addWord(entry.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves and sets the flag even when every read failed, so the merge is not attempted again
        // while the flag stays set.
        saveDefaultLists();
        DictBoxApp.putPreference("didlateconversion", "x");
        DictBoxApp.savePreferences();
    }

    public void addWordToHistory(String word) {
        // The history file is rewritten after each added word.
        this.history.addWordQuietly(word);
        this.history.save(true);

    }

}
