// Stand-in for the inventory class of the in-app billing helper (the Inventory of Google's in-app
// billing v3 sample), which is not served by any registry.
package com.billing.inapp.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, LiteProduct> products = new HashMap<String, LiteProduct>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Returns null for a product the store does not know.
     */
    public LiteProduct getProduct(String productId) {
        return products.get(productId);
    }

    /**
     * Returns null when the product has not been bought.
     */
    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    void addProduct(LiteProduct product) {
        products.put(product.getProductId(), product);
    }

    void addPurchase(String productId, Purchase purchase) {
        purchases.put(productId, purchase);
    }
}
