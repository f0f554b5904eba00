package com.dalvifen.dictbox;

import java.util.List;

/**
 * The "dbgdict" dictionary behind the Def and Syn tabs; kept out of the dictionary list.
 */
public class GoogleDictionary extends BaseDictionary {

	public GoogleDictionary(String pathWithoutExtension, boolean silent) {
		super(pathWithoutExtension, silent);
	}

	/** Def tab: the word's meaning, or null. */
	public String getCachedMeaning(String word) {
		return getDefinitionHtml(word);
	}

	/** Syn tab: the synonyms the .syn file gives for the word as links, or null. */
	public String getSynonymsHtml(String word) {
		List<String> synonyms = getSynonyms(word);
		if (synonyms.isEmpty()) return null;
		String html = "";
		for (String s : synonyms) {
			html += String.format("<a href='bword://%s'>%s</a><br/>", android.net.Uri.encode(s), android.text.TextUtils.htmlEncode(s));
		}
		return html;
	}
}
