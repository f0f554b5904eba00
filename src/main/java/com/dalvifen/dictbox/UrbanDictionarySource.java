/*
 * Looks words up through the public Urban Dictionary API in a background task and reports through
 * a LookupListener. onLookupStarted fires before the request, and onLookupDoneDetailed follows
 * with up to three definitions as HTML, or null. getDefinitionHtml returns the same placeholder
 * block for every word.
 */
package com.dalvifen.dictbox;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrbanDictionarySource extends DefaultDictionary {
    @Override
    public void lookupWithCallback (String word, LookupListener callback) {
        // Each lookup gets its own task. The word goes both to the constructor, for onPreExecute,
        // and into the argument array for the fetch.
        DictBoxUtils.executeAsync(new DefinitionFetchTask(callback, word), new String[] {word});
    }

    @Override
    public String getDefinitionHtml (String word) {
        final String html = "<div style='text-align:left' id='urbandict-def'> " +
                "<img style='max-width:95%; max-height:300px'  class='db' /> </div>";
        return html;
    }

    @Override
    public String getDictionaryId () {
        return "urbandict";
    }

    @Override
    public String getDictionaryName () {
        return "Urban Dictionary";
    }

    public class DefinitionFetchTask extends AsyncTask {
        LookupListener callback;

        public String term;

        @Override
        protected Object doInBackground(Object[] objects) {
            final String[] params = (String[]) objects;
            return fetchDefinitions(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            onDefinitionsReady(result);
        }

        public DefinitionFetchTask(LookupListener callback, String term) {
            this.callback = callback;
            this.term = term;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onLookupStarted fires before the fetch starts, so it carries no definitions.
            if (callback != null) {
                callback.onLookupStarted(UrbanDictionarySource.this, term);
            }
        }

        /**
         * Returns null on network or JSON errors, and also when the list is empty.
         */
        protected String fetchDefinitions(String... args) {
            this.term = args[0];
            try {
                String urbanDef = DictBoxUtils.httpGetString(String.format("http://api.urbandictionary.com/v0/define?term=%s",
                        Uri.encode(term)));
                String finalResult = null;
                JSONObject json = new JSONObject(urbanDef);
                JSONArray listDefs = json.getJSONArray("list");
                // Caps the output at the first three entries: a list of 10 gives 3 items, and a
                // list of 2 gives 2.
                int maxItem = 3;
                if (listDefs != null) {
                    maxItem = Math.min(maxItem, listDefs.length());
                    if (maxItem > 0) {
                        String str = "";
                        for (int i = 0; i < maxItem; i++) {
                            JSONObject item = (JSONObject) listDefs.get(i);
                            // Definitions and examples are HTML-escaped before they go into
                            // markup. The example line is added only when both texts are
                            // non-empty.
                            String s = TextUtils.htmlEncode(item.getString("definition"));
                            String ex = TextUtils.htmlEncode(item.getString("example"));
                            if (s.length() > 0 && ex.length() > 0) {
                                s += String.format("<br/>Ex: <i>%s</i>", ex);
                            }
                            // "%%" in the format yields a literal "%", so each item ends with a
                            // rule 60% wide.
                            str += String.format("- %s<hr width='60%%'/>", s);
                        }
                        // A "More" link to the full page for the encoded term follows the items.
                        str += String.format("<br/><a href='http://www.urbandictionary.com/define.php?term=%s'> More </a>", Uri.encode(term));
                        finalResult = str;
                    }
                }
                return finalResult;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * The found flag is true exactly when HTML was built, and false for every null result.
         */
        protected void onDefinitionsReady(String finalResult) {
            super.onPostExecute(finalResult);

            if (callback != null) {
                callback.onLookupDoneDetailed(UrbanDictionarySource.this, term, finalResult, finalResult != null);
            }
        }

    }
}
