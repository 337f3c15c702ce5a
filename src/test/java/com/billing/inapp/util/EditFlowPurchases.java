package com.billing.inapp.util;

/** Lets the edit-flow tests put a purchase on record in the billing stand-in. */
public class EditFlowPurchases {

    public static void record(String productId) {
        BillingHelper.recordPurchase(productId, 0);
    }

    public static void clear() {
        BillingHelper.clearPurchases();
    }
}
