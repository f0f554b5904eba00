/*
 * Looks up a term on the English Wikipedia API off the main thread and hands the article's
 * introduction, HTML-escaped and followed by a link, to a LookupListener. lookupWithCallback
 * starts a WikipediaTask on the parallel pool; the task reports onLookupStarted before running,
 * fetches and parses the JSON in the background, then passes the HTML string, or null with a false
 * success flag, to onLookupDoneDetailed. languageCode shapes the dictionary name and id, while the
 * request URL stays on English Wikipedia.
 */
package com.dalvifen.dictbox;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class WikipediaDictionary extends DefaultDictionary {

    public String languageCode="";

    /**
     * dictionaryId and pathpart are not stored; getDictionaryId derives the id from languageCode.
     */
    public WikipediaDictionary(String languageCode,String dictionaryId, String pathpart) {
        this.languageCode=languageCode;
    }

    @Override
    public void lookupWithCallback(String query, LookupListener callback) {
        // The query goes both to the constructor, for onLookupStarted, and as the execute
        // parameter that fetchExtract reads.
        DictBoxUtils.executeAsync(new WikipediaTask(callback, query), query);
    }

    public class WikipediaTask extends AsyncTask<String, Integer, String> {

        LookupListener callback;
        public String term;


        public WikipediaTask(LookupListener callback, String query) {
            this.callback = callback;
            this.term = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onLookupStarted(WikipediaDictionary.this, term);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchExtract(params);
        }

        protected String fetchExtract(String... params) {
            String result = null;
            // Overwrites term with the execute parameter, which lookupWithCallback sets to the
            // same query.
            term = params[0];

            String url = String.format("https://en.wikipedia.org/w/api.php?format=json&action=query&prop=extracts&exintro=&explaintext=&redirects=1&titles=%s", Uri.encode(term));
            try {
                String json = DictBoxUtils.httpGetString(url);
                JSONObject jsonObj = new JSONObject(json);
                JSONObject queryObject = jsonObj.getJSONObject("query");
                JSONObject pageObject = queryObject.getJSONObject("pages");
                // get key
                Iterator<String> iter = pageObject.keys();
                String key = "";
                while (iter.hasNext()) {
                    key = iter.next();
                }
                JSONObject wordObj=null;
                if (key != null &&key.length()>0)
                    wordObj = pageObject.getJSONObject(key);
                String text = null;
                if (wordObj!=null) {
                    text = wordObj.getString("extract");
                    // Disambiguation extracts ending in "may refer to:" are treated as empty,
                    // which makes the result null.
                    if (text==null || text.endsWith("may refer to:")) {
                        text ="";
                    }
                }
                if (text!=null && text.length()>0) {
                    // The extract is plain text, so it is HTML-escaped before it goes into markup.
                    result = TextUtils.htmlEncode(text) + String.format("<br/><a href='http://en.wiktionary.org/wiki/%s'> wikipedia.com </a>", Uri.encode(term));
                } else {
                    result=null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);
            if (callback != null) {
                // Success is signalled exactly when result is non-null.
                callback.onLookupDoneDetailed(WikipediaDictionary.this, term, result, (result != null));

            }

        }

    }

    @Override
    public String getDictionaryName() {
        if (languageCode==null) return null;
        // e.g. "en" gives "Wikipedia (EN)".
        return "Wikipedia (" + languageCode.toUpperCase() + ")";
    }

    @Override
    public String getDictionaryId() {
        if (languageCode==null) return null;
        return  "wikipedia_"+languageCode;
    }

    @Override
    public String getDefinitionHtml(String query) {
        String definitionTemplateString = "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";
        // The placeholder becomes the dictionary id, so "en" yields a div with id
        // "wikipedia_en-def"; the query argument does not affect the output.
        definitionTemplateString = definitionTemplateString.replace("__DICTID__", getDictionaryId());
        return definitionTemplateString;
    }
}
