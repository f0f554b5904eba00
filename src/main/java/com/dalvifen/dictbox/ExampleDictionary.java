/*
 * Adds nothing to BaseDictionary. Other code tells these dictionaries apart by this type alone.
 */
package com.dalvifen.dictbox;

/**
 * A dictionary of example sentences (id containing "sents_"): no speaker button, and left out
 * of language detection.
 */
public class ExampleDictionary extends BaseDictionary {

	public ExampleDictionary(String pathWithoutExtension, boolean silent) {
		super(pathWithoutExtension, silent);
	}
}
