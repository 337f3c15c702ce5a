// Stand-in for the purchase class of the in-app billing helper (the Purchase of Google's in-app
// billing v3 sample), which is not served by any registry.
package com.billing.inapp.util;

public class Purchase {

    private final String productId;
    private final int purchaseState;

    Purchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    /**
     * The store's purchase state code: 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * The purchase as the store's JSON record gives it.
     */
    public String getDetails() {
        // Only two fields, unlike the store's record, which holds more.
        return "{\"productId\":\"" + productId + "\",\"purchaseState\":" + purchaseState + "}";
    }
}
