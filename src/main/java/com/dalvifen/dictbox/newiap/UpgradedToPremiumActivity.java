/*
 * Shows the upgrade screen: a free-trial button that subscribes to the default SKU, a sheet of
 * other plans with prices, and restore and close buttons. It takes the app's shared
 * PremiumManager, loads plan listing details in the background when billing is ready, and quietly
 * re-checks purchases on each resume. While started it listens on the EventBus for the REMOVE_ADS
 * message that PremiumManager posts once premium is confirmed, and then finishes with RESULT_OK;
 * close and back finish with RESULT_CANCELED. Results of purchase flows come back through
 * onActivityResult and go to the billing processor first.
 */
package com.dalvifen.dictbox.newiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SoundCompleteEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradedToPremiumActivity extends BaseAdActivity {
    /**
     * The same manager as DictBoxApp's IAP helper, assigned in onCreate.
     */
    PremiumManager premiumManager;

    Button yearlyButton;
    Button otherPlanButton;

    BottomSheetDialog planSheet;

    /**
     * Listing details for the three other plans; null until PriceLoadTask or onOtherPlanClicked
     * fetches them, and read only when the plan sheet is built.
     */
    SkuDetails oneTimeSku;
    SkuDetails monthlySku;
    SkuDetails yearlySku;

    // This method is called once the event is triggered
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SoundCompleteEvent event) {
        if (event.message.equals("REMOVE_ADS")) {
            // Keeps an event that arrives while the screen is already closing from finishing it a
            // second time.
            if (!this.isFinishing()) {
                // RESULT_OK tells the caller the upgrade went through (OCR then starts). The
                // caller reads results only when they carry data, so an empty Intent goes with it.
                setResult(Activity.RESULT_OK, new Intent());
                this.finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a REMOVE_ADS posted while stopped is
        // missed; the restore in onResume posts it again if premium is set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (premiumManager != null) {
            // Quiet restore with no toast; if premium is found it posts REMOVE_ADS, which closes
            // this screen, since onStart has already registered it.
            premiumManager.restorePurchases(false);
        }
    }

    /**
     * Goes through the app's helper with the toast shown, so the user learns whether anything was
     * found.
     */
    void onRestoreClicked() {
        DictBoxApp.getInstance().getIapHelper().restorePurchases(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upgraded_to_premium);

        ImageView btnClose = (ImageView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        });

        Button btnRestore = (Button) findViewById(R.id.btn_restore);

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRestoreClicked();
            }
        });

        otherPlanButton = (Button) findViewById(R.id.btn_other_plan);
        otherPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOtherPlanClicked();
            }
        });

        yearlyButton = (Button) findViewById(R.id.btn_yearlySub);
        yearlyButton.setText(getString(R.string.start_free_trial));

        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribes to the default SKU through purchaseProduct, which checks readiness
                // and network itself.
                premiumManager.purchaseProduct(UpgradedToPremiumActivity.this, premiumManager.getDefaultSku());
                DictBoxApp.logEvent("button_upgrade_freetrial", 1.0);
            }
        });

        premiumManager = DictBoxApp.getInstance().getIapHelper();
        // Prices are prefetched only when billing is ready; otherwise onOtherPlanClicked fetches
        // them when the user asks for other plans.
        if (premiumManager.isBillingReady()) {
            DictBoxUtils.executeAsync(new PriceLoadTask(), new String[0]);
        } else {
            Toast.makeText(this, "IAP isn't supported", Toast.LENGTH_LONG).show();
        }
        DictBoxApp.logEvent("activity_upgrade_oncreate", 1.0);
    }

    private void onOtherPlanClicked() {
        if (DictBoxUtils.isNetworkAvailable() == false) {
            Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        // If any detail is missing, all three are fetched again on the main thread, with the
        // button disabled and a progress dialog shown until they return.
        if (oneTimeSku == null || monthlySku == null || yearlySku == null) {
            otherPlanButton.setEnabled(false);
            ProgressDialog dialog =  ProgressDialog.show(this, "Price Loading", "Please wait a moment");
            this.oneTimeSku = this.premiumManager.getBillingProcessor().getPurchaseListingDetails("onenoads");
            this.monthlySku = this.premiumManager.getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
            this.yearlySku = this.premiumManager.getBillingProcessor().getSubscriptionListingDetails("sub.yearly");
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
                otherPlanButton.setEnabled(true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The sheet is shown even if fetching left some details null; those buttons keep their
        // layout text.
        showOtherPlans();

    }

    /**
     * Fills the activity's SKU fields in the background; onPricesLoaded does nothing, so no label
     * changes until the sheet is built.
     */
    private class PriceLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return loadPrices(params);
        }

        @Override
        protected void onPostExecute(String data) {
            onPricesLoaded(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String loadPrices(String... params) {
            UpgradedToPremiumActivity.this.oneTimeSku = UpgradedToPremiumActivity.this.premiumManager.getBillingProcessor().getPurchaseListingDetails("onenoads");
            UpgradedToPremiumActivity.this.monthlySku = UpgradedToPremiumActivity.this.premiumManager.getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
            UpgradedToPremiumActivity.this.yearlySku = UpgradedToPremiumActivity.this.premiumManager.getBillingProcessor().getSubscriptionListingDetails("sub.yearly");
            return null;
        }

        protected void onPricesLoaded(String data) {

        }
    }

    /**
     * A plan label gets the SKU's priceText appended only when both are present; otherwise the
     * layout text stays. The one-time plan goes through launchPurchase and the subscriptions
     * through purchaseProduct.
     */
    private void showOtherPlans() {
        DictBoxApp.logEvent("button_upgrade_other_plans", 1.0);
        View view = getLayoutInflater().inflate(R.layout.other_subs_plan_sheet, null);
        // A new sheet replaces planSheet each time, and the button handlers dismiss whichever
        // sheet the field then holds.
        planSheet = new BottomSheetDialog(this);
        planSheet.setContentView(view);

        Button oneTimeButton = (Button) view.findViewById(R.id.btnOneTime);
        if (this.oneTimeSku != null && this.oneTimeSku.priceText != null) {
            oneTimeButton.setText("One-time Payment - " + this.oneTimeSku.priceText);
        }
        oneTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                premiumManager.launchPurchase(UpgradedToPremiumActivity.this, "onenoads");
                DictBoxApp.logEvent("button_upgrade_onetime", 1.0);
                planSheet.dismiss();
            }
        });

        Button monthlyButton = (Button) view.findViewById(R.id.btnMonthly);
        if (this.monthlySku != null && this.monthlySku.priceText != null) {
            monthlyButton.setText("Monthly - " + this.monthlySku.priceText);
        }
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                premiumManager.purchaseProduct(UpgradedToPremiumActivity.this, "sub.monthly");
                DictBoxApp.logEvent("button_upgrade_monthly", 1.0);
                planSheet.dismiss();
            }
        });

        Button yearlyPlanButton = (Button) view.findViewById(R.id.btnYearly);
        if (this.yearlySku != null && this.yearlySku.priceText != null) {
            yearlyPlanButton.setText("Yearly - " + this.yearlySku.priceText);
        }

        yearlyPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                premiumManager.purchaseProduct(UpgradedToPremiumActivity.this, "sub.yearly");
                DictBoxApp.logEvent("button_upgrade_yearly", 1.0);
                planSheet.dismiss();
            }
        });

        planSheet.show();
    }

    @Override
    public void onBackPressed() {
        // Cancels with an empty Intent, as the close button does.
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("text", "onActivityResult_Sub" + requestCode);
        // The billing processor sees the result first; only results it does not handle, and only
        // while a processor exists, reach the base class.
        if ((premiumManager.getBillingProcessor() != null) && (!premiumManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
