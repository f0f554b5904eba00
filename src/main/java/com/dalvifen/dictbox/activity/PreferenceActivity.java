/*
 * Lists the settings rows through SettingsAdapter and acts on taps by SettingItem.key. Some rows
 * flip or set a preference directly and refresh their own description. Others open a dialog or
 * another screen, clear a cache, or ask for storage permission. Changes made here are held only in
 * memory until onPause calls DictBoxApp.savePreferences. After each change the adapter is notified
 * so the rows redraw their descriptions.
 */
package com.dalvifen.dictbox.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageCache;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.dialogs.VoiceLangDialog;
import com.dalvifen.dictbox.model.SettingItem;
import com.dalvifen.dictbox.ui.SettingsAdapter;

/**
 * The app settings. SettingsAdapter changes the preferences in memory; they are written in
 * onPause. The text rows are handled here.
 */
public class PreferenceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		SettingsAdapter.OnExternalDictsListener, VoiceLangDialog.VoiceLangListener {

	ListView listView;
	SettingsAdapter adapter;
	/**
	 * The row that opened the voice language dialog, kept so that onLanguageChanged, which arrives
	 * later from the dialog, can update its description.
	 */
	SettingItem langItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_list);
		listView = (ListView) findViewById(R.id.listWords);
		adapter = new SettingsAdapter(this);
		adapter.setListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the word overlay row shows On/Off as WordOverlaySettingActivity left it
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DictBoxApp.savePreferences();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is final so that the accent dialog's listener, which runs after this method has
		// returned, can set its description.
		final SettingItem item = (SettingItem) adapter.getItem(position);
		switch (item.key) {
		case VOICE_ACCENT:
			String[] accents = {getString(R.string.text_accent_us), getString(R.string.text_accent_gb)};
			new AlertDialog.Builder(this).setTitle(item.title).setItems(accents, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choice 0 is the first entry of accents (US) and anything else is GB, so this
					// must match the order of the array above.
					DictBoxApp.putPreference(AppKeys.accentKey, which == 0 ? AppKeys.localeUsTag : AppKeys.localeGbTag);
					item.description = DictBoxUtils.getDialectName();
					adapter.notifyDataSetChanged();
				}
			}).show();
			break;
		case ONLINE_OFFLINE_SOUND:
			// A missing key counts as true, so on a fresh install the first tap turns
			// offline-first off.
			boolean offlineFirst = DictBoxApp.getPreferences().optBoolean(AppKeys.offlineSoundFirstKey, true);
			DictBoxApp.putPreference(AppKeys.offlineSoundFirstKey, !offlineFirst);
			item.description = DictBoxUtils.getModeName();
			adapter.notifyDataSetChanged();
			break;
		case VOICE_LANG_DETECTION:
			langItem = item;
			VoiceLangDialog langDialog = new VoiceLangDialog();
			langDialog.setListener(this);
			langDialog.show(getSupportFragmentManager(), "VoiceLangDialog");
			break;
		case MANAGEWEBDICTS:
			startActivity(new Intent(this, ReOrderActivity.class));
			break;
		case WORD_OVERLAY:
			startActivity(new Intent(this, WordOverlaySettingActivity.class));
			break;
		case CLEAR_AUDIO_CACHE:
			SpeechPlayer.getInstance().clearCache();
			Toast.makeText(this, R.string.text_cache_cleared, Toast.LENGTH_SHORT).show();
			break;
		case CLEAR_IMAGE_CACHE:
			ImageCache.clearCache(this);
			Toast.makeText(this, R.string.text_cache_cleared, Toast.LENGTH_SHORT).show();
			break;
		case INSTALL_TTS:
			// Opens the store page of the speech engine. If no app handles that link,
			// startActivity throws and the platform's TTS data installer is opened instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
			} catch (Exception e) {
				startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLanguageChanged(String newLangCode) {
		DictBoxApp.putPreference(AppKeys.voiceLangDetectionKey, newLangCode);
		// If no row was tapped in this instance, the preference is still stored but no row is
		// updated.
		if (langItem != null) {
			langItem.description = DictBoxUtils.getDefaultLanguage();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onExternalDictsRequested() {
		// Runtime permission requests exist from API 23 on; on older systems nothing is asked
		// here.
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dictionaries are reloaded only for this screen's request code 105 and only if the
		// permission is now held; the list is refreshed either way so rows that depend on the
		// permission redraw.
		if (requestCode == 105 && DictBoxApp.getInstance().hasStoragePermission()) {
			DictionaryManager.getInstance().loadDictionaries();
		}
		adapter.notifyDataSetChanged();
	}
}
