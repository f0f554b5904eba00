/*
 * Wraps the StarDict reader and adds two things. The collation fields are read from the .ifo file
 * when the object is built. The user's ordering is kept in the shared preferences object under a
 * key that DictionaryManager builds from the dictionary id. setPosition writes or removes that
 * key, and getPosition leaves the reading to DictionaryManager.getPriority.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import com.googlecode.toolkits.stardict.StarDict;

/**
 * A dictionary of DictionaryManager: a StarDict file set, or (through DefaultDictionary) an online
 * source. Adds the stored order and the collation link to the reader.
 */
public class BaseDictionary extends StarDict {

	/** Set (from the .ifo key "collation") on a helper dictionary that is kept out of the list. */
	public String collation;
	/** Id of the helper dictionary this one uses (.ifo key "collationid"). */
	public String collationId;
	/** The helper dictionary whose id is collationId, once loaded. */
	public BaseDictionary collationDict;
	boolean silent;

	/**
	 * The no-argument constructor reads no files, so the collation fields stay null. Subclasses
	 * without files, such as DefaultDictionary, use it.
	 */
	public BaseDictionary() {
	}

	public BaseDictionary(String pathWithoutExtension, boolean silent) {
		super(pathWithoutExtension);
		this.silent = silent;
		collation = getInfo("collation");
		collationId = getInfo("collationid");
		// A null bookname is treated as a sign that no .ifo data was read. Passing silent as true
		// skips this log line.
		if (!silent && getInfo("bookname") == null) {
			Log.v("dict", "no .ifo info for " + pathWithoutExtension);
		}
	}

	/**
	 * Stores the dictionary's place in the order ("dorder-<id>"); null clears it so the fallback
	 * priority applies again.
	 */
	public void setPosition(Integer position) {
		String key = DictionaryManager.getInstance().orderKey(getDictionaryId());
		try {
			if (position == null) {
				DictBoxApp.getPreferences().remove(key);
			} else {
				DictBoxApp.getPreferences().put(key, position.intValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The stored place in the order, or the fallback priority when none is stored. */
	public int getPosition() {
		return DictionaryManager.getInstance().getPriority(this);
	}
}
