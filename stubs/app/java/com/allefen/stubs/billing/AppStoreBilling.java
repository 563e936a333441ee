package com.allefen.stubs.billing;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app store's billing service, which IabHelper talks to. It answers unpaid: a
 * purchase ends with no purchase, unless a test's own call to answerPaid says otherwise.
 */
public class AppStoreBilling {

    private static boolean paid;
    private static final Set<String> purchases = new HashSet<>();

    /**
     * For tests only: whether purchases go through.
     */
    public static synchronized void answerPaid(boolean answer) {
        paid = answer;
    }

    public static boolean isBillingSupported(String itemType) {
        return true;
    }

    /**
     * The purchase token of a purchase that went through, or null.
     */
    public static synchronized String purchase(String sku, String itemType, String payload) {
        if (!paid) {
            return null;
        }
        String token = sku + ":" + UUID.randomUUID();
        purchases.add(token);
        return token;
    }

    /**
     * Takes the purchase back; false for a token the store does not know.
     */
    public static synchronized boolean consume(String token) {
        return purchases.remove(token);
    }
}
