/*
 * Keeps one static Dropbox client for the whole app: initClient builds it from a token with the
 * shared request config, and getClient hands it out. Each later initClient call replaces the
 * client.
 */
package com.dalvifen.dictbox.model;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client built for the stored access token.
 */
public class DropboxHelper {

    private static DbxClientV2 client;

    // Not final, so a test can hand the client another HttpRequestor.
    public static DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("DictBox").build();

    /**
     * A change to requestConfig only reaches clients built after the change.
     */
    public static void initClient(String token) {
        client = new DbxClientV2(requestConfig, token);
    }

    /**
     * Null until initClient has been called.
     */
    public static DbxClientV2 getClient() {
        return client;
    }
}
