/*
 * Hosts OfflineDictsFragment as the whole content view.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.dialogs.OfflineDictsFragment;

/**
 * The on-device translation models: hosts OfflineDictsFragment, which lists, downloads and
 * deletes them.
 */
public class OfflineTranslationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on a fresh start; after recreation the FragmentManager restores the fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new OfflineDictsFragment(), "OfflineDictsFragment").commit();
		}
	}
}
