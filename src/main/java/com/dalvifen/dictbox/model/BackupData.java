/*
 * Models the backup payload that Gson writes. With fill true the constructor walks
 * WordListManager's lists in their order and adds one new WordList per list, carrying its name,
 * file name and words. With fill false lists stays empty.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a backup holds: every word list (the four built-ins, then the user lists), each in the
 * same JSON form as its file under lists/. Only @Expose fields are written, as the backup's Gson
 * excludes the others.
 */
public class BackupData {

    @Expose
    @SerializedName("lists")
    public List<WordList> lists = new ArrayList<WordList>();

    /**
     * With fill true the current lists are copied in; each copy holds a snapshot of the words, so
     * lists that change while the backup is written do not disturb it.
     */
    public BackupData(boolean fill) {
        // fill false gives an empty backup, and WordListManager is not read at all.
        if (!fill)
            return;
        for (WordList list : WordListManager.getInstance().getAllLists()) {
            // Only name, fileName and words are carried over; any other field of the copy keeps
            // whatever the WordList constructor sets.
            WordList copy = new WordList(list.name);
            copy.fileName = list.fileName;
            copy.words = list.getWords();
            lists.add(copy);
        }
    }
}
