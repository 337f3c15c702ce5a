// Stand-in for the in-app billing helper (a renamed copy of the IabHelper of Google's in-app
// billing v3 sample, which talks to the Play Store's billing service); no registry serves it.
// It answers as a store where nothing has been bought: setup succeeds, an inventory query lists
// the requested products with no purchases, and a purchase flow opens a store screen that comes
// back to the activity's onActivityResult without a purchase. Only a
// test's own call to recordPurchase puts a purchase on record. No key is checked.
package com.billing.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_NULL_DATA = -1002;
    private static final int RESPONSE_USER_CANCELLED = -1005;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Purchases on record, by product id; only recordPurchase adds to it.
     */
    private static final Map<String, Purchase> recordedPurchases = new HashMap<String, Purchase>();

    private final Handler handler;
    private boolean setupDone;
    private boolean disposed;
    private int requestCode;
    private PurchaseListener purchaseListener;

    /**
     * The key checks the store's signed purchase data; with no store there is nothing to check.
     */
    public BillingHelper(Context context, String publicKey) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * As with the store's service, the answer comes later on the main thread.
     */
    public void startSetup(final SetupListener listener) {
        if (setupDone || disposed) {
            throw new IllegalStateException("Billing helper is already set up or disposed of.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    setupDone = true;
                    listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventory(boolean queryProductDetails, List<String> productIds,
                               final InventoryQueryListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        for (Map.Entry<String, Purchase> purchase : recordedPurchases.entrySet()) {
            inventory.addPurchase(purchase.getKey(), purchase.getValue());
            if (queryProductDetails) {
                inventory.addProduct(createProduct(purchase.getKey()));
            }
        }
        if (queryProductDetails && productIds != null) {
            for (String productId : productIds) {
                inventory.addProduct(createProduct(productId));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onInventoryQueried(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String productId, int requestCode, PurchaseListener listener) {
        launchFlow("launchPurchaseFlow", activity, requestCode, listener);
    }

    public void launchSubscriptionFlow(Activity activity, String productId, int requestCode, PurchaseListener listener) {
        launchFlow("launchSubscriptionFlow", activity, requestCode, listener);
    }

    /**
     * Ends the open purchase flow with the given request code, with no purchase; returns false
     * when no flow with that code is open.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        BillingResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(RESPONSE_USER_CANCELLED, "User canceled.");
        } else {
            result = new BillingResult(RESPONSE_NULL_DATA, "No purchase data in result.");
        }
        listener.onPurchaseFinished(result, null);
        return true;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        purchaseListener = null;
    }

    /**
     * Puts a purchase on record, as the store would after a payment. Only tests call this.
     */
    static void recordPurchase(String productId, int purchaseState) {
        recordedPurchases.put(productId, new Purchase(productId, purchaseState));
    }

    static void clearPurchases() {
        recordedPurchases.clear();
    }

    /**
     * As the store does, the purchase screen is opened for a result; the activity hands that result
     * to handleActivityResult.
     */
    private void launchFlow(String operation, Activity activity, int requestCode, PurchaseListener listener) {
        checkSetupDone(operation);
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class), requestCode);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * The store has no catalogue here, so a product carries its id as its title and no price or
     * description.
     */
    private static LiteProduct createProduct(String productId) {
        return new LiteProduct(productId, ITEM_TYPE_INAPP, productId, "", "");
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryQueryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }
}
