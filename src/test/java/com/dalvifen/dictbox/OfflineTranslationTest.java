/*
 * Drives the offline translation screen, opened both from the main drawer and directly, with the
 * downloaded Firebase translate models set by a test hook and cleared after each test. The first
 * test checks each row's download button label as a download fails, an installed model is
 * selected, and its removal is confirmed. The second holds the screen's background tasks until a
 * model refresh has run, then lets them finish.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.OfflineTranslationActivity;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateModelManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class OfflineTranslationTest {

	// the app's own language is Vietnamese: the list holds English, then Vietnamese
	static final int ENGLISH = 0;
	static final int VIETNAMESE = 1;
	/**
	 * Model ids for the same two languages; DictDownloadManager is asked by these ids, while rows
	 * are found by list position.
	 */
	static final int ENGLISH_MODEL = FirebaseTranslateLanguage.languageForLanguageCode("en");
	static final int VIETNAMESE_MODEL = FirebaseTranslateLanguage.languageForLanguageCode("vi");

	@After
	public void emptyTheDevice() {
		// Called with no models, so the next test starts with nothing downloaded.
		FirebaseTranslateModelManager.setDownloadedModelsForTest();
	}

	/** The row of a language as the list shows it now (the list is laid out again first). */
	static View row(ListView list, int position) {
		// An exact measure and layout make the ListView create its rows; getChildAt counts from
		// the first visible row, hence the offset.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String state(ListView list, int position) {
		// The download button's label is the row's state as the user sees it.
		return ((Button) row(list, position).findViewById(R.id.buttonDownload)).getText().toString();
	}

	@Test
	public void theModelsAreListedADownloadFailsCleanlyAndAnInstalledModelIsRemoved() {
		FirebaseTranslateModelManager.setDownloadedModelsForTest(VIETNAMESE_MODEL);
		MainActivity main = AppDriver.startMain();
		// Clicks drawer item 23, then drains every started activity and keeps the last one that
		// opens the offline screen.
		AppDriver.clickDrawerItem(main, 23);
		Intent started = null;
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(OfflineTranslationActivity.class.getName())) {
				started = i;
			}
		}
		assertNotNull("the offline translation screen did not open", started);
		OfflineTranslationActivity screen = Robolectric.buildActivity(OfflineTranslationActivity.class, started).setup().get();
		AppDriver.settle();
		ListView list = screen.findViewById(R.id.listViewDicts);
		assertEquals(2, list.getAdapter().getCount());

		assertEquals("Download", state(list, ENGLISH));
		// A download of the English model ends without installing it: the row returns to Download
		// and no download is left running.
		row(list, ENGLISH).findViewById(R.id.imgDownload).performClick();
		AppDriver.settle();
		assertEquals("Download", state(list, ENGLISH));
		assertFalse(DictDownloadManager.getInstance().isDownloading(ENGLISH_MODEL));
		assertFalse(DictDownloadManager.getInstance().isInstalled(ENGLISH_MODEL));

		assertEquals("Installed", state(list, VIETNAMESE));
		// The first click on an installed row only changes its label to Uninstall; the second asks
		// for confirmation, and accepting removes the model.
		row(list, VIETNAMESE).findViewById(R.id.imgDownload).performClick();
		assertEquals("Uninstall", state(list, VIETNAMESE));
		row(list, VIETNAMESE).findViewById(R.id.imgDownload).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertFalse(DictDownloadManager.getInstance().isInstalled(VIETNAMESE_MODEL));
		assertEquals("Download", state(list, VIETNAMESE));
	}

	@Test
	public void aModelStateChangeBeforeTheListLoadsIsTakenInStride() {
		AppDriver.resetSingletons();
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are collected in held instead of being run, so the list stays loading
		// while the refresh below runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		OfflineTranslationActivity screen = Robolectric.buildActivity(OfflineTranslationActivity.class).setup().get();
		AppDriver.settle();

		// what MainActivity asks at each start, answered while the list is still loading
		DictDownloadManager.getInstance().refreshDownloadedModels();
		AppDriver.settle();
		// Running the held tasks after the refresh must still fill both rows.
		for (Runnable task : held) {
			task.run();
		}
		AppDriver.settle();
		ListView list = screen.findViewById(R.id.listViewDicts);
		assertEquals(2, list.getAdapter().getCount());
	}
}
