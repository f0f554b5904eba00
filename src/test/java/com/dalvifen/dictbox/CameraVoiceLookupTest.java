/*
 * Checks that MainActivity looks up a word returned by the camera screen or by the speech
 * recognizer. A cancelled or empty return must look nothing up and leave history unchanged.
 * Results are fed back with receiveResult against the exact intent MainActivity started, found by
 * request code in the for-result queue. The shown meaning is read from the last setMeaningContent
 * call, after page loads have been reported finished.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.webkit.WebView;

import com.dalvifen.dictbox.camera.OcrCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class CameraVoiceLookupTest {

	static final String DOG = "A four-legged animal kept as a pet or for work";

	/**
	 * Reports pending file: loads as finished first, so the meaning sent afterwards appears in the
	 * log. Returns empty text when there was no meaning call, so a contains check fails with a
	 * readable message.
	 */
	static String meaningShown(MainActivity main) {
		WebView web = main.findViewById(R.id.webViewMeanings);
		AppDriver.finishPageLoads(web);
		String page = AppDriver.lastCall(web, "setMeaningContent");
		return page == null ? "" : AppDriver.pageText(page);
	}

	/** The camera screen MainActivity asked for; fails when it asked for none. */
	static Intent cameraRequest(MainActivity main) {
		// Drains the whole queue and keeps the last request with code 9003 aimed at
		// OcrCaptureActivity; other for-result starts are skipped.
		Intent found = null;
		for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			if (i.requestCode == 9003 && i.intent.getComponent().getClassName().equals(OcrCaptureActivity.class.getName())) {
				found = i.intent;
			}
		}
		assertNotNull("the camera lookup did not start", found);
		return found;
	}

	static Intent voiceRequest(MainActivity main) {
		Intent found = null;
		for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			// Drains the queue the same way as cameraRequest, matching code 4 and the recognizer
			// action. The constant is compared first, so an intent with no action does not throw.
			if (i.requestCode == 4 && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.intent.getAction())) {
				found = i.intent;
			}
		}
		assertNotNull("voice search did not start", found);
		return found;
	}

	@Test
	public void aWordFromTheCameraOrTheRecognizerIsLookedUp() {
		AdsActionsTest.installRecognizer();
		AppDriver.settle(); // the billing client's start-up check has answered (unpaid)
		// Set before startMain, so it is already stored when MainActivity is created.
		DictBoxApp.putPreference("user_upgraded", true);
		MainActivity main = AppDriver.startMain();

		main.findViewById(R.id.fabCamera).performClick();
		Intent camera = cameraRequest(main);
		// The result carries the word under wordSelectedKey.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra(AppKeys.wordSelectedKey, "dog"));
		AppDriver.settle();
		assertTrue(meaningShown(main), meaningShown(main).contains(DOG));

		main.findViewById(R.id.fabVoiceSearch).performClick();
		AppDriver.settle();
		Intent voice = voiceRequest(main);
		// Two candidates come back with cat first; finding cat's meaning shows that the first
		// candidate is the one looked up.
		shadowOf(main).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("cat", "cap"))));
		AppDriver.settle();
		assertTrue(meaningShown(main), meaningShown(main).contains("A small animal with soft fur"));
	}

	@Test
	public void theDeviceStandInsReturnNoWordAndNothingIsLookedUp() {
		AdsActionsTest.installRecognizer();
		AppDriver.settle(); // the billing client's start-up check has answered (unpaid)
		DictBoxApp.putPreference("user_upgraded", true);
		MainActivity main = AppDriver.startMain();
		int historyBefore = WordListManager.getInstance().history.getWordCount();

		main.findViewById(R.id.fabCamera).performClick();
		Intent camera = cameraRequest(main);
		// The camera screen built from MainActivity's own request finishes at once and shows the
		// camera-unavailable toast.
		OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, camera).setup().get();
		assertTrue(ocr.isFinishing());
		assertEquals(main.getString(R.string.text_camera_unavailable), ShadowToast.getTextOfLatestToast());
		// Whatever result code and intent the camera screen set are passed back unchanged to
		// MainActivity.
		shadowOf(main).receiveResult(camera, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
		AppDriver.settle();

		main.findViewById(R.id.fabVoiceSearch).performClick();
		AppDriver.settle();
		// A cancelled voice result with no data must log no meaning call and leave the history
		// count as it was.
		shadowOf(main).receiveResult(voiceRequest(main), Activity.RESULT_CANCELED, null);
		AppDriver.settle();
		assertNull(AppDriver.lastCall((WebView) main.findViewById(R.id.webViewMeanings), "setMeaningContent"));
		assertEquals(historyBefore, WordListManager.getInstance().history.getWordCount());

		// with no network, voice search says so instead of starting the recognizer
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityManager report no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		main.findViewById(R.id.fabVoiceSearch).performClick();
		AppDriver.settle();
		assertEquals("Voice recognition requires internet connection.", ShadowToast.getTextOfLatestToast());
		// Drains every for-result start; none may carry the voice request code 4.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			assertTrue(i.requestCode != 4);
		}
	}
}
