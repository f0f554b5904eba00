/*
 * A pair of start and end notifications that a background task sends to whoever is waiting on it.
 */
package com.dalvifen.dictbox;

/**
 * Told when a background task (the Dropbox backup) starts and ends.
 */
public interface TaskCallback {
    void onTaskStarted();
    void onTaskFinished();
}
