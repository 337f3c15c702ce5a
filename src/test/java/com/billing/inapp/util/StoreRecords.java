package com.billing.inapp.util;

/**
 * Lets a test put a purchase on the billing stand-in's record, as the store would after a payment.
 */
public class StoreRecords {

    public static void recordPurchase(String productId) {
        BillingHelper.recordPurchase(productId, 0);
    }

    public static void clear() {
        BillingHelper.clearPurchases();
    }
}
