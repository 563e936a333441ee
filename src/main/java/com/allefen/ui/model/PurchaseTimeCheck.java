/*
 * Kept under a single configuration key whose default is null. IabHelper writes it with the
 * purchase time and clears it on cancel, and isPeelTimeCheckValid reads it back against a
 * seven-day window.
 */
package com.allefen.ui.model;

import com.allefen.prefs.FeatureToggle;
import com.allefen.prefs.TypedKey;

import java.util.concurrent.TimeUnit;

/**
 * The last check of the user's purchase: when the store confirmed it, and its token.
 */
public class PurchaseTimeCheck {

    public static final TypedKey<PurchaseTimeCheck> IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP =
            new TypedKey<>("in_app_purchase_last_check_timestamp", PurchaseTimeCheck.class, null);

    /**
     * How long a confirmed purchase counts without a new check.
     */
    private static final long VALIDITY_MS = TimeUnit.DAYS.toMillis(7);

    private long timestamp;
    private String purchase;

    public PurchaseTimeCheck(long timestamp, String purchase) {
        this.timestamp = timestamp;
        this.purchase = purchase;
    }

    public String getPurchase() {
        return purchase;
    }

    /**
     * True while a purchase is stored and its last check is recent.
     */
    public static boolean isPeelTimeCheckValid() {
        PurchaseTimeCheck check = FeatureToggle.get(IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP);
        // For example, a purchase confirmed eight days ago is past the seven-day window, so the
        // result is false; a missing check or a null token also gives false.
        return check != null && check.purchase != null
                && System.currentTimeMillis() - check.timestamp < VALIDITY_MS;
    }
}
