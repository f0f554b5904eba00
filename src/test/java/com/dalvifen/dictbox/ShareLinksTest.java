/*
 * Covers how the app hands content to other apps. A meaning is shared through the meaning page's
 * JavaScript. Drawer items start share, mail, store and web Intents. Translator apps open when
 * installed and otherwise offer their store page. clickDrawerItem settles pending work and clears
 * recorded starts before clicking, so getNextStartedActivity returns only what that one click
 * started, or null when it started nothing. chosen unwraps a chooser to the Intent it carries.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvifen.dictbox.dialogs.QuickDictOrderDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class ShareLinksTest {

	static Intent clickDrawerItem(MainActivity main, int id) {
		// Settling first keeps starts from earlier queued work out of the list that is cleared
		// next.
		AppDriver.settle();
		Shadows.shadowOf(main).clearNextStartedActivities();
		AppDriver.clickDrawerItem(main, id);
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	/** The intent a chooser was started for. */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Fails unless the start was a chooser, then returns the Intent in its EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void aMeaningIsSharedAsPlainTextFromItsDictionaryTitle() {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		WebView web = main.findViewById(R.id.webViewMeanings);
		AppDriver.RecordingWebView shadowWeb = Shadow.extract(web);
		// The dictionary title click is fed to the WebViewClient as the dbevent URL the page would
		// load, naming the dictionary com_en2en.
		shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "dbevent://webview_onDictTitleClicked&com_en2en");
		AppDriver.settle();

		QuickDictOrderDialog menu = (QuickDictOrderDialog) main.getSupportFragmentManager().findFragmentByTag("QuickDictOrderDialog");
		ListView options = menu.getView().findViewById(R.id.listWords);
		int share = -1;
		// The Share row is found by its label; if no row matches, share stays -1 and the click
		// below reaches no real row.
		for (int i = 0; i < options.getCount(); i++) {
			if ("Share".equals(options.getItemAtPosition(i))) {
				share = i;
			}
		}
		options.performItemClick(null, share, share);
		// Share does not build the text in Java: it asks the page to run getDictMeaningAsText with
		// the dictionary id and waits for the callback.
		assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("getDictMeaningAsText('com_en2en')"));
		// the page answers with the meaning's text, JSON-encoded as evaluateJavascript hands it back
		ValueCallback<String> page = shadowWeb.getLastEvaluatedJavascriptCallback();
		Shadows.shadowOf(main).clearNextStartedActivities();
		// evaluateJavascript hands the value back as a JSON string literal with its quotes, and
		// the shared text must come out without them.
		page.onReceiveValue("\"a round fruit: The round fruit of a tree\"");

		Intent sent = chosen(Shadows.shadowOf(main).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("a round fruit: The round fruit of a tree", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theDrawerSharesTheAppAndOpensFeedbackRatingAndPrivacy() {
		MainActivity main = AppDriver.startMain();
		String pkg = main.getPackageName();

		Intent shareApp = chosen(clickDrawerItem(main, 2));
		assertEquals(Intent.ACTION_SEND, shareApp.getAction());
		// The app's share text must end with the store details query for this package.
		assertTrue(shareApp.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));

		Intent mail = chosen(clickDrawerItem(main, 13));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail's address array is compared exactly, and its body must begin with a Version
		// line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: 1.0\n"));

		assertEquals("market://details?id=" + pkg, clickDrawerItem(main, 6).getDataString());
		Intent privacy = clickDrawerItem(main, 19);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// Only an https scheme and the word privacy in the link are required.
		assertTrue(privacy.getDataString(), privacy.getDataString().startsWith("https://") && privacy.getDataString().contains("privacy"));
	}

	@Test
	public void theTranslatorAppsOpenWhenInstalledAndOtherwiseTheirStorePagesOnYes() {
		MainActivity main = AppDriver.startMain();
		// Drawer items 12, 22 and 21 line up by index with the three package getters below.
		int[] items = {12, 22, 21};
		String[] packages = {main.getTranslatorPackage(), main.getAltTranslatorPackage(), main.getOcrPackage()};
		for (int i = 0; i < items.length; i++) {
			// With none of the apps installed, the click starts nothing at once and asks in a
			// dialog instead; its positive button must open the store page for that package.
			assertEquals(null, clickDrawerItem(main, items[i]));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button's work is queued on the main looper, so the looper is idled
			// before the started Intent is read.
			ShadowLooper.idleMainLooper();
			assertEquals("market://details?id=" + packages[i], Shadows.shadowOf(main).getNextStartedActivity().getDataString());
		}

		ShadowPackageManager pm = Shadows.shadowOf(main.getPackageManager());
		for (String pkg : packages) {
			// Each package gets an activity with a MAIN/LAUNCHER filter, so the package manager
			// reports it as launchable and the same drawer items must now open the app itself.
			ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
			pm.addActivityIfNotPresent(launcher);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(launcher, filter);
		}
		for (int i = 0; i < items.length; i++) {
			Intent opened = clickDrawerItem(main, items[i]);
			assertEquals(packages[i], opened.getComponent().getPackageName());
		}

		// The word arrives URL-encoded, and the translator Intent must carry it decoded,
		// big%20apple becoming big apple, in the sentences extra.
		main.openTranslatorApp(null, "big%20apple");
		Intent withWord = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(packages[0], withWord.getComponent().getPackageName());
		assertEquals("big apple", withWord.getStringExtra("sentences"));
	}
}
