/*
 * Adapts GoogleTranslator to BaseTranslator. The constructor makes one translator with the web
 * fallback on, setListener passes the listener through, and translate forwards each request
 * unchanged. Results go to the listener set on the wrapped translator, so that listener is set
 * before translating.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

/**
 * The translator the online translator dictionary asks: the Google translation API, falling back
 * to the translate web page when the API gives nothing.
 */
public class TranslatorService extends BaseTranslator {

    GoogleTranslator translator;

    public TranslatorService(Context context) {
        // Type 1 marks this as the API translator, even though it can fall back to the web page.
        type = 1;
        translator = new GoogleTranslator(context);
        translator.webFallback = true;
    }

    public void setListener(GoogleTranslator.TranslateListener listener) {
        translator.setListener(listener);
    }

    @Override
    public void translate(String text, String src, String dst) {
        translator.translate(text, src, dst);
    }
}
