/*
 * Event object with two constructors. The string constructor puts the same text in message and
 * name. The long constructor also stores requestTime and uses its decimal string as the name, for
 * example 1500 gives the name "1500".
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordList;

import java.util.Map;

/**
 * The one EventBus event of the app. A named event (word list changed, prepare for saving,
 * REMOVE_ADS, BACKUP_FINISH) carries its name in both message and name; a sound event carries the
 * request time of the sound that finished.
 */
public class SoundCompleteEvent {
    public String message;
    public String name;
    public long requestTime;
    public Map userInfo;
    // the list that posted a word list change
    public WordList sender;

    public SoundCompleteEvent(String message) {
        // A null message becomes empty, so subscribers can compare name without a null check.
        this.message = message != null ? message : "";
        this.name = this.message;
    }

    public SoundCompleteEvent(long requestTime) {
        this(String.valueOf(requestTime));
        this.requestTime = requestTime;
    }
}
