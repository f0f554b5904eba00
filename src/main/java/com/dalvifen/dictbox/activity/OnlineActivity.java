/*
 * Reads a JSON array of dictionaries from the preferences, each entry holding a name and a url. It
 * builds one tab per entry through OnlineDictsAdapter and a TabLayout bound to the pager. Each
 * fragment receives the word and a url in its arguments. A missing word becomes an empty string
 * and a missing array an empty one, so the pager then simply shows no tabs.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.dialogs.OnlineDictFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The online dictionaries of AppKeys.onlineDictsKey, one tab each, for the extra "word".
 * It opens at the extra "index" and stores the tab shown last under AppKeys.onlineDictIndexKey.
 */
public class OnlineActivity extends AppCompatActivity {

	public class OnlineDictsAdapter extends FragmentPagerAdapter {
		public OnlineDictsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			JSONObject dict = dicts.optJSONObject(position);
			String url = dict.optString("url");
			Bundle args = new Bundle();
			args.putString("word", word);
			// Google Translate pages get the word in place and the translate script.
			if (url.contains("translate.google")) {
				// The __WORD__ placeholder is replaced only for these urls. Other urls are passed
				// unchanged, with the word in its own argument.
				args.putString("url", url.replace("__WORD__", word));
				args.putBoolean("google_translate", true);
			} else {
				args.putString("url", url);
			}
			OnlineDictFragment fragment = new OnlineDictFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return dicts.length();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The tab title is the entry's name, or empty when the entry has none.
			return dicts.optJSONObject(position).optString("name");
		}
	}

	JSONArray dicts;
	String word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online);
		word = getIntent().getStringExtra("word");
		if (word == null) {
			word = "";
		}
		dicts = DictBoxApp.getPreferences().optJSONArray(AppKeys.onlineDictsKey);
		if (dicts == null) {
			dicts = new JSONArray();
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new OnlineDictsAdapter(getSupportFragmentManager()));
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);

		int index = getIntent().getIntExtra("index", 0);
		// Index 0 is already where the pager starts, and an out-of-range index is ignored, leaving
		// the first tab.
		if (index > 0 && index < dicts.length()) {
			viewPager.setCurrentItem(index);
		}
		// Added after the initial setCurrentItem, so opening at the given index does not save it
		// as the last tab; every later page change is saved at once.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				DictBoxApp.putPreference(AppKeys.onlineDictIndexKey, position);
				DictBoxApp.savePreferences();
			}
		});
	}
}
