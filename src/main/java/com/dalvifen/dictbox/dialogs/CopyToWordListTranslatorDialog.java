/*
 * Shorter copy-target variant of BookmarkDialog that offers only History and Bookmark rows, under
 * the names "dbsHistory" and "dbsBookmark". The row matching sourceList is dropped, and there are
 * no user lists or new-list row. Taps go through the inherited onItemClick.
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

public class CopyToWordListTranslatorDialog extends BookmarkDialog {

    String tag = "CopyToWordListTranslatorDialog";
    public String sourceList = "";
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));

        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setPadding(15, 15, 15, 15);
            titleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.activity_item_lists, container, false);
        ListView itemsListView = (ListView) view.findViewById(R.id.listWords);
        itemsListView.setOnItemClickListener(this);
        items = new ArrayList<FileEntry>();

        // With sourceList "dbsHistory" only the Bookmark row remains. Any other value, including
        // the default empty string, shows both rows.
        if (!sourceList.equals("dbsHistory"))
            items.add(new FileEntry(getString(R.string.wordlist_history), "dbsHistory", 4));
        if (!sourceList.equals("dbsBookmark"))
        items.add(new FileEntry(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));

        CopyToAdapter adapter = new CopyToAdapter(items);
        itemsListView.setAdapter(adapter);
        return view;
    }

}
