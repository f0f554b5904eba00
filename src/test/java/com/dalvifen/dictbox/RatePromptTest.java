/*
 * Checks the rate prompt against counted starts and the first-launch date in the "apprater"
 * preferences: no prompt through start 7, a prompt at start 8, and none after the user has rated.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class RatePromptTest {

	/**
	 * The latest alert dialog counts only while it is showing, so a dialog from an earlier start
	 * that has been dismissed is not taken for a new prompt.
	 */
	static AlertDialog ratePrompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void theRatePromptComesAfterSevenCountedStartsAndOpensTheStorePage() {
		MainActivity main = AppDriver.startMain();
		for (int n = 2; n <= 7; n++) {
			main = PromoConfigTest.launch(n);
			if (n == 2) {
				// the app was first used four days ago
				RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
						.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).apply();
			}
			assertNull("prompted at start " + n, ratePrompt());
		}

		// Start 8 follows the seven counted starts 1 to 7, and the first launch is more than four
		// days back, so the prompt is expected here.
		main = PromoConfigTest.launch(8);
		AlertDialog prompt = ratePrompt();
		assertNotNull("no rate prompt after seven counted starts", prompt);
		assertNotNull(prompt.getButton(DialogInterface.BUTTON_NEGATIVE));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		Intent store = shadowOf(main).getNextStartedActivity();
		// Other activities may be queued before the store link, so only the first ACTION_VIEW
		// intent is checked.
		while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
			store = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

		// Start 30 is far past any count, so no prompt here shows that rating stops further
		// prompts.
		PromoConfigTest.launch(30);
		assertNull("prompted again after rating", ratePrompt());
	}
}
