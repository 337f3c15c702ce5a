/*
 * Links the billing helper's inventory query to locally stored purchase states and answers whether
 * paid features are locked. checkInventory asks the store for every configured product, records a
 * PurchaseState for each product id in AppPreferences, and then either hands the recognised
 * products to the listener or shows a message dialog. The lock checks read only those stored
 * states, so they reflect the last inventory check or purchase request rather than a live query.
 * Product ids are the package name followed by a suffix from resources. The id list and the lite
 * API key are built once and cached in static fields.
 */
package com.beardedhen.formhatcher.lite;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.billing.inapp.util.BillingHelper;
import com.billing.inapp.util.BillingResult;
import com.billing.inapp.util.Inventory;
import com.billing.inapp.util.LiteProduct;
import com.billing.inapp.util.Purchase;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.ui.dialog.MessageDialog;
import com.formsonmobile.lite.custom.R;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {

    private static String liteApiKeyCache;
    /**
     * Both caches are filled on first use and kept for the life of the process, so later calls
     * ignore the Context passed in.
     */
    private static List<String> productIds;

    /**
     * The callback runs once the query completes. A failed result shows a not-available dialog. An
     * IllegalStateException thrown by queryInventory itself shows an error dialog and is logged to
     * analytics.
     */
    public static void checkInventory(final FragmentActivity fragment, BillingHelper inAppHelper, final InventoryListener listener) {
        List<String> productIds = getProductIds(fragment);
        try {
            inAppHelper.queryInventory(true, productIds, new BillingHelper.InventoryQueryListener() {
                @Override
                public void onInventoryQueried(BillingResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        List<LiteProduct> liteProducts = new ArrayList<LiteProduct>();
                        boolean unknownDetected = false;
                        // This returns the same cached list as the outer call, because
                        // getProductIds builds it only once.
                        List<String> productIds = InAppBilling.getProductIds(fragment);
                        for (String productId : productIds) {
                            LiteProduct product = inventory.getProduct(productId);
                            PurchaseState purchaseState = PurchaseState.NOT_PURCHASED;
                            if (product != null) {
                                Log.d("FormsOnMobile", "Product: " + productId + " - " + product.getTitle()+ " - " + product.getPrice()+ " - " + product.getType()+ " - " + product.getDescription());
                                Purchase purchase = inventory.getPurchase(productId);
                                // A purchase record from the store takes precedence, and its
                                // integer state is mapped with fromCode, so an unmapped code
                                // becomes NOT_PURCHASED.
                                if (purchase != null) {
                                    purchaseState = PurchaseState.fromCode(purchase.getPurchaseState());
                                    Log.d("FormsOnMobile", "Purchase: " + productId + " - " + purchase.getDetails());
                                } else {
                                    // With no store purchase, a stored REQUESTED state is kept, so
                                    // a pending request is not reset to NOT_PURCHASED.
                                    if (AppPreferences.getPurchaseState(fragment, productId) == PurchaseState.REQUESTED) {
                                        purchaseState = PurchaseState.REQUESTED;
                                    } else {
                                        purchaseState = PurchaseState.NOT_PURCHASED;
                                        Log.d("FormsOnMobile", "Purchase: no purchase");
                                    }
                                }
                                AppPreferences.setPurchaseState(fragment, productId, purchaseState);
                                liteProducts.add(product);
                                unknownDetected = true;
                            } else {
                                // Ids the store did not return are stored as NOT_ON_GOOGLE_PLAY
                                // and are left out of the list passed to the listener.
                                purchaseState = PurchaseState.NOT_ON_GOOGLE_PLAY;
                                Log.e("FormsOnMobile", "Unrecognised Product: " + productId);
                            }
                            AppPreferences.setPurchaseState(fragment, productId, purchaseState);
                        }
                        // The listener is called as soon as at least one configured product was
                        // found; when none was found, the user sees a no-products dialog instead.
                        if (unknownDetected) {
                            listener.onInventoryChecked(liteProducts);
                        } else {
                            MessageDialog.show(fragment, R.string.in_app_no_products, R.string.general_ok);
                        }
                    } else {
                        MessageDialog.show(fragment, R.string.in_app_purchase_not_available, R.string.general_ok);
                    }
                }
            });
        } catch (IllegalStateException ex) {
            MessageDialog.show(fragment, R.string.in_app_purchase_error, R.string.general_ok);
            AnalyticsLogger.logError(fragment, AnalyticsLogger.AnalyticsEvent.IN_APP_PURCHASE_STATE_ERRPR, "checkInventory", ex);
        }

    }

    /**
     * Prefixes each entry of the in_app_product_ids array with the package name, so package "a.b"
     * and suffix ".csv" give "a.b.csv". The returned list is the cached instance itself, so
     * callers share it.
     */
    public static List<String> getProductIds(Context context) {
        if (productIds == null) {
            String packageName = context.getPackageName();
            String[] productIdSuffixes = context.getResources().getStringArray(R.array.in_app_product_ids);
            productIds = new ArrayList<String>(productIdSuffixes.length);

            for (int i = 0; i < productIdSuffixes.length; i++) {
                productIds.add(packageName + productIdSuffixes[i]);
            }
        }
        return productIds;
    }

    /**
     * Uses the same package-name prefixing as getProductIds, applied to a single string resource.
     */
    private static String getPrefixedString(Context context, int resourceId) {
        String packageName = context.getPackageName();
        String suffix = context.getResources().getString(resourceId);
        return packageName + suffix;
    }

    private static String getWatermarkRemovalProductId(Context context) {
        return getPrefixedString(context, R.string.in_app_product_watermark_removal);
    }

    private static String getCsvExportProductId(Context context) {
        return getPrefixedString(context, R.string.in_app_product_csv_export);
    }

    private static String getCustomFormsProductId(Context context) {
        return getPrefixedString(context, R.string.in_app_product_custom_forms);
    }

    /**
     * A product counts as a subscription when the subscription prefix string appears anywhere in
     * its id, not only at the start.
     */
    public static boolean isSubscriptionProduct(Context context, String productId) {
        String subscriptionPrefix = context.getString(R.string.in_app_subscription_prefix);
        return productId.contains(subscriptionPrefix);
    }

    /**
     * When the product id array is empty, the lock checks below all return false, so every feature
     * is open.
     */
    public static boolean hasProducts(Context context) {
        return context.getResources().getStringArray(R.array.in_app_product_ids).length > 0;
    }

    /**
     * Locks only when the form needs a subscription and the custom forms product is not stored as
     * PURCHASED; REQUESTED and every other state still lock.
     */
    public static boolean isSubscriptionLocked(Context context, FormSummaryDefinition formSummaryDef) {
        boolean isLocked = false;
        if (hasProducts(context)) {
            String customFormsProductId = InAppBilling.getCustomFormsProductId(context);
            if (formSummaryDef.isSubscriptionRequired() &&
                AppPreferences.getPurchaseState(context, customFormsProductId) != PurchaseState.PURCHASED) {
                isLocked = true;
            }
        }
        return isLocked;
    }

    /**
     * CSV export unlocks when either the custom forms product or the CSV export product is stored
     * as PURCHASED.
     */
    public static boolean isCsvExportLocked(Context context) {
        boolean isLocked = false;
        if (hasProducts(context)) {
            String customFormsProductId = InAppBilling.getCustomFormsProductId(context);
            String watermarkRemovalProductId = InAppBilling.getCsvExportProductId(context);
            if (AppPreferences.getPurchaseState(context, customFormsProductId) != PurchaseState.PURCHASED &&
                AppPreferences.getPurchaseState(context, watermarkRemovalProductId) != PurchaseState.PURCHASED) {
                isLocked = true;
            }
        }
        return isLocked;
    }

    /**
     * Watermark removal unlocks when either the custom forms product or the watermark removal
     * product is stored as PURCHASED.
     */
    public static boolean isWatermarkRemovalLocked(Context context) {
        boolean isLocked = false;
        if (hasProducts(context)) {
            String customFormsProductId = InAppBilling.getCustomFormsProductId(context);
            String watermarkRemovalProductId = InAppBilling.getWatermarkRemovalProductId(context);
            if (AppPreferences.getPurchaseState(context, customFormsProductId) != PurchaseState.PURCHASED &&
                AppPreferences.getPurchaseState(context, watermarkRemovalProductId) != PurchaseState.PURCHASED) {
                isLocked = true;
            }
        }
        return isLocked;
    }

    /**
     * Fills the in_app_inf_message format with the product's description, the store's price string
     * and a qualifier chosen by whether the id is a subscription.
     */
    public static String getPurchaseMessage(Context context, LiteProduct liteProduct) {
        String productId = liteProduct.getProductId();

        int qualifier;
        if (InAppBilling.isSubscriptionProduct(context, productId)) {
            qualifier = R.string.in_app_subscription_qualifier;
        } else {
            qualifier = R.string.in_app_product_qualifier;
        }

        String productDescription = InAppBilling.getProductDescription(context, productId);
        String price = liteProduct.getPrice();
        String qualifierString = context.getString(qualifier);

        return context.getResources().getString(R.string.in_app_inf_message,
                productDescription,
                price,
                qualifierString);
    }

    /**
     * Checks the id against the product suffixes in a fixed order (watermark removal, then CSV
     * export, then custom forms) and takes the first suffix it contains; an id that matches none
     * yields the "???" placeholder.
     */
    private static String getProductDescription(Context context, String productId) {
        String result = "???";
        if (productId.contains(context.getString(R.string.in_app_product_watermark_removal))) {
            result = context.getString(R.string.in_app_info_lite_remove_watermark);
        } else if (productId.contains(context.getString(R.string.in_app_product_csv_export))) {
            result = context.getString(R.string.in_app_info_lite_csv_export);
        } else if (productId.contains(context.getString(R.string.in_app_product_custom_forms))) {
            result = context.getString(R.string.in_app_info_lite_custom_forms);
        }
        return result;
    }

    /**
     * The key is held in resources as pieces in the lite_api_keys array; they are joined in array
     * order with no separator and then cached.
     */
    public static String getLiteApiKey(Context context) {
        if (liteApiKeyCache == null) {
            StringBuilder builder = new StringBuilder();
            String[] sections = context.getResources().getStringArray(R.array.lite_api_keys);
            for (String section : sections){
                builder.append(section);
            }
            liteApiKeyCache = (builder.toString());
        }
        return liteApiKeyCache;
    }

    /**
     * Receives only the products the store recognised, in the order of the configured ids.
     */
    public static interface InventoryListener {
        void onInventoryChecked(List<LiteProduct> products);
    }
}
