/*
 * Manages a text-to-speech engine for an Activity. initTts either creates the engine for the
 * installed engine package named in the code or starts the platform's voice-data check, and
 * handleCheckResult creates the engine once that check passes. onTtsInit handles the start-up
 * status by setting US English or dropping the engine. speakWithTts sets the word's locale and
 * speaks it, showing a toast when voice data or the voice is missing, and release stops and shuts
 * the engine down.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public class TtsEngineHelper {
    TextToSpeech tts;
    Toast toast;

    /**
     * The same code is sent with the check activity and matched in handleCheckResult.
     */
    private int requestCode = 0;

    /**
     * Does nothing unless force is true. When the engine package is absent, the data check starts
     * only on devices whose lowercased manufacturer string lacks the substring tested below;
     * otherwise tts stays null.
     */
    public void initTts(boolean force, Activity context, TextToSpeech.OnInitListener listener) {
        if (force) {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", context)) {
                tts = new TextToSpeech(context, listener, "com.google.android.tts");
            } else {
                //check if TTS eng available
                if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) {
                    try {
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        // No engine is created here; handleCheckResult creates it once the
                        // activity result for this request code is passed to it.
                        context.startActivityForResult(checkIntent, requestCode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * On success it sets US English; on ERROR or any exception it clears tts, so speakWithTts
     * returns false afterwards.
     */
    public void onTtsInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null)
                    tts.setLanguage(Locale.US);
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception ex) {
            tts = null;
        }

    }

    /**
     * Runs the same feature and setLanguage checks as SpeechPlayer's speak path, but always uses
     * the three-argument speak call. Returns true only when speak did not throw.
     */
    public boolean speakWithTts(String word, String lang, boolean alert) {
        boolean ret = false;
        if (tts != null) {
            Locale locale = new Locale(lang);
            // "pt-BR" becomes language pt with country BR; codes of two characters or fewer, or
            // without a dash, stay language-only.
            if (lang.length() > 2) {

                String[] arr = lang.split("-");
                if (arr.length >= 2) {
                    locale = new Locale(arr[0], arr[1]);
                }

            }
            int result = tts.setLanguage(locale);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Voice vi = tts.getVoice();
                    if (vi != null) {
                        Set<String> features = vi.getFeatures();
                        if (features != null && features.contains("notInstalled")) {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                } else {
                    Set<String> features = tts.getFeatures(locale);
                    if (features != null && features.contains("notInstalled")) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A negative setLanguage result means the locale is missing or unsupported. Each
            // unavailable-voice toast replaces any earlier one held in toast.
            if (result >= 0) {
                try {

                    tts.setSpeechRate(DictBoxUtils.getSpeechRate());
                    int code = tts.speak(word,
                            TextToSpeech.QUEUE_FLUSH, null);
                    Log.v("", "code: " + code);
                    ret = true;
                } catch (Exception ex) {
                    Log.v("", "err");
                }

            } else {
                if (alert) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Ignores results for other request codes and failed checks. When the check passes it prefers
     * the named engine package and otherwise uses the default engine, and an exception leaves tts
     * null.
     */
    public void handleCheckResult(int requestCode, int resultCode, Intent data, Activity context, TextToSpeech.OnInitListener listener) {
        if (requestCode == this.requestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                try {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", context)) {
                        tts = new TextToSpeech(context, listener, "com.google.android.tts");
                    } else {
                        tts = new TextToSpeech(context, listener);
                    }
                } catch (Exception ex) {
                    tts = null;
                }
            }
        }
    }

    /**
     * stop ends the current speech and shutdown frees the engine; tts keeps its reference
     * afterwards.
     */
    public void release() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
