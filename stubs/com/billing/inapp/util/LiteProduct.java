// Stand-in for the product details class of the in-app billing helper (the SkuDetails of Google's
// in-app billing v3 sample), which is not served by any registry.
package com.billing.inapp.util;

public class LiteProduct {

    private final String productId;
    private final String type;
    private final String title;
    private final String price;
    private final String description;

    LiteProduct(String productId, String type, String title, String price, String description) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
