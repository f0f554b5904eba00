/*
 * Renders rows for a list of FileEntry items held by the BookmarkAdapter parent, showing each
 * entry's title and a tick only on the entry whose fileName equals a name read from the app
 * preferences. Each row's details button carries its position as a tag, and one shared click
 * listener hands that position to an optional OnItemSelectedListener. The name is cached at
 * construction and read again only by refresh().
 */
package com.dalvifen.dictbox.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.FileEntry;

import java.util.List;

import org.json.JSONException;

public class HistoryAdapter extends BookmarkAdapter {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Null until setListener is called; clicks on a details button are dropped while it is null.
     */
    OnItemSelectedListener listener;

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the position set during the latest getView, so a recycled button
            // reports the row it is bound to now.
            int position = (Integer) v.getTag();
            if (listener != null) {
                listener.onItemSelected(position);
            }
        }
    };
    String reminderListName;

    public HistoryAdapter(List<FileEntry> items) {
        super(items);
        reminderListName = loadReminderListName();
        Log.d("TAG", "wordListNotification" + reminderListName);
    }

    /**
     * Only updates the cached name; a row shows the change the next time getView runs for it.
     */
    public void refresh() {
        reminderListName = loadReminderListName();
    }

    /**
     * When the key is absent, writes "History" into the preferences object and returns it, so
     * later reads find the key.
     */
    public String loadReminderListName() {
        if (DictBoxApp.getPreferences().has(AppKeys.wordListNotificationKey)) {
            return DictBoxApp.getPreferences().optString(AppKeys.wordListNotificationKey);
        }
        try {
            DictBoxApp.getPreferences().put(AppKeys.wordListNotificationKey, "History");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "History";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listview_item_notification, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.tv_word);

        ImageView imgView = (ImageView) rowView.findViewById(R.id.imgView);
        // Made visible first because a recycled row may still have the image hidden by an earlier
        // bind.
        imgView.setVisibility(View.VISIBLE);
        ImageView btnDetails = (ImageView) rowView.findViewById(R.id.btnDetails);
        btnDetails.setOnClickListener(clickListener);
        btnDetails.setTag(Integer.valueOf(position));

        // tick the word list shown in the notification
        if (items.get(position).fileName.equals(reminderListName)) {
            imgView.setImageResource(R.drawable.ic_action_tick);

        } else {
            imgView.setVisibility(View.GONE);
        }

        // set text
        textView.setText(items.get(position).title);
        return rowView;
    }
}
