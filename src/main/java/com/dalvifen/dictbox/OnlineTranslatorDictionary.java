/*
 * Looks up a word through an online translator and reports progress to a LookupListener.
 * lookupWithCallback stores the word and listener, clears the last translation and starts the
 * TranslatorService. The service and the GoogleTranslator both report back through the
 * TranslateListener methods here. These methods forward start, error and result to the stored
 * listener with this dictionary and the stored word. Empty results and results equal to the
 * previous translation are dropped, so the same answer from both sources reaches the listener
 * once.
 */
package com.dalvifen.dictbox;

import android.content.Context;

import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.TranslatorService;

public class OnlineTranslatorDictionary extends DefaultDictionary implements
        GoogleTranslator.TranslateListener {

    /**
     * Both translators call back into this object; the constructor registers it with each.
     */
    TranslatorService translatorService;
    GoogleTranslator webTranslator;

    /**
     * word and translation describe the one lookup in progress; a new lookup replaces both, and
     * every callback reports whatever word is stored at that moment.
     */
    public String word = "";
    public String translation = "";
    LookupListener listener;
    public OnlineTranslatorDictionary(Context context, String sourceLang, String targetLang, boolean apiEnabled) {
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.webTranslator = new GoogleTranslator(context);
        // The web fallback is always switched on, while API use comes from the caller.
        this.webTranslator.webFallback = true;
        this.webTranslator.apiEnabled = apiEnabled;

        webTranslator.setListener(this);
        this.translatorService = new TranslatorService(context);
        translatorService.setListener(this);
    }



    @Override
    public void onTranslationStart(int id) {
        // Reports the lookup as started as soon as translation starts, before any result
        // arrives.
        if (this.listener != null) {
            this.listener.onLookupStarted(this, this.word);
        }
    }

    @Override
    public void onTranslationError(int id) {
        if (this.listener != null) {
            // The id is not used; an error is reported as a null translation with false for the
            // stored word.
            this.listener.onLookupDoneDetailed(this, this.word, null, false);
        }
    }

    @Override
    public void onTranslationResult(int id, String translatedText, boolean isWeb) {

        // also dont show if its the same as before
        if (null == translatedText || translatedText.length() == 0 || this.translation.equals(translatedText)) {
            // Example: when the first source returns "gato", translation becomes "gato", and a
            // later "gato" from the other source stops here.
            return;
        }

        this.translation = translatedText;
        if (this.listener != null) {
            // translatedText is non-null here, so the last argument is always true.
            this.listener.onLookupDoneDetailed(this, this.word, translatedText, translatedText != null);
        }
    }

    @Override
    public void lookupWithCallback(String word, LookupListener callback) {
        this.word = word;
        this.listener = callback;
        // A new lookup reports its result even when it equals the last one.
        this.translation = "";
        this.translatorService.translate(word, sourceLang, targetLang);


    }

    @Override
    public String getDictionaryName() {
        String name = "Online Translator";
        // Falls back to "Online Translator" when either language is null.
        if (this.sourceLang != null && this.targetLang != null) {
            name = "Translate " + DictBoxUtils.languageDisplayName(this.sourceLang) + " to " + DictBoxUtils.languageDisplayName(this.targetLang);
        }
        return name;
    }

    @Override
    public String getDefinitionHtml(String definition) {
        // The definition argument is not used; the fragment only carries this dictionary's id,
        // giving the div id "online_translator-def".
        return "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>"
                .replace("__DICTID__", getDictionaryId());
    }

    @Override
    public String getDictionaryId() {
        return "online_translator";
    }
}
