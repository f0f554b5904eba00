/*
 * Plays a word's pronunciation, either through the text-to-speech engine or by downloading an
 * audio file into a per-language cache folder and playing it with a SoundPool.
 * playSoundWithLanguage settles the language (given, detected from the dictionaries, or guessed)
 * and then picks TTS or a background SoundFetchTask, based on DictBoxUtils.isAutomatic and on
 * network state. The task tries each configured URL for the language in turn, then a general URL.
 * Back on the UI thread it posts a SoundCompleteEvent, plays the file or falls back to TTS, and
 * may toast the language name. The single shared instance holds the TTS engine, the SoundPool with
 * its last loaded sample, and the last language toast.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dalvifen.dictbox.model.SoundCompleteEvent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Implements OnInitListener so that the engine created in initTts reports its start-up status to
 * onInit on this instance.
 */
public class SpeechPlayer implements TextToSpeech.OnInitListener {

    /**
     * Null until initTts creates it, and set back to null when initialisation fails; every speak
     * path checks for null first.
     */
    TextToSpeech tts;

    /**
     * A max-streams value of 1 lets only one sample play at a time.
     */
    SoundPool soundPool = new SoundPool(1,
            AudioManager.STREAM_MUSIC, 0);
    // The sample loaded last; it is unloaded when the next one is loaded.
    int lastSoundId;


