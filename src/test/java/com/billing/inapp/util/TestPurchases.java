package com.billing.inapp.util;

/**
 * Lets tests put a purchase on record with the billing stand-in, and take it off again.
 */
public class TestPurchases {

    public static void record(String productId) {
        BillingHelper.recordPurchase(productId, 0);
    }

    public static void clear() {
        BillingHelper.clearPurchases();
    }
}
