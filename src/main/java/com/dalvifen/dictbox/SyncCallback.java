/*
 * Notified when a sync starts, finishes or fails with an error.
 */
package com.dalvifen.dictbox;

public interface SyncCallback {
    void onSyncFinish();
    void onSyncError();
    void onSyncStart();
}
