/*
 * Carries one suggestion row through the list adapters: callers fill in the public fields, and the
 * WordItem getters answer from them. Identity rests on the word alone, so a set or a distinct
 * check keeps only the first hit for each word, whatever its dictionary. Features of saved words,
 * such as counts, notes, flags, timestamps and sort order, always have fixed empty answers here.
 */
package com.dalvifen.dictbox;

/**
 * A row of the suggestion list: a word found in a dictionary, the "translate online" row, an ad
 * or a feature row. Equal when the words are equal, so suggest() lists each word once.
 */
public class WordHit implements WordItem {
	public String word;
	public BaseDictionary dictionary;
	public String displayText;
	/** The "translate online" row. */
	public boolean isTranslation = false;
	public String translateUrl;
	public String translation;
	/** 1 word, 2 ad, 3 feature. */
	public int viewType = 1;
	public boolean isPlaying = false;
	public String detail;
	public String description;
	public int iconResId;
	public int actionId;
	boolean selected;

	public WordHit(String word, BaseDictionary dictionary) {
		this.word = word;
		this.dictionary = dictionary;
	}

	@Override
	public boolean equals(Object o) {
		// The dictionary takes no part in equality, so "run" found in two dictionaries counts as
		// one hit.
		return o instanceof WordHit && word != null && word.equals(((WordHit) o).word);
	}

	@Override
	public int hashCode() {
		return word == null ? 0 : word.hashCode();
	}

	@Override
	public String getWord() {
		return word;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getTimestamp() {
		return "";
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public String getSourceLang() {
		// Both languages come from the dictionary, so a hit created with a null dictionary reports
		// null for each.
		return dictionary != null ? dictionary.sourceLang : null;
	}

	@Override
	public String getDestLang() {
		return dictionary != null ? dictionary.targetLang : null;
	}

	@Override
	public String getMeaning() {
		return translation;
	}

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public int getViewType() {
		return viewType;
	}

	@Override
	public boolean isFlagged() {
		return false;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getExtra() {
		return detail;
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	public boolean isTranslateOnline() {
		return isTranslation;
	}

	/** The description, else the translation, else the display text; never null. */
	@Override
	public String getDescription() {
		// Only a null description falls through, so an empty description is returned as it is.
		// Example: with description null, translation "" and displayText "run", the result is
		// "run".
		if (description != null) return description;
		if (translation != null && translation.length() > 0) return translation;
		return displayText != null ? displayText : "";
	}

	@Override
	public int getIconRes() {
		return iconResId;
	}

	@Override
	public int getActionId() {
		return actionId;
	}
}
