/*
 * Keeps one lazily created instance. The linked state is read from the preferences on every call,
 * so it follows any change to the token without caching it.
 */
package com.dalvifen.dictbox.dropbox;

import com.dalvifen.dictbox.DictBoxApp;

/**
 * The Dropbox link: linked while an access token is stored under "DROPBOX_TOKEN_V2";
 * unlink forgets the token.
 */
public class DropboxLink {

    static DropboxLink instance;

    public static synchronized DropboxLink getInstance() {
        if (instance == null) {
            instance = new DropboxLink();
        }
        return instance;
    }

    public boolean isLinked() {
        // optString gives "" for a missing key, so no token means not linked.
        return DictBoxApp.getPreferences().optString("DROPBOX_TOKEN_V2").length() > 0;
    }

    public void unlink() {
        DictBoxApp.removePreference("DROPBOX_TOKEN_V2");
        // Saved at once so that the unlink persists even if no later save happens.
        DictBoxApp.savePreferences();
    }
}
