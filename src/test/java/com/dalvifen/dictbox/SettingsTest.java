/*
 * Checks the settings screen through the same ListView rows a user touches. Rows are located by
 * their SettingKey rather than by position, so reordering the settings does not break the tests.
 * openSettings goes through MainActivity's options menu and builds PreferenceActivity from the
 * Intent actually started, so the menu wiring is covered too. The tests flip switches, click rows
 * and move the font seek bar. They then read the effect back from DictBoxApp's preferences, files
 * on disk, started Intents, posted notifications and the meaning WebView.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.SettingItem;
import com.dalvifen.dictbox.ui.SettingsAdapter;
import com.dalvifen.dictbox.ui.SettingsAdapter.SettingKey;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class SettingsTest {

	/**
	 * A linear scan compares each SettingItem's key by identity, which is enough for enum
	 * constants; a missing row fails the test with its key named instead of returning -1.
	 */
	static int position(ListView list, SettingKey key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SettingItem) list.getAdapter().getItem(i)).key == key) {
				return i;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** The row as the list shows it. */
	static View row(ListView list, SettingKey key) {
		// getView is given no convertView, so each call builds a fresh row that reflects the
		// adapter's current state but is not the one attached to the list; the tests rely on the
		// listeners bound to such a row acting as on a shown one.
		return list.getAdapter().getView(position(list, key), null, list);
	}

	static CompoundButton switchOf(ListView list, SettingKey key) {
		return (CompoundButton) row(list, key).findViewById(R.id.switchButton);
	}

	static void click(ListView list, SettingKey key) {
		int i = position(list, key);
		// With a null view, performItemClick goes straight to the list's OnItemClickListener with
		// the row's position, and an id equal to it, so no row needs to be on screen.
		list.performItemClick(null, i, i);
	}

	static ActivityController<PreferenceActivity> openSettings(MainActivity main) {
		// The menu click only records the start request; the Intent is taken back and checked, and
		// PreferenceActivity is built from it by hand.
		Shadows.shadowOf(main).clickMenuItem(R.id.action_preference);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
	}

	@Test
	public void settingsChangedOnTheScreenAreSavedKeptAfterARestartAndTheFontSizeReachesTheMeaningPage() throws Exception {
		// A controller kept here, instead of startMain, lets the test pause and resume main around
		// the settings change.
		AppDriver.resetSingletons();
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.settle();
		MainActivity main = mainController.get();

		ActivityController<PreferenceActivity> settings = openSettings(main);
		ListView list = settings.get().findViewById(R.id.listWords);
		click(list, SettingKey.VOICE_ACCENT);
		// Item 1 in the accent chooser must be the GB accent, which is what the reopened screen is
		// checked for.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		switchOf(list, SettingKey.AUTOPRONOUNCIATION).setChecked(true);
		switchOf(list, SettingKey.WORDSUGGESTION).setChecked(false);
		SeekBar fontBar = row(list, SettingKey.FONTSIZE).findViewById(R.id.seekBar);
		// The listener is called directly with fromUser true, as a drag would; progress 5 is what
		// the reopened screen must show again.
		Shadows.shadowOf(fontBar).getOnSeekBarChangeListener().onProgressChanged(fontBar, 5, true);
		// Pausing main, destroying settings and resuming main mirrors coming back from the
		// settings screen, which is when main is expected to apply the new font size.
		mainController.pause();
		settings.pause().stop().destroy();
		mainController.resume();
		AppDriver.settle();

		int defaultSize = DictBoxApp.getPreferences().getInt(AppKeys.defaultFontSizeKey);
		// The expected size is the stored default scaled by 150 percent and clamped to 16..30,
		// which the test expects progress 5 to give. For example, a default of 16 gives 16*150/100
		// = 24, while 24 would give 36, clamped to 30.
		assertEquals(Math.min(30, Math.max(16, defaultSize * 150 / 100)),
				((WebView) main.findViewById(R.id.webViewMeanings)).getSettings().getDefaultFontSize());

		// a restart reads preferences.json again
		DictBoxApp.getInstance().preferences = new JSONObject(FileUtils.readFileToString(
				new File(DictBoxApp.getInstance().getPreferencesPath()), StandardCharsets.UTF_8));
		// The settings screen is reopened after the in-memory preferences were replaced by the
		// saved file, so each check below proves one setting reached the disk.
		ListView again = openSettings(main).get().findViewById(R.id.listWords);
		assertEquals(main.getString(R.string.text_accent_gb),
				((TextView) row(again, SettingKey.VOICE_ACCENT).findViewById(R.id.tv_Des)).getText().toString());
		assertTrue(switchOf(again, SettingKey.AUTOPRONOUNCIATION).isChecked());
		assertFalse(switchOf(again, SettingKey.WORDSUGGESTION).isChecked());
		assertEquals(5, ((SeekBar) row(again, SettingKey.FONTSIZE).findViewById(R.id.seekBar)).getProgress());
	}

	@Test
	public void theCacheRowsShowTheirSizesAndEmptyTheirFolders() throws Exception {
		MainActivity main = AppDriver.startMain();
		// The sound file goes under sounds/en-US in the internal files dir and the picture at
		// ImageCache's path for apple, which are the folders the two cache rows measure and empty.
		File sound = new File(DictBoxApp.getInternalFilesDir() + "/sounds/en-US/apple");
		FileUtils.writeByteArrayToFile(sound, new byte[3000]);
		File picture = new File(ImageCache.getImagePath("apple"));
		FileUtils.writeByteArrayToFile(picture, new byte[1234]);

		ListView list = openSettings(main).get().findViewById(R.id.listWords);
		String audioTitle = ((TextView) row(list, SettingKey.CLEAR_AUDIO_CACHE).findViewById(R.id.tv_Title)).getText().toString();
		// 3000 bytes show as about 3.0 or 2.9, depending on whether the row divides by 1000 or by
		// 1024 (3000/1024 ≈ 2.93); either is accepted.
		assertTrue(audioTitle, audioTitle.contains("3.0") || audioTitle.contains("2.9"));
		String imageTitle = ((TextView) row(list, SettingKey.CLEAR_IMAGE_CACHE).findViewById(R.id.tv_Title)).getText().toString();
		// The image row must show its size in plain bytes, 1234.
		assertTrue(imageTitle, imageTitle.contains("1234"));

		click(list, SettingKey.CLEAR_AUDIO_CACHE);
		assertFalse(sound.exists());
		click(list, SettingKey.CLEAR_IMAGE_CACHE);
		assertFalse(picture.exists());
		// Only the latest toast is checked, so the text comes from the image clear; the audio
		// clear is proved by its deleted file.
		assertEquals(main.getString(R.string.text_cache_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTextRowsOpenTheirScreensAndChoices() {
		MainActivity main = AppDriver.startMain();
		PreferenceActivity settings = openSettings(main).get();
		ListView list = settings.findViewById(R.id.listWords);

		// offlineSoundFirstKey counts as true when unset, so the click must flip whatever value is
		// in effect now.
		boolean offlineFirst = DictBoxApp.getPreferences().optBoolean(AppKeys.offlineSoundFirstKey, true);
		click(list, SettingKey.ONLINE_OFFLINE_SOUND);
		assertEquals(!offlineFirst, DictBoxApp.getPreferences().optBoolean(AppKeys.offlineSoundFirstKey, true));
		// The row's description must be rebuilt from DictBoxUtils.getModeName right after the
		// click.
		assertEquals(DictBoxUtils.getModeName(),
				((TextView) row(list, SettingKey.ONLINE_OFFLINE_SOUND).findViewById(R.id.tv_Des)).getText().toString());

		click(list, SettingKey.MANAGEWEBDICTS);
		assertEquals(ReOrderActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(list, SettingKey.WORD_OVERLAY);
		assertEquals(WordOverlaySettingActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The overlay flag is written straight into preferences, and a row rebuilt by row() must
		// read On from it.
		DictBoxApp.putPreference(AppKeys.wordOverlayEnabledKey, true);
		assertEquals("On", ((TextView) row(list, SettingKey.WORD_OVERLAY).findViewById(R.id.tv_Status)).getText().toString());
		click(list, SettingKey.INSTALL_TTS);
		// The store link is compared as an exact string.
		assertEquals("market://details?id=com.google.android.tts", Shadows.shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void theQuickSearchSwitchPostsAndRemovesTheNotification() {
		MainActivity main = AppDriver.startMain();
		ListView list = openSettings(main).get().findViewById(R.id.listWords);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

		// The switch is turned off first, so the count starts from zero whatever its default;
		// turning it on must then post exactly one notification.
		switchOf(list, SettingKey.QUICK_TRANSLATE_NOTIFICATION).setChecked(false);
		assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
		switchOf(list, SettingKey.QUICK_TRANSLATE_NOTIFICATION).setChecked(true);
		assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void turningOnExternalDictionariesAsksForStorageAndLoadsTheDictionariesFoundThere() throws Exception {
		MainActivity main = AppDriver.startMain();
		File pack = new File(main.getCacheDir(), "pack.zip");
		FileUtils.writeByteArrayToFile(pack, DictsManagerTest.buildPack("ext_de2en", "hallo", "hello (German)"));
		// The pack is unzipped into the external root dir before settings opens, so the
		// dictionaries are already on disk when the switch asks for storage access.
		new ZipExtractor().unzipFile(pack, new File(DictBoxApp.getExternalRootDir()), null);
		PreferenceActivity settings = openSettings(main).get();
		ListView list = settings.findViewById(R.id.listWords);

		switchOf(list, SettingKey.EXTERNAL_DICTS).setChecked(true);
		// Turning the switch on must first request WRITE_EXTERNAL_STORAGE.
		assertNotNull(Shadows.shadowOf(settings).getLastRequestedPermission());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Shadows.shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission is granted in the shadow application, so later checks of it pass. The
		// result is then delivered by hand with request code 105 and grant result 0, which is
		// PERMISSION_GRANTED.
		settings.onRequestPermissionsResult(105, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

		assertTrue(DictionaryManager.getInstance().hasDict("ext_de2en"));
		// The switch must stay checked once the grant has come back and the dictionaries are
		// loaded.
		assertTrue(switchOf(list, SettingKey.EXTERNAL_DICTS).isChecked());
		assertTrue(DictsManagerTest.meaningOf(main, "hallo").contains("hello (German)"));
	}
}
