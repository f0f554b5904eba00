/*
 * Adapts a list of QuickNavItem objects to rows that show only each item's title, using one row
 * layout and a holder kept in the row's tag so child views are looked up once per inflated row.
 */
package com.dalvifen.dictbox.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.QuickNavItem;

import java.util.List;

public class QuickNavAdapter extends BaseAdapter {
    private class TitleViewHolder {
        TextView titleView;
    }

    /**
     * May be null, in which case getCount reports 0.
     */
    List<QuickNavItem> items;

    LayoutInflater inflater;

    public QuickNavAdapter(List<QuickNavItem> items) {
        this.items = items;

        // Taken from the application context, so the adapter keeps no reference to an activity.
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());

    }

    @Override
    public int getCount() {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder holder;
        // Only inflate a new view if the one being recycled is
        // inappropriate.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_quicknav_normal, parent, false);
            holder = new TitleViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else if (convertView.getTag() instanceof TitleViewHolder) {
            holder = (TitleViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.listview_item_quicknav_normal, parent, false);
            holder = new TitleViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        }

        holder.titleView.setText(items.get(position).title);
        return convertView;
    }

}
