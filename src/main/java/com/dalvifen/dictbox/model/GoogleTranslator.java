/*
 * Translates text through Google in one of two ways, chosen by usesTranslateApi in translate().
 * The first runs a TranslateTask that posts to a translation endpoint and joins the sentences it
 * returns. The second loads the translate page in one reused WebView, injects an asset script once
 * the page finishes, and reads results from custom dbevent URLs the script navigates to. Both
 * paths update the shared resultItem and report through the listener's start, result and error
 * callbacks. mapLangCode turns locale-style codes into the service's form before either path
 * builds its URL, and when the API yields nothing and webFallback is set, the task hands the
 * request to the WebView path.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleTranslator extends BaseTranslator {
    /**
     * Prefix that onPageFinished matches before injecting the script, so pages outside it, such as
     * about:blank, get no injection.
     */
    String translateUrl = "https://translate.google.com";
    String scriptPath = "js/observer_google.js";
    /**
     * Sent with every listener callback and passed to mapLangCode; usesTranslateApi picks the API
     * path only while it is 1.
     */
    int serviceId = 1;
    WebView webView;

    Context context;

    String script;
    /**
     * When true, an API request that yields no text is retried through the WebView instead of
     * reporting an error.
     */
    public boolean webFallback = false;
    public boolean apiEnabled;

    String lastText = "";
    String lastFrom = "";
    String lastTo = "";

    TranslateListener listener;
    /**
     * Shared progress record: state is 2 while a request runs and 1 when it ends; status is 1 on
     * success and 2 on failure, with result holding the text or the failure message.
     */
    TranslationItem resultItem;

    public interface TranslateListener {
        void onTranslationStart(int service);
        /**
         * isLoaded is true for a complete result and false for an interim one from the page's
         * content-change event.
         */
        void onTranslationResult(int service, String text, boolean isLoaded);
        void onTranslationError(int service);
    }

    public void setListener(TranslateListener listener) {
        this.listener = listener;
    }

    public GoogleTranslator(Context context) {
        type = 2;
        this.context = context;
        translateUrl = "https://translate.google.com";
        scriptPath = "js/observer_google.js";
        serviceId = 1;
        apiEnabled = true;
        initServiceInfo();
    }

    /**
     * Only Chinese codes change, by service: "zh_TW" gives "zh-TW" for 1, "zh-CHT" for 2 and "zh"
     * for 4, while plain "zh" with service 4, and codes such as "en", come back unchanged.
     */
    public String mapLangCode(String code, int service) {
        if (code.equals("zh")) {
            if (service == 1) {
                return "zh-CN";
            } else if (service == 2) {
                return "zh-CHS";
            }
        }
        if (code.equals("zh_CN")) {
            if (service == 1) {
                return "zh-CN";
            } else if (service == 2) {
                return "zh-CHS";
            } else if (service == 4) {
                return "zh";
            }
        }
        if (code.equals("zh_TW")) {
            if (service == 1) {
                return "zh-TW";
            } else if (service == 2) {
                return "zh-CHT";
            } else if (service == 4) {
                return "zh";
            }
        }

        return code;
    }

    void initServiceInfo() {
        this.resultItem = new TranslationItem("Google Translate", 1, R.drawable.ic_icon_google);
    }


    /**
     * Reads the asset once and caches it; lines are joined without newlines, so a // comment in
     * the script would swallow everything after it. A read failure leaves the cached text empty or
     * partial, and the read is not tried again.
     */
    String loadScript() {
        if (this.script == null) {
            this.script = "";
            try {
                InputStream is = context.getAssets().open(scriptPath);
                InputStreamReader isreader = new InputStreamReader(is);
                BufferedReader bufreader = new BufferedReader(isreader);
                String readline = "";
                while ((readline = bufreader.readLine()) != null) {
                    this.script += readline;
                }
                is.close();
            } catch (Exception e) {
            }
        }
        return this.script;
    }

    /**
     * Collects the text of each span whose text is not blank, URL-decodes it and joins the pieces
     * with spaces, so spans "Hola" and "mundo" give " Hola mundo". The listener receives that
     * untrimmed string while resultItem keeps the trimmed one. With no listener nothing is
     * updated, and a decoding error drops the result silently.
     */
    public void parseResult(String strResult, boolean allText) {
        try {
            String result = "";
            Document doc = Jsoup.parse(strResult);
            Elements elements = doc.select("span");
            for (Element element : elements) {
                String text = element.text();
                if (text.trim().length() > 0) {
                    result += " " + URLDecoder.decode(element.text(), "UTF-8");
                }
            }
            if (listener != null) {
                resultItem.state = 1;
                resultItem.status = 1;
                resultItem.result = result.trim();
                listener.onTranslationResult(serviceId, result, allText);
            }
        } catch (Exception e) {

        }

    }

    /**
     * For "en", "zh_CN" and "good day" the fragment after the page address becomes
     * #en/zh-CN/good+day, since URLEncoder turns spaces into "+".
     */
    public String buildUrl(String src, String dst, String query) throws UnsupportedEncodingException {
        String link = String.format("https://translate.google.com/#%s/%s/%s",
                mapLangCode(src, serviceId),
                mapLangCode(dst, serviceId),
                URLEncoder.encode(query, "UTF-8")
        );
        return link;
    }

    // True when the translation API is queried instead of the web page.
    public boolean usesTranslateApi(String text) {
        if (serviceId == 1 && apiEnabled) {
            return true;
        } else {
            return false;
        }
    }

    private void translateWithWebView(String text, String src, String dst) {
        Log.d("text", "translateWithWebTranslate");
        try {
            // The WebView and its client are made once and reused for every translation.
            if (this.webView == null) {
                this.webView = new WebView(this.context);

                WebSettings settings = webView.getSettings();
                // The injected observer script needs JavaScript to run.
                settings.setJavaScriptEnabled(true);
                String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0";
                settings.setUserAgentString(userAgent);
                this.webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (url.startsWith(translateUrl)) {
                            // The script is wrapped as "(...)()", so the asset must hold a single
                            // function expression, which this call invokes.
                            webView.loadUrl("javascript:(" + loadScript() + ")()");
                        }
                    }


                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only a failed main page fails the translation. The base call is not made,
                        // as it would pass the same error on to the overload below.
                        if (listener != null && request.isForMainFrame()) {
                            resultItem.state = 1;
                            resultItem.result = context.getString(R.string.msg_translate_fail);
                            resultItem.status = 2;
                            listener.onTranslationError(serviceId);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (listener != null) {
                            resultItem.state = 1;
                            resultItem.result = context.getString(R.string.msg_translate_fail);
                            resultItem.status = 2;
                            listener.onTranslationError(serviceId);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The injected script reports by navigating to dbevent URLs whose text
                        // after "&" is an HTML fragment; returning true cancels that navigation so
                        // the page stays loaded. A load event passes isLoaded true and a content
                        // change passes false.
                        if (url.contains("dbevent://onLoaded")) {
                            String result = url.replace("dbevent://onLoaded&", "");
                            parseResult(result, true);
                            return true;
                        } else if (url.contains("dbevent://onDivContentChange")) {
                            String result = url.replace("dbevent://onDivContentChange&", "");
                            parseResult(result, false);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

            }

            // Built before the start callback, so an encoding failure ends in the catch below with
            // no listener call.
            String url = buildUrl(src, dst, text);
            if (listener != null) {
                this.resultItem.state = 2;
                listener.onTranslationStart(serviceId);
            }
            // Cancels any load still running from an earlier request before the view is cleared
            // and the new URL loads.
            this.webView.stopLoading();

            // Below API 18 the view is cleared directly; later versions load about:blank, which
            // onPageFinished ignores because it lacks the translate prefix.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.webView.clearView();
            } else {
                this.webView.loadUrl("about:blank");
            }
            this.webView.loadUrl(url);
        } catch (Exception e) {

        }
    }

    /**
     * The API path gets codes mapped here, while the WebView path maps them inside buildUrl.
     */
    public void translate(String text, String src, String dst) {
        lastText = text;
        lastFrom = src;
        lastTo = dst;
        if (usesTranslateApi(text)) {
            DictBoxUtils.executeAsync(new TranslateTask(), new String[]{text, mapLangCode(src, serviceId), mapLangCode(dst, serviceId)});
        } else {
            translateWithWebView(text, src, dst);
        }
    }


    /**
     * Its text and language fields are filled on the background thread by fetchTranslation and
     * read afterwards by deliverResult when it falls back to the WebView.
     */
    public class TranslateTask extends AsyncTask<String, Void, String> {
        String result = "";
        String text;
        String sourceLang;
        String targetLang;

        @Override
        protected String doInBackground(String... params) {
            return fetchTranslation(params);
        }

        @Override
        protected void onPostExecute(String data) {
            deliverResult(data);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background request, marking the item busy and
            // sending the start callback.
            GoogleTranslator.this.resultItem.state = 2;
            if (GoogleTranslator.this.listener != null) {
                GoogleTranslator.this.listener.onTranslationStart(serviceId);
            }
            super.onPreExecute();
        }

        protected String fetchTranslation(String... params) {
            text = params[0];
            sourceLang = params[1];
            targetLang = params[2];
            String encodedText = "";
            try {
                // If encoding fails the query is sent empty.
                encodedText = URLEncoder.encode(text, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String url = String.format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", sourceLang, targetLang, encodedText);
            try {
                String postData = "";
                String result = DictBoxUtils.postRequest(url, postData, true);
                // An empty or missing response counts as failure and goes down deliverResult's
                // null branch.
                if (result == null || result.equals("")) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject(result);
                // Joins the "trans" of every sentence with no separator, so [{"trans":"Hi.
                // "},{"trans":"Bye."}] gives "Hi. Bye.". A response with no sentences is a failure.
                JSONArray arrayResult = jsonObject.optJSONArray("sentences");
                if (arrayResult != null && arrayResult.length() > 0) {
                    String fullResult = "";
                    for (int i = 0; i < arrayResult.length(); i++) {
                        JSONObject subObject = arrayResult.optJSONObject(i);
                        if (subObject != null) {
                            String subMeaning = subObject.optString("trans");
                            if (subMeaning != null && subMeaning.length() > 0) {
                                fullResult += subMeaning;
                            }
                        }
                    }
                    if (fullResult != null) {
                        this.result = fullResult;
                    }
                }
                // An empty join also becomes null, so "sentences" holding only blank "trans"
                // values are treated as a failure.
                return this.result.length() > 0 ? this.result : null;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Runs on the main thread. state is set to 1 first; on fallback, translateWithWebView sets
         * it back to 2 when a listener is present, and buildUrl maps the already mapped codes
         * again, which leaves them as they are.
         */
        protected void deliverResult(String data) {
            resultItem.state = 1;
            if (data != null) {
                resultItem.result = data;
                resultItem.status = 1;
                if (GoogleTranslator.this.listener != null) {
                    GoogleTranslator.this.listener.onTranslationResult(serviceId, data, true);
                }
            } else {
                if (webFallback) {
                    translateWithWebView(text, sourceLang, targetLang);
                } else {
                    resultItem.status = 2;
                    resultItem.result = context.getString(R.string.msg_translate_fail);
                    if (GoogleTranslator.this.listener != null) {
                        GoogleTranslator.this.listener.onTranslationError(serviceId);
                    }
                }
            }
            super.onPostExecute(data);
        }
    }

}
