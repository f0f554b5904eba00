/*
 * ListView adapter over FileEntry items for choosing a word list. getView shows each entry's title
 * and, through holdsWord, a tick when the list that entry stands for contains title; the caller
 * sets title before the picker is shown. The inflater comes from the application context, and
 * CopyToAdapter reuses the items and the inflater with a simpler row.
 */
package com.dalvifen.dictbox.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.List;

/**
 * Rows of the word-list picker. title is the word being filed: the lists (types 1, 2 and 8) that
 * already hold it are ticked, since tapping one of them takes the word out again.
 */
public class BookmarkAdapter extends BaseAdapter {
    /**
     * Empty by default, so no row is ticked until a word is set.
     */
    public String title = "";
    List<FileEntry> items;
    LayoutInflater inflater;

    public BookmarkAdapter(List<FileEntry> items) {
        this.items = items;
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    @Override
    public int getCount() {
        // A null item list shows as an empty picker.
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean holdsWord(FileEntry entry) {
        if (title == null || title.length() == 0) {
            return false;
        }
        WordList list = null;
        // Type 1 maps to the bookmarks list and type 8 to the remembered list, while type 2 opens
        // the user list by its file name. Any other type has no list and is never ticked.
        if (entry.type == 1) {
            list = WordListManager.getInstance().bookmarks;
        } else if (entry.type == 8) {
            list = WordListManager.getInstance().remembered;
        } else if (entry.type == 2) {
            list = WordListManager.getInstance().getOrCreateList(entry.fileName);
        }
        return list != null && list.containsWord(title);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Recycled rows are reused as they are; every field below is set on each call, so a reused
        // row never keeps an old title or tick.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listview_item_notification, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.tv_word);
        textView.setText(items.get(position).title);

        ImageView btnDetails = (ImageView) rowView.findViewById(R.id.btnDetails);
        // The details button of this row layout is not used in the picker.
        btnDetails.setVisibility(View.GONE);

        ImageView imgView = (ImageView) rowView.findViewById(R.id.imgView);
        // holdsWord runs on every bind and calls containsWord, so the ticks follow the lists'
        // current contents.
        if (holdsWord(items.get(position))) {
            imgView.setImageResource(R.drawable.ic_action_tick);
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }
        return rowView;
    }
}
