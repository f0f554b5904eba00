/*
 * Opens the user dictionary silently from the app's internal files directory and loads it
 * immediately. Its fixed id and name override the ones BaseDictionary would give.
 */
package com.dalvifen.dictbox;

/**
 * The user's own dictionary: a StarDict file set at <files>/userdict/.userdict.* (the leading dot
 * keeps loadDir from listing it a second time). Without those files it holds no words.
 */
public class UserDict extends BaseDictionary {

	public UserDict() {
		super(DictBoxApp.getInternalFilesDir() + "/userdict/.userdict", true);
		load();
	}

	@Override
	public String getDictionaryId() {
		return "userdict";
	}

	@Override
	public String getDictionaryName() {
		return "User Dictionary";
	}
}
