/*
 * ListView adapter for the two fixed rows of the word overlay settings, kept as Record items in
 * which word is the title, meaning the description and type the view type. getView inflates a
 * switch row for type 1 and a plain row for type 0 and caches the views in an ItemHolder tag. The
 * switch reads wordOverlayEnabledKey on each bind and reports user toggles to
 * WordListAdapterListener. setItemTitle lets the screen show a newly chosen list.
 */
package com.dalvifen.dictbox.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the word overlay settings: record 1 is the on/off switch (wordOverlayEnabledKey), record
 * 2 shows the title of the word list the overlay takes its words from.
 */
public class WordListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    public interface WordListAdapterListener {
        void onOverlayEnabledChanged(boolean isEnabled);
    }

    static class ItemHolder {
        TextView titleView;
        TextView descView;
        SwitchCompat switchButton;
    }

    Context context;
    List<Record> items;
    LayoutInflater inflater;
    WordListAdapterListener listener;

    public WordListAdapter(Context context) {
        // The cast needs an Activity, so any other Context throws ClassCastException here.
        inflater = ((Activity) context).getLayoutInflater();
        this.context = context;

        items = new ArrayList<Record>();
        // The first row is the switch (type 1) and the second the plain list row (type 0); getView
        // picks the layout from that type.
        items.add(new Record(1, 1, context.getString(R.string.text_overlay_enable),
                context.getString(R.string.text_overlay_enable_des)));
        items.add(new Record(2, 0, WordOverlaySettingActivity.getDefaultListTitle(),
                context.getString(R.string.text_overlay_choose_list)));
    }

    public void setListener(WordListAdapterListener l) {
        listener = l;
    }

    /**
     * Replaces the title of the row with the given record id.
     */
    public void setItemTitle(int recordId, String title) {
        // Every row with a matching id is updated; an unknown id changes nothing but still
        // refreshes the list.
        for (Record item : items) {
            if (item.id == recordId) {
                item.word = title;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the record ids, 1 and 2, not positions.
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every getItemViewType value to lie in 0 to getViewTypeCount() - 1, so row
        // types here must stay 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Record item = items.get(position);
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            // The layout is chosen only when inflating; ListView recycles by view type, so a
            // reused view already has the layout of this row's type.
            if (item.type == 1) {
                convertView = inflater.inflate(R.layout.listview_item_preference_checkbox, parent, false);
                holder.switchButton = (SwitchCompat) convertView.findViewById(R.id.switchButton);
            } else {
                convertView = inflater.inflate(R.layout.listview_item_preference, parent, false);
            }
            // Both layouts carry tv_Title and tv_Des, but only the checkbox layout has
            // switchButton, so switchButton stays null for the plain row.
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_Title);
            holder.descView = (TextView) convertView.findViewById(R.id.tv_Des);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        holder.titleView.setText(item.word);
        holder.descView.setText(item.meaning);
        if (holder.switchButton != null) {
            // Detach the listener first, so that binding the stored state does not report a change
            holder.switchButton.setOnCheckedChangeListener(null);
            // The switch always shows the stored preference, not the last toggle, so a toggle
            // lasts past a rebind only if the listener saves the new value.
            holder.switchButton.setChecked(DictBoxApp.getPreferences().optBoolean(AppKeys.wordOverlayEnabledKey, false));
            holder.switchButton.setOnCheckedChangeListener(this);
        }
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The adapter itself saves nothing; it only forwards the new state to the listener, if one
        // is set.
        if (listener != null)
            listener.onOverlayEnabledChanged(isChecked);
    }
}
