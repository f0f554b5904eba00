/*
 * A single, lazily created tracker that holds a running flag, which stop clears.
 */
package com.dalvifen.dictbox.camera;

/**
 * Tracks whether the OCR camera is running, so it can be stopped from outside the capture screen.
 */
public class CameraTracker {

    private static CameraTracker instance;
    private boolean running;

    /**
     * Synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized CameraTracker getInstance() {
        if (instance == null) {
            instance = new CameraTracker();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }
}
