/*
 * Receives a percentage during a task, then its finish or cancellation.
 */
package com.dalvifen.dictbox;

public interface ProgressCallback {
    void onProgress(int percent);
    void onFinished();
    void onCancelled();
    void onProgressFinished();
}
