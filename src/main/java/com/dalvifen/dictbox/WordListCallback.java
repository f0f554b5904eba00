/*
 * Single-method callback that is handed a selected word.
 */
package com.dalvifen.dictbox;

public interface WordListCallback {

	public void onWordSelected(String word);
}