    /**
     * Creates the engine only when the engine package named below is installed; otherwise tts
     * stays null and all TTS attempts return false. Start-up completes asynchronously and ends in
     * onInit.
     */
    private void initTts() {
        try {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                tts = new TextToSpeech(DictBoxApp.getInstance().getApplicationContext(), this, "com.google.android.tts");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * On success it sets US English as the starting language; on ERROR or any exception it drops
     * the engine, so later calls see null.
     */
    public void onInit(int status) {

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

    private static SpeechPlayer instance;

    /**
     * Creates the single instance lazily on first use, which also starts TTS initialisation
     * through the private constructor.
     */
    public static SpeechPlayer getInstance() {
        if (instance == null) {
            instance = new SpeechPlayer();
        }
        return instance;
    }

    /**
     * Returns true only when speak was called without throwing. It returns false when the engine
     * is null, when the voice reports missing data, or when setLanguage gave a negative code;
     * alert controls only the toast for that last case.
     */
    boolean playSoundWithTts(String word, String lang, boolean alert, long requestId) {
        boolean ret = false;
        if (tts != null) {
            Locale locale = new Locale(lang);
            // A code longer than two characters is split on '-', so "en-GB" becomes language en
            // with country GB, while "fil" has no dash and stays a plain language.
            if (lang.length() > 2) {

                String[] arr = lang.split("-");
                if (arr.length >= 2) {
                    locale = new Locale(arr[0], arr[1]);
                }

            }
            // A negative result means the locale is missing or unsupported; it is checked only
            // after the feature test below.
            int result = tts.setLanguage(locale);

            try {
                // From Lollipop on, the features of the current voice are read; before that, the
                // engine is asked for the locale's features. A "notInstalled" feature means the
                // voice data still has to be installed, so the method returns without speaking.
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
                // A failure while reading features is ignored, and the setLanguage result still
                // decides.
                ex.printStackTrace();
            }

            if (result >= 0) {
                try {
                    int code = -1;
                    // QUEUE_FLUSH drops anything still queued, so a new word cuts off the previous
                    // one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.setSpeechRate(DictBoxUtils.getSpeechRate());
                        code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.setSpeechRate(DictBoxUtils.getSpeechRate());
                        code = tts.speak(word,
                                TextToSpeech.QUEUE_FLUSH, null);
                    }
                    Log.v("", "code: " + code);
                    ret = true;
                } catch (Exception ex) {
                    Log.v("", "err");
                }

            } else {
                if (alert) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return ret;
    }

    private SpeechPlayer() {
        initTts();
    }

    /**
     * Passes a null language so that it is detected, and silent false so that the language toast
     * can appear when the language had to be guessed.
     */
    public void playSound(String word, boolean playOnLoad, long requestId) {
        String language = null;
        playSoundWithLanguage(word, language, playOnLoad, false, requestId);
    }

    Toast toast;

    /**
     * sound true plays at once, while false only preloads the file into the cache. silent forces
     * the language toast off, and requestId is echoed in the SoundCompleteEvent.
     */
    public void playSoundWithLanguage(String word, String lang, boolean sound, boolean silent, long requestId) {
        if (lang == null) {
            lang = DictionaryManager.getInstance().findLanguage(word);
        }

        boolean langKnown = true;
        // When no dictionary claims the word, the best match between English and the app's
        // language code is used (with "de" the candidates are ["en","de"]); English is used when
        // nothing matches or the lookup throws.
        if (lang == null) {
            langKnown = false;
            try {
                lang = DictBoxApp.getInstance().getLanguageCode();
                List<String> arr = Arrays.asList(
                        "en", lang);
                lang = DictionaryManager.getInstance().findBestMatch(word, arr);
                if (lang == null) {
                    lang = "en";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                lang = "en";
            }
        }
        // Any "en", whether detected or defaulted, is swapped for DictBoxUtils.getSelectedLanguage().
        // TTS and the cache folder then use that code.
        if (lang != null && lang.equals("en")) {
            lang = DictBoxUtils.getSelectedLanguage();
        }
        // This string fills the task's silent slot. The language-name toast in onSoundFetched
        // shows only when it is "false", which happens when the language was guessed and the
        // caller did not pass silent.
        String silentArg = "true";
        if (!langKnown) {
            silentArg = "false";
        }

        if (silent) {
            silentArg = "true";
        }

        // In automatic mode, downloaded sound is preferred when the network is usable, with the
        // fifth argument "true" so that the task can fall back to TTS. Without a network it speaks
        // with TTS at once and posts completion directly.
        if (DictBoxUtils.isAutomatic()) {
            boolean netOK = false;
            try {
                netOK = DictBoxUtils.isNetworkUsable(DictBoxApp.getInstance().getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (netOK) {
                // The task posts the SoundCompleteEvent itself once the fetch ends.
                DictBoxUtils.executeAsync(new SoundFetchTask(requestId),
                        new String[] {word, lang, sound ? "true" : "false", silentArg, "true"});
            } else {
                if (sound)
                    playSoundWithTts(word, lang, true, requestId);
                EventBus.getDefault().post(new SoundCompleteEvent(requestId));
            }
        } else {
            // Without sound (a preload) TTS is skipped and the sound is only fetched.
            boolean playTtsResult = sound && playSoundWithTts(word, lang, true, requestId);//trygoogle tts first
            // When TTS did not speak, the sound is fetched with fallback "false", so a failed
            // download does not retry TTS.
            if (!playTtsResult) {
                DictBoxUtils.executeAsync(new SoundFetchTask(requestId), new String[] {word, lang,
                        sound ? "true" : "false", silentArg, "false"});
            } else {
                EventBus.getDefault().post(new SoundCompleteEvent(requestId));
            }
        }
    }

    /**
     * One task per request. Its fields are filled from the argument array in fetchSound on the
     * background thread and read in onSoundFetched on the UI thread.
     */
    public class SoundFetchTask extends AsyncTask {
        String lang;
        int soundId;
        volatile String word;
        boolean playOnLoad;
        boolean silent;
        boolean fallback = false;
        long requestId;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The array holds five strings in this order: word, language, play flag, silent flag,
            // fallback flag.
            final String[] params = (String[]) objects;
            return fetchSound(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            final File f = (File) o;
            onSoundFetched(f);
        }

        public SoundFetchTask(long requestId) {
            this.requestId = requestId;
        }

        /**
         * Returns the target file whether or not a download succeeded; onSoundFetched checks
         * exists() to tell.
         */
        protected File fetchSound(String... args) {
            this.word = args[0];
            lang = args[1];
            playOnLoad = Boolean.parseBoolean(args[2]);
            this.silent = Boolean.parseBoolean(args[3]);
            this.fallback = Boolean.parseBoolean(args[4]);

            String sdPath = getSoundPath(lang);
            new File(sdPath).mkdirs();

            // The word is used as the file name as it stands. If the canonical path leaves the
            // language folder, the name is URL-encoded instead: "../x" becomes "..%2Fx", a single
            // name inside the folder. If it still leaves the folder, nothing is downloaded.
            String destPath = sdPath + "/" + word;

            File destFile = new File(destPath);
            if (!isInsideFolder(sdPath, destFile)) {
                destFile = new File(sdPath, Uri.encode(word));
            }
            boolean canDownload = isInsideFolder(sdPath, destFile);

            // An existing file counts as cached and is not fetched again.
            if (canDownload && !destFile.exists()) {
                // Tries the language's URL templates from the app config one by one, with __WORD__
                // replaced by the encoded word, and stops at the first completed download. With
                // three URLs where the first two throw, i goes 0, 1, 2. A missing list leaves
                // arrSoundUrls null and ends the loop.
                int i = 0;
                while (true) {
                    JSONArray arrSoundUrls = null;
                    try {
                        arrSoundUrls = DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey).getJSONObject("sound_urls_and_langs")
                                .getJSONArray(lang);
                        String soundUrl = arrSoundUrls.getString(i).replace("__WORD__", Uri.encode(word));
                        URL url = new URL(soundUrl);
                        // Both timeouts are 3000 ms.
                        downloadSound(url, destFile, 3000, 3000);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (arrSoundUrls == null) {
                        break;
                    }
                    if (i < arrSoundUrls.length() - 1) {
                        i += 1;
                    } else {
                        break;
                    }
                }
            }

            // If the file is still missing, one more attempt uses the general template, with
            // __LANG__ and __WORD__ filled in.
            if (canDownload && !destFile.exists()) {
                try {
                String soundUrl = ((String) DictBoxApp.getPreferences().getJSONObject(AppKeys.appConfigKey).getJSONObject("general-sound-url-and-langs")
                        .get("url")).replace("__LANG__", lang).replace("__WORD__", Uri.encode(word));
                URL url = new URL(soundUrl);
                    downloadSound(url, destFile, 3000, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return destFile;
        }

        /**
         * Compares canonical paths, so ".." segments are resolved first. The trailing separator
         * stops a sibling such as "sounds/enx" from matching "sounds/en", and the folder itself
         * does not count. An I/O error counts as outside.
         */
        private boolean isInsideFolder(String folder, File file) {
            try {
                String base = new File(folder).getCanonicalPath();
                return file.getCanonicalPath().startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. The completion event is posted before playback
         * starts, whatever the outcome.
         */
        protected void onSoundFetched(File result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new SoundCompleteEvent(requestId));
            boolean noErr = false;
            if (result.exists()) {
                if (playOnLoad) {
                    noErr = true;
                    // The listener is set before load because SoundPool loads asynchronously and
                    // reports to it. Status 0 means the sample loaded; it then plays once, at full
                    // volume, with the speech rate as playback rate.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        public void onLoadComplete(SoundPool skPool,
                                                   int sampleId, int status) {
                            if (status == 0)
                                soundPool.play(sampleId, 1, 1, 1, 0,
                                        DictBoxUtils.getSpeechRate());
                        }
                    });
                    // Frees the previous sample so that the pool holds one sample at a time.
                    soundPool.unload(lastSoundId);
                    soundId = lastSoundId = soundPool.load(result.getAbsolutePath(),
                            1);
                }
            } else {
                // With no file, TTS is tried only in automatic mode, and only when the task was
                // started with fallback and asked to play.
                if (DictBoxUtils.isAutomatic() && lang != null && word != null && fallback && playOnLoad) {
                    noErr = playSoundWithTts(word, lang, true, -1);
                }
            }
            // Shows the language's display name, such as "German" for "de" in an English locale;
            // any earlier toast is cancelled first so that toasts do not stack.
            if (!silent && playOnLoad && noErr) {
                Locale l = new Locale(lang);
                if (lang != null && lang.length() > 2) {

                    String[] arr = lang.split("-");
                    if (arr.length >= 2) {
                        l = new Locale(arr[0], arr[1]);
                    }

                }
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), l.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }


    /**
     * One cache folder per language code under the app's internal files directory. getCacheSize
     * and clearCache work on the parent sounds folder.
     */
    public String getSoundPath(String lang) {

        String sdPath = DictBoxApp.getInstance().getInternalFilesDir() + "/sounds/" + lang;
        return sdPath;
    }

    /**
     * Returns a short readable size. On any exception, including a missing folder, it keeps the
     * default "0MB".
     */
    public String getCacheSize(Context context) {
        File f;
        String size = "0MB";
        try {
            String sdPath = DictBoxApp.getInstance().getInternalFilesDir() + "/sounds/";
            f = new File(sdPath);
            long i = org.apache.commons.io.FileUtils.sizeOfDirectory(f);
            size = Formatter.formatShortFileSize(context, i);
        } catch (Exception ex) {

        }
        return size;
    }

    /**
     * Deletes the sounds folder with every language in it; fetchSound recreates the folder it
     * needs with mkdirs on the next fetch.
     */
    public void clearCache() {
        File f;
        String sdPath = DictBoxApp.getInstance().getInternalFilesDir() + "/sounds/";
        f = new File(sdPath);
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a fixed User-Agent and an English Accept-Language header; both timeouts are in
     * milliseconds.
     */
    public void downloadSound(URL source, File dest, int connectionTimeout,
                              int readTimeout) throws IOException {
        URLConnection conn = source.openConnection();
        conn.setConnectTimeout(connectionTimeout);
        conn.addRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        conn.setReadTimeout(readTimeout);
        // A body cut short leaves no partial file that would pass for a cached sound.
        try {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(conn.getInputStream(), dest);
        } catch (IOException e) {
            dest.delete();
            // Rethrowing lets fetchSound move on to its next URL.
            throw e;
        }
    }
}
