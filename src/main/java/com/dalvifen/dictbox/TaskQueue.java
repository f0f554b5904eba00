/*
 * A process-wide singleton that collects AsyncTasks as they are started and cancels them all
 * together. add and cancelPending share one lock, so a task added while a cancel is running waits
 * until the list has been cleared.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookups started for the text in the search box. Typing new text cancels the ones still
 * pending, so an answer for older text never reaches the screen.
 */
public class TaskQueue {
    private static TaskQueue instance;
    private final List<AsyncTask<?, ?, ?>> pending = new ArrayList<AsyncTask<?, ?, ?>>();

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /**
     * Returns the same task so a caller can record it and execute it in one expression; the task
     * is only recorded here, not started.
     */
    public synchronized <T extends AsyncTask<?, ?, ?>> T add(T task) {
        pending.add(task);
        return task;
    }

    public synchronized void cancelPending() {
        for (AsyncTask<?, ?, ?> task : pending) {
            // cancel(true) also interrupts a task that is already running its background work.
            task.cancel(true);
        }
        pending.clear();
    }
}
