// Stand-in for the in-app billing helper (IabHelper of Play billing v3) and the Play store behind
// it, which cannot be had here. It answers as for an unpaid install: setup succeeds, inventories
// hold no purchase and no SKU details, the purchase flow fails. Only a test's own calls
// (recordPurchaseForTest, setSkuDetailsForTest) add a purchase or SKU details.
package com.obvivik.fastfiletransfer.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Billing without a store. Answers arrive on the main thread, as the real helper's do, and none
 * after dispose().
 */
public class IabHelper {

    /** Response code of the billing API for "billing unavailable". */
    private static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchases = new HashSet<>();
    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public interface SetupListener {
        void onSetupFinished(ErrorInfo result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(ErrorInfo result, Inventory inventory);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(ErrorInfo result, Purchase info);
    }

    /**
     * Both arguments are ignored. The billing v3 helper keeps the key to verify purchase
     * signatures, but no signed purchase data arrives here.
     */
    public IabHelper(Context context, String publicKey) {
    }

    /** For tests only: later purchase flows for sku succeed and inventories hold it. */
    public static synchronized void recordPurchaseForTest(String sku) {
        purchases.add(sku);
    }

    /** For tests only: later inventory queries with SKU details answer these details. */
    public static synchronized void setSkuDetailsForTest(SkuDetails details) {
        skuDetails.put(details.getProductId(), details);
    }

    /** For tests only: forgets what the two calls above recorded. */
    public static synchronized void clearForTest() {
        purchases.clear();
        skuDetails.clear();
    }

    public void startSetup(final SetupListener listener) {
        post(() -> listener.onSetupFinished(new ErrorInfo(0, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, InventoryListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * moreSkus is ignored and no store is asked, so details come only from setSkuDetailsForTest.
     * The billing v3 helper would query the store for these SKUs as well.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(querySkuDetails ? skuDetails : new HashMap<String, SkuDetails>(), purchases);
        }
        post(() -> listener.onQueryInventoryFinished(new ErrorInfo(0, "Inventory refresh successful."), inventory));
    }

    /**
     * requestCode and extraData are ignored and no activity starts, whereas the billing v3 helper
     * launches the store's purchase screen.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseCallback listener, String extraData) {
        final boolean recorded;
        synchronized (IabHelper.class) {
            recorded = purchases.contains(sku);
        }
        final Purchase purchase = recorded ? new Purchase(sku) : null;
        final ErrorInfo result = recorded ? new ErrorInfo(0, "Success")
                : new ErrorInfo(BILLING_UNAVAILABLE, "Billing unavailable: there is no store to buy from.");
        post(() -> listener.onPurchaseFinished(result, purchase));
    }

    /**
     * No billing activity is ever started, so no result is billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endAsyncOperation() {
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(() -> {
            if (!disposed)
                answer.run();
        });
    }
}
