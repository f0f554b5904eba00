/*
 * Reuses BookmarkAdapter's item list, count and inflater but binds its own row layout with only
 * the title, so no tick is shown and title is not read.
 */
package com.dalvifen.dictbox.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.List;

/**
 * Title-only rows of the copy-to pickers.
 */
public class CopyToAdapter extends BookmarkAdapter {

    public CopyToAdapter(List<FileEntry> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // ListView only hands back rows made by this adapter, and they all use the copy layout.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listview_item_copy_wordlist, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.tv_word);
        textView.setText(items.get(position).title);
        return rowView;
    }
}
