/*
 * A BaseDictionary opened from a path given without extension that answers the Related tab by
 * handing the word straight to getDefinitionHtml, so both give the same result.
 */
package com.dalvifen.dictbox;

/**
 * The "dbg_cam" dictionary behind the Related tab; kept out of the dictionary list.
 */
public class PosDictionary extends BaseDictionary {

	public PosDictionary(String pathWithoutExtension, boolean silent) {
		super(pathWithoutExtension, silent);
	}

	/** Related tab: the word's entry, or null. */
	public String getRelatedHtml(String word) {
		return getDefinitionHtml(word);
	}
}
