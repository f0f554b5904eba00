/*
 * Dialog fragment for picking a word list. Its rows are the built-in Bookmarks and Remembered
 * entries plus the user lists read from the "wordlist-info" JSON array in preferences. With a
 * source word set, only those appear, Remembered first. Otherwise Bookmarks comes first, and Notes
 * and manage-list entries follow the user lists. A tap logs the choice, passes the row's FileEntry
 * to the BookmarkListener and dismisses, and each dismissal reports the fragment's tag. Subclasses
 * reuse the items field, buildWordLists and this click handler with their own rows.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.FileEntry;
import com.dalvifen.dictbox.ui.BookmarkAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkDialog extends DialogFragment implements AdapterView.OnItemClickListener{

    /**
     * The list is rebuilt in onCreateView and indexed by onItemClick, so its order must match the
     * adapter's rows.
     */
    protected List<FileEntry> items;
    protected String title = "";
    protected boolean hasSourceWord = false;
    protected String sourceWord = "";
    /**
     * Selects which listener callback onItemClick uses.
     */
    public boolean copyMode = false;

    protected BookmarkListener listener;

    String tag = "BookmarkDialog";


    public void setDialogTitle(String title) {
        this.title = title;
    }
    public interface BookmarkListener {
        void onBookmarkSelected(FileEntry entry);
        void onBookmarkSelectedWithTitle(FileEntry entry, String title);
        void onBookmarkCopied(FileEntry entry);
        void onDismissed(String tagName);
    }

    public void setListener(BookmarkListener l) {
        this.listener = l;
    }

    public void setHasSourceWord(boolean hasSourceWord)
    {
        this.hasSourceWord = hasSourceWord;
    }

    public void setSourceWord(String word)
    {
        // Setting a word also turns hasSourceWord on, which switches onCreateView to the shorter
        // list.
        this.hasSourceWord = true;
        this.sourceWord = word;
    }

    public JSONArray loadWordListInfo() {
        JSONArray arr;
        try {
            // Any failure, such as a missing key or a value that is not an array, gives an empty
            // array, so no user lists are shown.
            arr = DictBoxApp.getPreferences().getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
            arr = new JSONArray();
        }
        return arr;
    }

    public List<FileEntry> buildWordLists() {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        JSONArray arr = loadWordListInfo();
        for (int i =0;i<arr.length();i++) {
            JSONObject obj = (JSONObject) arr.opt(i);
            FileEntry entry = new FileEntry(obj);
            // User lists are all given type 2. The built-in rows get their types (1, 8, 6, 3, 4,
            // 9) from the constructor calls instead.
            entry.type = 2;
            entries.add(entry);
        }
        return entries;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            // getTag() is the tag the fragment was shown with, not the tag field, so the host can
            // tell which dialog closed.
            listener.onDismissed(getTag());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(title);

        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        // The 16 dp padding is converted to pixels first; the title view may be absent, hence the
        // null check.
        int topLeftbottomRightPadding = (int) DictBoxUtils.dpToPx(16);
        if (titleView != null) {
            titleView.setPadding(topLeftbottomRightPadding, topLeftbottomRightPadding, topLeftbottomRightPadding, topLeftbottomRightPadding);
            titleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }

        View view = inflater.inflate(R.layout.activity_item_lists, container, false);
        ListView itemsListView = (ListView) view.findViewById(R.id.listWords);
        itemsListView.setOnItemClickListener(this);
        items = new ArrayList<FileEntry>();

        // The two branches differ in the order of the first two rows and in whether Notes and
        // manage-list rows follow.
        if (hasSourceWord) {
            items.add(new FileEntry(getString(R.string.wordlist_remember), "Remembered", 8));
            items.add(new FileEntry(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            items.addAll(buildWordLists());
        } else {
            items.add(new FileEntry(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            items.add(new FileEntry(getString(R.string.wordlist_remember), "Remembered", 8));
            items.addAll(buildWordLists());

            items.add(new FileEntry(getString(R.string.wordlist_notes), "", 6));
            items.add(new FileEntry(getString(R.string.action_manage_list), "", 3));
        }
        BookmarkAdapter adapter = new BookmarkAdapter(items);
        adapter.title = title;
        itemsListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        float dpWidth = DictBoxUtils.dpToPx(400);
        int dpWidthDevice = (int) dpWidth;
        if (DictBoxUtils.screenType == 0)
            dpWidthDevice = (int) DictBoxUtils.dpToPx(300);
        int dpHeightDevice = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(dpWidthDevice, dpHeightDevice);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The choice is logged before any callback, even when no listener is set.
        DictBoxApp.logSelectContent("bookmarklist", items.get(position).title, "");
        if (listener != null) {
            // In copy mode, onBookmarkSelectedWithTitle is called only when a non-empty title was
            // set; otherwise nothing is reported but the dialog still closes. Outside copy mode
            // the row goes to onBookmarkCopied.
            if (copyMode == true) {
                if (title != null && title.length() > 0) {
                    listener.onBookmarkSelectedWithTitle(items.get(position), title);
                }
            } else
                listener.onBookmarkCopied(items.get(position));
        }
        // Dismissing also runs onDismiss, which sends onDismissed to the listener.
        dismiss();
    }
}
