/*
 * Builds a list from the config array "db-more-apps", skipping entries that are not objects and
 * apps whose "bundleid" is already installed. The entry objects are kept in step with the titles
 * so that a row position selects its object. A tap opens the entry's link through an ACTION_VIEW
 * intent.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * More apps: the config's "db-more-apps" entries that are not installed. A tap opens the entry's
 * "targeturl", or its store page.
 */
public class RelatedAppActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	List<JSONObject> apps = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_list);
		List<String> titles = new ArrayList<String>();
		JSONArray array = DictBoxApp.getConfig().optJSONArray("db-more-apps");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject app = array.optJSONObject(i);
			// apps and titles grow together, so both lists keep the same length and order.
			if (app != null && !DictBoxApp.isPackageInstalled(app.optString("bundleid"), this)) {
				apps.add(app);
				titles.add(app.optString("title"));
			}
		}
		ListView listView = (ListView) findViewById(R.id.listWords);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject app = apps.get(position);
		String url = app.optString("targeturl");
		// optString gives "" for a missing key, so an entry without "targeturl" falls back to a
		// store link built from "bundleid".
		if (url.length() == 0) {
			url = "market://details?id=" + app.optString("bundleid");
		}
		// If no app handles the link, the exception is only logged and the screen stays open.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
