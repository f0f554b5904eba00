/*
 * Copy-target variant of BookmarkDialog. It lists History, Bookmarks, Remembered, the user lists
 * from buildWordLists, and finally a "NewList" row. Any row whose file name equals sourceList is
 * left out. It fills the inherited items field and keeps the parent's onItemClick, so taps reach
 * the listener the same way. sourceList must be set before the view is created.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.FileEntry;
import com.dalvifen.dictbox.ui.CopyToAdapter;

import java.util.ArrayList;
import java.util.List;

public class CopyToWordListDialog extends BookmarkDialog {

    String tag = "CopyToWordListDialog";

    public String sourceList = "";
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));

        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        if (titleView != null) {
            // This padding is in raw pixels, unlike the dp-based padding in BookmarkDialog.
            titleView.setPadding(15, 15, 15, 15);
            titleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.activity_item_lists, container, false);
        ListView itemsListView = (ListView) view.findViewById(R.id.listWords);
        itemsListView.setOnItemClickListener(this);
        items = new ArrayList<FileEntry>();

        // The list being copied from is left out of the targets
        if (!sourceList.equals("History"))
            items.add(new FileEntry(getString(R.string.wordlist_history), "History", 4));

        if (!sourceList.equals("Bookmarks"))
            items.add(new FileEntry(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
        if (!sourceList.equals("Remembered"))
            items.add(new FileEntry(getString(R.string.wordlist_remember), "Remembered", 8));

        List<FileEntry> fileList = buildWordLists();
        for (int i=0; i< fileList.size();i++) {
            FileEntry fileEntry = fileList.get(i);
            // For example, with sourceList set to "Bookmarks", all user lists are kept; with
            // sourceList equal to a user list's file name, only that one is skipped.
            if (!fileEntry.fileName.equals(this.sourceList))
                items.add(fileEntry);
        }
        // The new-list row is always added last, whatever the source list.
        items.add(new FileEntry(getString(R.string.wordlist_new_list), "NewList", 9));

        CopyToAdapter adapter = new CopyToAdapter(items);
        itemsListView.setAdapter(adapter);
        return view;
    }
}
