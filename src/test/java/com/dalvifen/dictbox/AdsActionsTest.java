/*
 * Checks that, with no ad to show, each action tied to an ad starts on its first try over four
 * rounds: flash cards, the floating window, quick search and voice search. Back then leaves the
 * app without any exit popup appearing. The static helpers pop or drain Robolectric's queues of
 * started activities and services, so each assertion sees only what the latest action started. The
 * overlay permission and a resolvable recognizer are set before MainActivity is built.
 * CameraVoiceLookupTest reuses installRecognizer.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.service.ServiceFloating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class AdsActionsTest {

	/** A device with a speech recognizer installed. */
	static void installRecognizer() {
		// A ResolveInfo registered for ACTION_RECOGNIZE_SPEECH makes the shadow package manager
		// resolve that intent, so a query for a recognizer finds one.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.recognizer";
		info.activityInfo.name = "com.example.recognizer.Recognize";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/**
	 * Pops one intent from the started-activities queue. Returns its class name, or null when the
	 * queue is empty or the intent names no component.
	 */
	static String nextStartedClass(MainActivity main) {
		Intent started = shadowOf(main).getNextStartedActivity();
		return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
	}

	/**
	 * Drains every queued started service, so later calls see only new starts. The result is true
	 * if any of them targeted ServiceFloating with the show extra set to true. Using |= instead of
	 * returning early is what empties the whole queue.
	 */
	static boolean startedFloating() {
		boolean found = false;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(ServiceFloating.class.getName())
					&& i.getBooleanExtra(AppKeys.showServiceFloatingKey, false);
		}
		return found;
	}

	/**
	 * Looks up both exit-popup fragment tags; neither may be attached.
	 */
	static void assertNoAdShown(MainActivity main) {
		assertNull(main.getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog_Resume"));
	}

	@Test
	public void withNoAdToShowEveryActionWaitingOnAnAdGoesOnAtOnce() {
		installRecognizer();
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = AppDriver.startMain();
		// The empty loop pops every activity started during startup, and the next line does the
		// same for services, so the first round's assertions see only their own starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		startedFloating();

		// enough actions to pass the app's full-ad threshold each time
		for (int i = 0; i < 4; i++) {
			// Each assertion in the round also pops what it checks, which keeps the queues in step
			// for the next round.
			AppDriver.clickDrawerItem(main, 9);
			assertEquals(ListFlashCardActivity.class.getName(), nextStartedClass(main));

			AppDriver.clickDrawerItem(main, 4);
			assertTrue("the floating window did not open", startedFloating());

			shadowOf(main).clickMenuItem(R.id.action_quicksearch);
			AppDriver.settle();
			assertTrue("quick search did not open", startedFloating());

			main.findViewById(R.id.fabVoiceSearch).performClick();
			AppDriver.settle();
			// Voice search goes through startActivityForResult and is read from the for-result
			// queue, not the one nextStartedClass reads.
			ShadowActivity.IntentForResult voice = shadowOf(main).getNextStartedActivityForResult();
			assertNotNull("voice search did not start", voice);
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
			assertEquals(4, voice.requestCode);
			// The voice start is also queued as a plain started activity. Popping it keeps the
			// next round's nextStartedClass on the flash-card start.
			shadowOf(main).getNextStartedActivity();
		}
		assertNoAdShown(main);

		// the first Back closes the search panel, the next leaves the app
		for (int i = 0; i < 3 && !main.isFinishing(); i++) {
			// Stops as soon as the activity is finishing, and after three presses at most, so no
			// extra Back lands on a finished activity.
			main.onBackPressed();
			AppDriver.settle();
		}
		assertNoAdShown(main);
		assertTrue("Back did not leave the app", main.isFinishing());
	}
}
