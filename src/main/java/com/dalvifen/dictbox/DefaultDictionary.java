/*
 * Gives a StarDict-based type the behaviour of a source with no file behind it. load and unload
 * only flip the flag that isLoaded returns, isAvailable is always true, and the name is the id.
 * The base lookupWithCallback reports no meaning, and subclasses override it to fetch a result and
 * report it later.
 */
package com.dalvifen.dictbox;

/**
 * Base of the online sources (Urban Dictionary, Wikipedia, pictures, the translator). Nothing is
 * read from files: search shows the placeholder of getDefinitionHtml, and lookupWithCallback
 * fetches the meaning and reports it to a LookupListener, which fills the placeholder.
 */
public class DefaultDictionary extends BaseDictionary {

	public interface LookupListener {
		/** Called when the lookup starts, before any result. */
		void onLookupStarted(DefaultDictionary dict, String word);

		void onLookupDoneDetailed(DefaultDictionary dict, String word, Object result, boolean hasMeaning);
	}

	/**
	 * Starts as true, so a new instance counts as loaded without a call to load.
	 */
	boolean enabled = true;

	public DefaultDictionary() {
	}

	/** Looks the word up and reports to callback; the base class has no source and reports none. */
	public void lookupWithCallback(String word, LookupListener callback) {
		if (callback != null) {
			callback.onLookupStarted(this, word);
			// Both calls happen at once, inside lookupWithCallback. A listener must therefore cope
			// with onLookupDoneDetailed arriving synchronously, with a null result.
			callback.onLookupDoneDetailed(this, word, null, false);
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/** The placeholder block that the lookup result fills, element id "<id>-def". */
	@Override
	public String getDefinitionHtml(String word) {
		// The id goes into the element id; for example, id 'wikipic' gives 'wikipic-def'. The img
		// with class 'db' has no source until a result is put there.
		return "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>"
				.replace("__DICTID__", getDictionaryId());
	}

	/** Online meanings arrive later, so a direct lookup has none. */
	@Override
	public String lookup(String word) {
		return null;
	}

	@Override
	public String getDictionaryName() {
		return getDictionaryId();
	}

	@Override
	public boolean isLoaded() {
		return enabled;
	}

	@Override
	public void load() {
		enabled = true;
	}

	@Override
	public void unload() {
		enabled = false;
	}
}
