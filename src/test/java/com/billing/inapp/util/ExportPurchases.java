package com.billing.inapp.util;

/**
 * Lets the export tests put a purchase on record with the billing stand-in, as the store would
 * after a payment, and take it off again.
 */
public class ExportPurchases {

    public static void record(String productId) {
        BillingHelper.recordPurchase(productId, 0);
    }

    public static void clear() {
        BillingHelper.clearPurchases();
    }
}
