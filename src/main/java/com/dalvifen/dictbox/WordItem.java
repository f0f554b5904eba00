/*
 * Gives every list row the same set of getters, so one adapter can draw saved words and search
 * hits alike. The default methods supply answers that a row type need not override, and they build
 * the description and the display-text check from the abstract getters.
 */
package com.dalvifen.dictbox;

/**
 * A row of the word lists and suggestion lists: a saved WordEntry or a WordHit.
 */
public interface WordItem {
	String getWord();

	int getCount();

	String getTimestamp();

	boolean isSelected();

	void setSelected(boolean selected);

	String getNotes();

	String getSourceLang();

	String getDestLang();

	String getMeaning();

	String getDisplayText();

	/** 1 word, 2 ad, 3 feature. */
	int getViewType();

	boolean isFlagged();

	int getFlags();

	boolean isLocked();

	String getExtra();

	int getSortOrder();

	/** True for the "translate online" row. */
	default boolean isTranslateOnline() {
		return false;
	}

	/** Never null. */
	default String getDescription() {
		return getMeaning() != null ? getMeaning() : "";
	}

	default int getIconRes() {
		return 0;
	}

	default boolean hasDisplayText() {
		// Null and empty display text both count as absent.
		return getDisplayText() != null && getDisplayText().length() > 0;
	}

	default int getActionId() {
		return 0;
	}
}
