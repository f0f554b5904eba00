/*
 * A plain holder with public fields and no logic. The constructor leaves every field unset, so
 * children may be null.
 */
package com.dalvifen.dictbox;

import java.util.List;

/**
 * One dictionary's result for a word: the dictionary, the word and its meaning HTML, with the
 * results for related words as children.
 */
public class DictionaryEntry {
	public BaseDictionary dictionary;
	public String word;
	public String definitionHtml;
	public List<DictionaryEntry> children;

	public DictionaryEntry() {
	}
}
