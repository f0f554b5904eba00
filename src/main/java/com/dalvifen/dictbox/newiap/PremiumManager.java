/*
 * Tracks whether the user holds a premium purchase through the anjlab BillingProcessor for Google
 * Play billing. The constructor creates the processor, and once it reports itself initialized,
 * checkPurchases decides premium from the one-time "onenoads" product or an auto-renewing known
 * subscription. After that it stores the flag, saves preferences and, when premium, posts a
 * REMOVE_ADS event. Purchase callbacks, history restore and restorePurchases take the same store,
 * save and post steps. premium, billingReady and the processor are static, so every instance
 * shares them. purchaseProduct and launchPurchase start subscription and one-time flows after
 * readiness and network checks.
 */
package com.dalvifen.dictbox.newiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.SoundCompleteEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class PremiumManager {
    Context context;
    /**
     * Shared by all instances; checkPurchases is the only place that sets it back to false.
     */
    private static boolean premium;
    /**
     * Set true once the processor reports it is initialized and never reset here; the purchase
     * methods and the upgrade screen check it.
     */
    private static boolean billingReady;

    private static BillingProcessor billingProcessor;
    /**
     * Subscription SKUs that count toward premium, checked by hasSubscription and, through
     * isSubscriptionSku, by the restore paths.
     */
    private static String subscriptionSkus[] = {
            "sub.yearly",
            "sub.monthly",
            "sub.yearly.trial",
            "sub.monthly.trial"
    };

    /**
     * The SKU the upgrade screen's main button subscribes to.
     */
    private static String defaultSku = "sub.monthly.trial";


    public String getDefaultSku() {
        return defaultSku;
    }

    public PremiumManager(Context context) {
        this.context = context;
        initBilling(context);
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isBillingReady() {
        return billingReady;
    }

    /**
     * Stores the flag under "user_upgraded"; each caller follows it with notifyPremiumChanged so
     * the preferences are saved.
     */
    void saveUpgradeFlag(boolean upgradeFlag) {
        DictBoxApp.putPreference("user_upgraded", upgradeFlag);
    }

    /**
     * Only saves preferences; it neither changes premium nor posts events.
     */
    void notifyPremiumChanged() {
        DictBoxApp.savePreferences();
    }

    /**
     * Posts nothing when premium is false; the upgrade screen closes itself on this REMOVE_ADS
     * message.
     */
    void postRemoveAdsEvent() {
        if (premium) {
            EventBus.getDefault().post(new SoundCompleteEvent("REMOVE_ADS"));
        }
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public void initBilling(Context context) {
        // init in-app purchasing stuff
        String licenseKey = context.getResources().getString(R.string.iap_key);
        // Assigns the static field, so a new PremiumManager replaces the processor that every
        // instance uses.
        this.billingProcessor = new BillingProcessor(context, licenseKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                Log.d("text", "onProductPurchased" + productId);
                // Purchases of other product ids are ignored, toast included; for known ones
                // premium is set whatever the owned-purchase reload returns.
                if (isUpgradeSku(productId)) {
                    billingProcessor.loadOwnedPurchasesFromGoogle();
                    premium = true;
                    saveUpgradeFlag(premium);
                    notifyPremiumChanged();
                    postRemoveAdsEvent();
                    Toast.makeText(PremiumManager.this.context, "You have successfully upgraded to Premium!", Toast.LENGTH_LONG).show();
                }
            }

            // Purchase history has been restored
            @Override
            public void onPurchaseHistoryRestored() {
                Log.d("text", "onPurchaseHistoryRestored");
                // A subscription counts only when it is in the known list and auto-renewing per
                // needsPurchase; one-time products are checked only if no subscription qualified.
                List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
                for (String sku : subscriptions) {
                    if (isSubscriptionSku(sku)) {
                        if (needsPurchase(sku) == false) {
                            premium = true;
                            break;
                        }
                    }
                }
                if (premium == false) {
                    List<String> oneTimePurchases = billingProcessor.listOwnedProducts();
                    for (String sku : oneTimePurchases) {
                        if (isOneTimeSku(sku)) {
                            if (billingProcessor.isPurchased(sku)) {
                                premium = true;
                                break;
                            }
                        }
                    }
                }
                // Nothing is stored when no purchase qualifies, so an earlier stored true stays.
                if (premium) {
                    saveUpgradeFlag(premium);
                    notifyPremiumChanged();
                    postRemoveAdsEvent();
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {

            }

            // Billing service is ready
            @Override
            public void onBillingInitialized() {
                // Marks billing ready, then recomputes premium from owned purchases.
                billingReady = true;
                checkPurchases();
            }
        });
    }

    /**
     * The cached checks run first, and the reload from Google runs only when one of them passes.
     * If that reload returns false, premium becomes false and is stored even though the cache
     * showed a purchase; with no purchase at all, premium is cleared and "user_upgraded" is saved
     * as false.
     */
    private void checkPurchases() {
        if ((hasOneTimePurchase() || hasSubscription())
                && billingProcessor.loadOwnedPurchasesFromGoogle()) {
            premium = true;
        } else {
            premium = false;
        }
        saveUpgradeFlag(premium);
        notifyPremiumChanged();
        postRemoveAdsEvent();
    }

    // Check if the user is subbed with one of our subs.
    private boolean hasSubscription() {
        for (String sku : subscriptionSkus) {
            if (billingProcessor.isSubscribed(sku)) {
                // A subscription whose auto-renewal is off needs purchase here, so it does not
                // count even while isSubscribed is true.
                if (this.needsPurchase(sku) == false) {
                    return true;
                }
            }
        }

        return false;
    }

    // Check if the user has made a one-time purchase.
    private boolean hasOneTimePurchase() {
        // Only the one-time "onenoads" SKU is checked.
        if (billingProcessor != null
                && billingProcessor.isPurchased("onenoads")) {
            return true;
        }

        return false;
    }

    /**
     * Used for subscription SKUs. The unavailable-service toast does not stop the method. The
     * purchase starts only when billing is ready, the network is up and isSubscriptionUpdateSupported() returns true.
     * Exceptions are printed and dropped.
     */
    public void purchaseProduct(Activity activity, String sku) {
        try {
            billingProcessor.isSubscriptionUpdateSupported();
            if (!BillingProcessor.isIabServiceAvailable(context)) {
                //Not supported
                Toast.makeText(
                                context,
                                "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                                Toast.LENGTH_SHORT)
                        .show();
            }
            if (!billingReady) {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            } else if (!DictBoxUtils.isNetworkAvailable()) {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // When subscription updates are unsupported the method ends with no toast and no
                // purchase.
                if (billingProcessor.isSubscriptionUpdateSupported())
                    billingProcessor.subscribe(activity, sku);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same flow as purchaseProduct, used for the one-time "onenoads" SKU, with isOneTimePurchaseSupported()
     * and purchase(activity, sku) in place of isSubscriptionUpdateSupported() and subscribe(activity, sku).
     */
    public void launchPurchase(Activity activity, String sku) {
        try {
            billingProcessor.isOneTimePurchaseSupported();
            if (!BillingProcessor.isIabServiceAvailable(context)) {
                //Not supported
                Toast.makeText(
                                context,
                                "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                                Toast.LENGTH_SHORT)
                        .show();
            }
            if (!billingReady) {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            } else if (!DictBoxUtils.isNetworkAvailable()) {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // When one-time purchases are unsupported the method ends with no toast and no
                // purchase.
                if (billingProcessor.isOneTimePurchaseSupported())
                    billingProcessor.purchase(activity, sku);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // False only when the product has transaction details and is auto-renewing.
    public boolean needsPurchase(String sku) {
        if (billingProcessor != null) {
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(sku);
            if (details != null) {
                return !details.purchaseInfo.purchaseData.autoRenewing;
            }
        }
        return true;
    }

    /**
     * True for any known subscription SKU, such as "sub.yearly.trial", or for "onenoads"; anything
     * else is false.
     */
    private boolean isUpgradeSku(String sku) {
        if (this.isSubscriptionSku(sku)) {
            return true;
        }

        if (this.isOneTimeSku(sku)) {
            return true;
        }

        return false;
    }

    private boolean isSubscriptionSku(String sku) {
        for (String subSku : subscriptionSkus) {
            // Exact, case-sensitive comparison.
            if (sku.equals(subSku)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isOneTimeSku(String sku) {
        if (sku.equals("onenoads")) {
            return true;
        }

        return false;
    }


    /**
     * Only ever raises premium and never clears a stored true. If premium is already true, the
     * one-time check is skipped and the toast reports success. When loadOwnedPurchasesFromGoogle() returns false, nothing is
     * checked and the toast reports that no purchases were found.
     */
    public void restorePurchases(boolean showToast) {
        Log.d("text", "restorePurchase");
        boolean foundPreviousPurchase = false;
        if (billingProcessor.loadOwnedPurchasesFromGoogle()) {
            List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
            for (String sku : subscriptions) {
                if (isSubscriptionSku(sku)) {
                    if (this.needsPurchase(sku) == false) {
                        premium = true;
                        break;
                    }
                }
            }
            if (premium == false) {
                List<String> oneTimePurchases = billingProcessor.listOwnedProducts();

                // Reached only when no qualifying subscription was found; owned products other
                // than "onenoads" are skipped.
                for (String sku : oneTimePurchases) {
                    if (isOneTimeSku(sku)) {
                        if (billingProcessor.isPurchased(sku)) {
                            premium = true;
                            break;
                        }
                    }
                }
            }
            foundPreviousPurchase = premium;
            if (premium) {
                this.saveUpgradeFlag(premium);
                this.notifyPremiumChanged();
                this.postRemoveAdsEvent();
            }
        }

        if (showToast) {
            if (foundPreviousPurchase) {
                Toast.makeText(this.context,
                                "All purchases have been restored.",
                                Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this.context,
                                "No previous purchases were found.",
                                Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
