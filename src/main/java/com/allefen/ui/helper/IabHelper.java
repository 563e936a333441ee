/*
 * Wraps the store's billing calls behind a setUp flag. setup must run first and succeed, and
 * dispose turns the flag off; while it is off, purchases and cancellations fail without reaching
 * the store. Each call reports through the callback with a success flag and, on failure, a
 * message. A completed purchase is stored under PurchaseTimeCheck's key with the current time, and
 * a cancellation stores null there.
 */
package com.allefen.ui.helper;

import android.app.Activity;

import com.allefen.prefs.FeatureToggle;
import com.allefen.stubs.billing.AppStoreBilling;
import com.allefen.ui.model.PurchaseTimeCheck;
import com.allefen.util.TaskRunner;

/**
 * In-app billing through the app store's billing service. A purchase that goes through is kept as
 * the PurchaseTimeCheck.
 */
public class IabHelper {

    private boolean setUp;

    public void setup(TaskRunner.TaskCallback<Void> callback) {
        setUp = AppStoreBilling.isBillingSupported("inapp");
        callback.execute(setUp, null, setUp ? null : "billing unavailable");
    }

    public void dispose() {
        setUp = false;
    }

    @SuppressWarnings("unchecked")
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, String payload,
                                   TaskRunner.TaskCallback callback) {
        String purchase = setUp ? AppStoreBilling.purchase(sku, itemType, payload) : null;
        if (purchase != null) {
            FeatureToggle.put(PurchaseTimeCheck.IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP,
                    new PurchaseTimeCheck(System.currentTimeMillis(), purchase));
        }
        callback.execute(purchase != null, null, purchase != null ? null : "purchase not completed");
    }

    public void cancelPurchase(String purchase, TaskRunner.TaskCallback<Void> callback) {
        // When not set up, && skips the consume call entirely.
        boolean cancelled = setUp && AppStoreBilling.consume(purchase);
        if (cancelled) {
            FeatureToggle.put(PurchaseTimeCheck.IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP, null);
        }
        callback.execute(cancelled, null, cancelled ? null : "purchase not cancelled");
    }
}
