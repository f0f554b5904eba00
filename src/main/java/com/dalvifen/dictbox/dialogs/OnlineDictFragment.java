package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringEscapeUtils;

public class OnlineDictFragment extends Fragment{
	String url;
	WebView webView;
	RelativeLayout progressView;
	public String word = "";
	public boolean translating;
	LayoutInflater inflater;
	boolean scriptInjected = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		word = getArguments().getString("word");

		// Only the presence of the key matters, not its value.
		if(getArguments().containsKey("google_translate"))
		{
			translating = true;
		}
		else {
			translating = false;
			// For example, "define/__WORD__" with the word "cat" becomes "define/cat".
			url = url.replace("__WORD__", word);
		}

	}

    private void injectTranslateScript()
    {
        // The asset script is escaped for JavaScript so that quotes and line breaks survive inside
        // the single-quoted literal. It is then wrapped in a function that appends it as a script
        // element to the page head.
        String urlJs = "javascript:(function() {" +
                "var script = document.createElement('script');" +
                "script.setAttribute('type', 'text/javascript');" +
                String.format("script.appendChild(document.createTextNode('%s'));",StringEscapeUtils.escapeEcmaScript(DictBoxUtils.readAssetFile("js/google.js"))) +
                "document.getElementsByTagName('head').item(0).appendChild(script);" +
                "})()";

        // webView is null after onDestroy.
        if (webView != null) {
            webView.loadUrl(urlJs);
        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        this.inflater = inflater;
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_onlinedicts, container, false);
        progressView = (RelativeLayout) root.findViewById(R.id.progressView);

		webView = (WebView) root.findViewById(R.id.webViewMeaning);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new DictWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
        return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // WebView.onPause is looked up and called by reflection; any failure is only printed, and
        // destroy still runs.
        pauseWebView();
        if (webView != null)
            webView.destroy();

		// Cleared so that later callbacks find no view.
		webView = null;
	}

    private void pauseWebView()
    {
        if (webView != null) {
            Method method = null;
            try {
                method = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
                method.invoke(webView, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

	// dbevent://onLanguagesChanged&<source>/<target>, sent by js/google.js when the languages of the
	// Google Translate page change: the pair is kept for the next Google Translate url.
	public void onLanguagesChanged(WebView view, String param) {
		// For "en/fr" the source becomes "en" and the target "fr". A param without "/", or a null
		// param, throws here, and the reflective caller only prints the exception.
		String[] langs = param.split("/");
		DictBoxApp.putPreference("GTSource", langs[0]);
		DictBoxApp.putPreference("GTTarget", langs[1]);
		DictBoxApp.savePreferences();
	}

	private class DictWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (url.contains("dbevent://"))
        	{
                
        		String arguments = url.replace("dbevent://", "");
        		String[]argumentArray = arguments.split("&");
        		String methodName = argumentArray[0];
        		String param = null;
        		if (argumentArray.length > 1)
        			param = argumentArray[1];
        		try {
        			Method method = OnlineDictFragment.class.getMethod(methodName, WebView.class, String.class);
					method.invoke(OnlineDictFragment.this, view,param);
				} catch (Exception e) {
					
					e.printStackTrace();
				} 
        		
        		
        		return true;
        	}
        	else
        		return super.shouldOverrideUrlLoading(view, url);
        	
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progressView != null)
				progressView.setVisibility(View.GONE);
            Log.d("text","loaded content:" + url);
            
            // The script is injected once per fragment, and only while translating on a Google
            // Translate page; later page loads don't inject it again. The registerGTEvents call is
            // loaded after the injection.
            if (translating && url.contains("translate.google.com") && !scriptInjected)
            {
                injectTranslateScript();
                if (webView != null) {
                    webView.loadUrl("javascript:registerGTEvents();");
                }
                scriptInjected = true;
            }

		}

	}
	
}
