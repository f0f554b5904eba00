/*
 * Robolectric tests of the premium upgrade: the drawer, the meaning page's unlock link and the
 * upgrade button open UpgradedToPremiumActivity. With no store, buying does nothing. A purchase
 * from the camera gate must hide the ads, drop the upgrade items and start the camera lookup, and
 * closing the gate must not. The helpers drain Robolectric's queues of started activities, so each
 * check sees only what was started since the last one. returnResult hands the premium screen's
 * result code and intent back to MainActivity, as Android would. The paid state is the
 * "user_upgraded" preference plus an EventBus event, with no store involved.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.model.SoundCompleteEvent;
import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;

import org.arasthel.googlenavdrawermenu.adapters.NavigationItem;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.RecordingWebView.class)
public class PremiumScreenTest {

	/**
	 * Walks the drawer adapter and matches NavigationItem ids, so the result is true when any row
	 * has that id, whatever its position.
	 */
	static boolean hasDrawerItem(MainActivity activity, int id) {
		ListView menu = AppDriver.drawerMenu(activity);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((NavigationItem) menu.getAdapter().getItem(i)).id == id) {
				return true;
			}
		}
		return false;
	}

	/** Starts the screen the activity asked for, expecting the given class and request code. */
	static <T extends Activity> ActivityController<T> startRequested(Activity from, Class<T> type, int requestCode) {
		ShadowActivity.IntentForResult started = null;
		// Drains the whole queue of requests for a result and keeps the last one for the wanted
		// class, so earlier starts of other screens are skipped.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) {
				started = i;
			}
		}
		assertNotNull(type.getSimpleName() + " was not started", started);
		assertEquals(requestCode, started.requestCode);
		// Plain started activities are drained too, so later checks such as startedCamera only see
		// starts made after this point.
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
		AppDriver.settle();
		return controller;
	}

	/** The request code the activity started the given screen with, -1 when it did not. */
	static int requestCodeOf(Activity activity, Class<?> type) {
		// The queue is consumed, so calling this twice without a new start gives -1 the second
		// time; when the screen was started more than once, the last request code wins.
		int code = -1;
		for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) {
				code = i.requestCode;
			}
		}
		return code;
	}

	static boolean startedCamera(Activity activity) {
		boolean found = false;
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			// The |= keeps the loop running to the end, so the queue is always fully drained even
			// after a match.
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(OcrCaptureActivity.class.getName());
		}
		return found;
	}

	/** Hands the premium screen's result back to MainActivity, as Android does when it closes. */
	static void returnResult(MainActivity main, ActivityController<UpgradedToPremiumActivity> premium) {
		ShadowActivity shadow = shadowOf(premium.get());
		assertTrue("the premium screen did not close", premium.get().isFinishing());
		// receiveResult needs an intent matching the original request; a new intent for the same
		// component is enough here because the request is found by the intent, not by its extras.
		Intent request = new Intent(main, UpgradedToPremiumActivity.class);
		shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		// The controller is taken through pause, stop and destroy so the closed screen no longer
		// holds onto the test's activity state.
		premium.pause().stop().destroy();
		AppDriver.settle();
	}

	/** What PremiumManager does when the store reports a purchase: the test's own paid state. */
	static void purchaseGoesThrough() {
		DictBoxApp.putPreference("user_upgraded", true);
		EventBus.getDefault().post(new SoundCompleteEvent("REMOVE_ADS"));
		AppDriver.settle();
	}

	/**
	 * Every plan button is pressed: the yearly one, then each button on the sheet opened by "other
	 * plan". None may upgrade the app, close the screen or remove drawer item 3.
	 */
	@Test
	public void removeAdsOpensThePremiumScreenWhereNothingIsBoughtWithoutAStore() {
		MainActivity main = AppDriver.startMain();
		AppDriver.clickDrawerItem(main, 3);
		ActivityController<UpgradedToPremiumActivity> premium = startRequested(main, UpgradedToPremiumActivity.class, 9004);

		premium.get().findViewById(R.id.btn_yearlySub).performClick();
		premium.get().findViewById(R.id.btn_other_plan).performClick();
		AppDriver.settle();
		View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.btnMonthly).getRootView();
		for (int id : new int[] { R.id.btnOneTime, R.id.btnMonthly, R.id.btnYearly }) {
			assertEquals(View.VISIBLE, sheet.findViewById(id).getVisibility());
			sheet.findViewById(id).performClick();
			AppDriver.settle();
		}

		assertFalse(DictBoxApp.isUpgraded());
		assertFalse(premium.get().isFinishing());
		assertTrue(hasDrawerItem(main, 3));
	}

	/**
	 * Drawer item 17 opens the premium screen with request code 9005. After the purchase it must
	 * finish with RESULT_OK, and MainActivity must then start OcrCaptureActivity with request code
	 * 9003.
	 */
	@Test
	public void aPurchaseFromTheCameraGateHidesTheAdsAndStartsTheCameraLookup() {
		MainActivity main = AppDriver.startMain();
		AppDriver.clickDrawerItem(main, 17);
		ActivityController<UpgradedToPremiumActivity> premium = startRequested(main, UpgradedToPremiumActivity.class, 9005);

		purchaseGoesThrough();
		assertEquals(Activity.RESULT_OK, shadowOf(premium.get()).getResultCode());
		returnResult(main, premium);

		assertEquals("the camera lookup did not start", 9003, requestCodeOf(main, OcrCaptureActivity.class));
		assertEquals(View.GONE, main.findViewById(R.id.viewAdsContainer).getVisibility());
		assertFalse("remove ads still offered", hasDrawerItem(main, 3));
		assertFalse("restore still offered", hasDrawerItem(main, 20));
	}

	/**
	 * Both ways of leaving the gate are tried in turn: the close button and the back key. Each
	 * must give RESULT_CANCELED, and after each result returns no camera start may be recorded.
	 */
	@Test
	public void closingOrLeavingTheCameraGateStartsNoCamera() {
		MainActivity main = AppDriver.startMain();
		AppDriver.clickDrawerItem(main, 17);
		ActivityController<UpgradedToPremiumActivity> premium = startRequested(main, UpgradedToPremiumActivity.class, 9005);
		premium.get().findViewById(R.id.btn_close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(premium.get()).getResultCode());
		returnResult(main, premium);
		assertFalse("the camera lookup started", startedCamera(main));

		AppDriver.clickDrawerItem(main, 17);
		premium = startRequested(main, UpgradedToPremiumActivity.class, 9005);
		premium.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(premium.get()).getResultCode());
		returnResult(main, premium);
		assertFalse("the camera lookup started", startedCamera(main));
		assertFalse(DictBoxApp.isUpgraded());
	}

	/**
	 * Drawer item 20 gets a "not found" toast here, and the item stays in the drawer because
	 * nothing was restored.
	 */
	@Test
	public void restorePurchasesAsksTheBillingClientAndFindsNothing() {
		MainActivity main = AppDriver.startMain();
		AppDriver.clickDrawerItem(main, 20);

		assertEquals("No previous purchases were found.", ShadowToast.getTextOfLatestToast());
		assertFalse(DictBoxApp.isUpgraded());
		assertTrue(hasDrawerItem(main, 20));
	}

	@Test
	public void theMeaningPagesLinkAndTheUpgradeButtonOpenThePremiumScreen() {
		MainActivity main = AppDriver.startMain();
		AppDriver.typeAndEnter(main, "apple");
		WebView web = main.findViewById(R.id.webViewMeanings);
		WebViewClient page = shadowOf(web).getWebViewClient();

		// Each startRequested call drains the queues, so the second one can only find the request
		// made by the upgrade button.
		page.shouldOverrideUrlLoading(web, "dbevent://upgradeToUnlock&apple");
		startRequested(main, UpgradedToPremiumActivity.class, 9004);

		page.shouldOverrideUrlLoading(web, "bword://book");
		AppDriver.settle();
		View upgrade = main.findViewById(R.id.btnUpgradeToPremium);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		startRequested(main, UpgradedToPremiumActivity.class, 9004);
	}

	/**
	 * With the app already paid, drawer item 17 must start the camera lookup directly, with
	 * request code 9003 and no premium screen in between.
	 */
	@Test
	public void aPaidAppOffersNoUpgradeAndOpensTheCameraLookupAtOnce() {
		AppDriver.settle(); // the billing client's start-up check has answered (unpaid)
		DictBoxApp.putPreference("user_upgraded", true);
		MainActivity main = AppDriver.startMain();
		assertFalse(hasDrawerItem(main, 3));
		assertFalse(hasDrawerItem(main, 20));

		AppDriver.typeAndEnter(main, "apple");
		WebView web = main.findViewById(R.id.webViewMeanings);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bword://book");
		AppDriver.settle();
		assertEquals(View.GONE, main.findViewById(R.id.btnUpgradeToPremium).getVisibility());

		AppDriver.clickDrawerItem(main, 17);
		assertEquals("the camera lookup did not start", 9003, requestCodeOf(main, OcrCaptureActivity.class));
	}
}
