/*
 * Settings screen for the word overlay. On creation it starts OverlayService if the stored
 * preference says the overlay is on, then fills a list through WordListAdapter and registers
 * itself for both row clicks and the adapter's callbacks. Switching the overlay saves the flag to
 * the shared preferences and starts or stops the service. Tapping the row with id 2 opens
 * ListFlashCardActivity with request code 1, and the chosen file name and title come back through
 * onActivityResult, where they are saved as the overlay's default list and shown on that row. The
 * static getters read those saved values back with built-in fallbacks.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.Record;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.ui.WordListAdapter;

import org.json.JSONException;

public class WordOverlaySettingActivity extends BaseAdActivity implements AdapterView.OnItemClickListener, WordListAdapter.WordListAdapterListener {
    ListView wordListView;
    WordListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The has() check and the false default together mean a missing key leaves the service
        // alone; only a stored true starts it.
        if (DictBoxApp.getPreferences().has(AppKeys.wordOverlayEnabledKey)) {
            if (DictBoxApp.getPreferences().optBoolean(AppKeys.wordOverlayEnabledKey, false)) {
                startOverlay();
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wordListView = (ListView) findViewById(R.id.listWords);
        setupSettingsList();
    }

    // Sets up the adapter of the settings list
    public void setupSettingsList() {
        // Registering this activity as the adapter's listener is what routes the adapter's overlay
        // toggle into onOverlayEnabledChanged.
        adapter = new WordListAdapter(this);
        adapter.setListener(this);
        wordListView.setAdapter(adapter);
        wordListView.setOnItemClickListener(this);
    }

    @Override
    public void onOverlayEnabledChanged(boolean isEnabled) {
        // A JSONException from put or save only prints a trace; the service is still started or
        // stopped below.
        try {
            DictBoxApp.getPreferences().put(AppKeys.wordOverlayEnabledKey, isEnabled);
            DictBoxApp.getInstance().savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isEnabled)
        {
            startOverlay();
        }
        if (!isEnabled) {
            stopOverlay();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter's items being Record objects; the check below uses the
        // record's id, not the row position.
        Record item = (Record) adapter.getItem(position);
        // Row 2 picks the word list shown in the overlay
        if (item.id == 2) {
            Intent intent = new Intent(this, ListFlashCardActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("select_a_word_list", true);
            intent.putExtras(bundle);
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(intent, 1);
        }
    }

    public static String getDefaultListFile()
    {
        // Until a list has been picked, the overlay uses this built-in list path.
        String file = DictBoxApp.getPreferences().optString(AppKeys.defaultWordlistOverlayFilenameKey, "pre_lists/list_1228_ielts");
        return file;
    }

    public static String getDefaultListTitle() {
        String defaultTitle = DictBoxApp.getInstance().getString(R.string.wordlist_pre_ielts);
        // The title falls back to a string resource. onActivityResult stores title and file
        // together, so after a pick they belong to the same list.
        String title = DictBoxApp.getPreferences().optString(AppKeys.defaultWordlistOverlayTitleKey, defaultTitle);
        return title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only results for request 1 that carry "word_fileNameSave" are used. A missing
            // "word_title" is saved as an empty title.
            if (requestCode == 1 && data.getExtras() != null && data.getExtras().containsKey("word_fileNameSave")) {
                String fileNameSave = data.getExtras().getString("word_fileNameSave");
                String title = data.getExtras().getString("word_title", "");
                try {
                    DictBoxApp.getPreferences().put(AppKeys.defaultWordlistOverlayTitleKey, title);
                    DictBoxApp.getPreferences().put(AppKeys.defaultWordlistOverlayFilenameKey, fileNameSave);
                    DictBoxApp.getInstance().savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter can be null only before setupSettingsList has run. Row 2 is
                // refreshed so it shows the new title without rebuilding the list.
                if (adapter != null)
                    adapter.setItemTitle(2, title);
            }
        }
    }
    void stopOverlay()
    {
        // The same explicit intent is used for both start and stop, so both calls target the one
        // OverlayService.
        Intent intent = new Intent(getApplicationContext(), OverlayService.class);
        stopService(intent);
    }
    void startOverlay()
    {

        Intent intent = new Intent(getApplicationContext(), OverlayService.class);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow, enabled in onCreate, behaves like the back key.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
