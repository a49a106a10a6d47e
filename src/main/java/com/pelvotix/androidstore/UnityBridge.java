/*
 * Static bridge between Unity and Google Play in-app billing. Initialize stores the Unity object
 * name, public key and SKUs, registers a purchases-updated receiver and starts an inventory query.
 * Results travel back only through UnitySendMessage calls (ProductsLoaded, PaymentSucceeded,
 * TransactionSucceeded, TransactionFailed, TransactionCancelled), while Unity polls
 * GetProductQueryState and reads product JSON and signatures afterwards. All state is static and
 * shared: the lazily created helper, the stored inventory, and the last purchase, which
 * ConsumePurchase and GetLastPurchaseSignature depend on.
 */
package com.pelvotix.androidstore;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelvotix.androidstore.uitils.IabHelper;
import com.pelvotix.androidstore.uitils.IabResult;
import com.pelvotix.androidstore.uitils.Inventory;
import com.pelvotix.androidstore.uitils.Purchase;

import java.util.Arrays;
import java.util.Set;

public class UnityBridge {
    private static final String LOG_TAG = "InAppPurchases.UnityBridge";

    /**
     * Set by the purchase callback and by every owned purchase reported after an inventory query;
     * holds whichever was reported last.
     */
    private static Purchase lastPurchase; 
    private static String lastPurchaseSKU;

    private static IabHelper helper;
    private static IabBroadcastReceiver broadcastReceiver;
    private static String gameObjectName;
    private static String publicKey;
    private static String[] requestedSkus;
    private static Inventory storedInventory;

    /**
     * Integer codes returned to Unity by GetProductQueryState; the state starts at -1 and stays 0
     * while a query is running.
     */
    private static final int QUERY_STATE_NOT_INITIALIZED = -1;
    private static final int QUERY_STATE_IN_PROGRESS = 0;
    private static final int QUERY_STATE_SUCCESS = 1;
    private static final int QUERY_STATE_LESS_THAN_EXPECTED = 2;
    private static final int QUERY_STATE_PAYMENT_IS_DISABLED = 3;
    private static final int QUERY_STATE_FAILED = 4;

    private static int queryState = QUERY_STATE_NOT_INITIALIZED;


    /**
     * Must run before any other call, because the query, the helper's key and every message to
     * Unity use the values stored here.
     */
    public static void Initialize(String[] skus, String gameObjectName, String publicKey) {
        UnityBridge.gameObjectName = gameObjectName;
        UnityBridge.publicKey = publicKey;
        requestedSkus = skus;

        InitPurchaseUpdatedIntent();
        UnityBridge.GetInventory(skus);
    }

    /**
     * Re-registers the receiver removed by Stop and refreshes purchases using the SKUs stored by
     * Initialize.
     */
    public static void Restart() {
        InitPurchaseUpdatedIntent();
        UnityBridge.UpdatePurchases();
    }

    /**
     * Safe to call repeatedly; the null check ensures the receiver is unregistered at most once
     * per registration.
     */
    public static void Stop() {
        if (UnityBridge.broadcastReceiver != null) {
            UnityPlayer.currentActivity.unregisterReceiver(UnityBridge.broadcastReceiver);
            UnityBridge.broadcastReceiver = null;
        }
    }

    /**
     * The null check keeps a single registration, so Restart after Initialize does not register a
     * second receiver.
     */
    private static void InitPurchaseUpdatedIntent() {
        if (UnityBridge.broadcastReceiver == null) {
            IntentFilter purchaseUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            UnityBridge.broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                public void receivedBroadcast() {
                    UnityBridge.UpdatePurchases();
                }
            });
            UnityPlayer.currentActivity.registerReceiver(UnityBridge.broadcastReceiver, purchaseUpdatedFilter);
        }
    }

    private static void UpdatePurchases() {
        Log.i(LOG_TAG, "UpdatePurchases");
        UnityBridge.GetInventory(UnityBridge.requestedSkus);
    }

    public static void MakePurchase(String productId) {
        lastPurchaseSKU = productId;
        try {
            // Any exception thrown while launching, including when no helper has been created yet,
            // is reported to Unity as TransactionFailed carrying the SKU just stored.
            UnityBridge.helper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, 10001, mPurchaseFinishedListener);
        } catch (Exception ex) {
            UnityBridge.sendTransactionFailed();
            ex.printStackTrace();
        }
    }

    /**
     * Unity polls this after ProductsLoaded, because that message carries an empty string both on
     * failure and on an empty result.
     */
    public static int GetProductQueryState() {
        return UnityBridge.queryState;
    }

    public static String GetProductData(String sku) {
        // Reads the inventory kept by the last successful query; a failed query sets it to null.
        return storedInventory.getSkuDetails(sku).getJson();
    }

    public static String GetLastPurchaseSignature() {
        return UnityBridge.lastPurchase.getSignature();
    }

    // Consumes the last purchase; productId must match its SKU
    public static void ConsumePurchase(String productId) throws Exception { 
        // Requires a last purchase with a matching SKU; the outcome arrives later through the
        // consume listener, not from this call.
        if (!UnityBridge.lastPurchase.getSku().equals(productId)) {
            throw new Exception("Trying to consume invalid productIds : " + productId + " and " + UnityBridge.lastPurchase.getSku());
        }

        UnityBridge.helper().consumeAsync(UnityBridge.lastPurchase, UnityBridge.mConsumeFinishedListener);
    }

    private static void GetInventory(final String[] skus) {
        // Skip if a query is already running
        if (UnityBridge.queryState == QUERY_STATE_IN_PROGRESS) return;
        // Set before setup starts, so a second request arriving while setup or the query is still
        // running is dropped instead of starting another query.
        UnityBridge.queryState = QUERY_STATE_IN_PROGRESS;

        // Setup runs only once; calling helper() here also creates the helper on first use, which
        // the plain field reads below rely on.
        if (!UnityBridge.helper().mSetupDone) {
            UnityBridge.helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        UnityBridge.finishWithFailure(result);
                        return;
                    }
                    Log.i(LOG_TAG, "Query inventory");
                    UnityBridge.helper.queryInventoryAsync(true, Arrays.asList(UnityBridge.requestedSkus), mGotInventoryListener);
                }
            });
        } else {
            Log.i(LOG_TAG, "Query inventory");
            UnityBridge.helper.queryInventoryAsync(true, Arrays.asList(UnityBridge.requestedSkus), mGotInventoryListener);
        }
    }

    /**
     * Separates a device where billing is unavailable (state 3) from any other failure (state 4).
     */
    private static void setFailedQueryState(final IabResult result) {
        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
            UnityBridge.queryState = QUERY_STATE_PAYMENT_IS_DISABLED;
        } else {
            UnityBridge.queryState = QUERY_STATE_FAILED;
        }
    }

    /**
     * Compares counts only: with three requested SKUs and two returned, the state becomes 2 rather
     * than 1.
     */
    private static void setSuccessfulQueryState(Set<String> skusInInventory) {
        if (skusInInventory.size() == UnityBridge.requestedSkus.length) {
            UnityBridge.queryState = QUERY_STATE_SUCCESS;
        } else {
            UnityBridge.queryState = QUERY_STATE_LESS_THAN_EXPECTED;
        }
    }

    /**
     * Creates the helper on first use with the key from Initialize and hands the same instance to
     * the activity, so onActivityResult can forward purchase results to it.
     */
    private static IabHelper helper() {
        if (UnityBridge.helper == null) {
            UnityBridge.helper = new IabHelper(UnityPlayer.currentActivity, UnityBridge.publicKey);
            PaymentEnabledUnityPlayerActivity.helper = UnityBridge.helper;
        }
        return UnityBridge.helper;
    }

    /**
     * Ends the in-progress state and drops the old inventory, then still sends ProductsLoaded so
     * Unity stops waiting.
     */
    private static void finishWithFailure(final IabResult result) {
        UnityBridge.setFailedQueryState(result);
        UnityBridge.storedInventory = null;
        UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "ProductsLoaded", "");
    }

    private static void sendPaymentSucceeded(Purchase purchase) {
        UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "PaymentSucceeded", purchase.getOriginalJson());
    }

    private static void sendTransactionFailed() {
        UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "TransactionFailed", UnityBridge.lastPurchaseSKU);
    }

    // Callback for when the inventory query is finished
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                UnityBridge.finishWithFailure(result);
                return;
            }
			
			Set<String> skusInInventory = inventory.getSkus();
            UnityBridge.setSuccessfulQueryState(skusInInventory);
            UnityBridge.storedInventory = inventory;

            // SKUs are joined with a pipe, for example gems and coins become "gems|coins" in the
            // set's iteration order; an empty set sends an empty string.
            String joined = "";
            if (!skusInInventory.isEmpty()) joined = TextUtils.join("|", skusInInventory);
            UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "ProductsLoaded", joined);

            // report every owned purchase to Unity
            for (Purchase purchase : inventory.getAllPurchases()) {
                // Each owned purchase is sent as PaymentSucceeded, so after the loop the last
                // purchase is the final one iterated, ready for ConsumePurchase.
                UnityBridge.lastPurchase = purchase;
                UnityBridge.lastPurchaseSKU = purchase.getSku();
				UnityBridge.sendPaymentSucceeded(purchase);
            }
        }
    };

    // Callback for when a purchase is finished
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // A user cancellation is reported separately from other failures, both tagged with
                // the SKU stored by MakePurchase.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) { 
                    UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "TransactionCancelled", UnityBridge.lastPurchaseSKU);
                } else {
                    UnityBridge.sendTransactionFailed();
                }
                return;
            }

            // Stored so Unity can then fetch its signature and consume it; the stored SKU remains
            // the one set by MakePurchase.
            UnityBridge.lastPurchase = purchase;
            UnityBridge.sendPaymentSucceeded(purchase);
        }
    };

    // Callback for when consuming is finished
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Success reports the consumed purchase's own SKU, while failure reports the last
            // stored SKU.
            if (result.isSuccess()) {
                UnityPlayer.UnitySendMessage(UnityBridge.gameObjectName, "TransactionSucceeded", purchase.getSku());
            } else {
                UnityBridge.sendTransactionFailed();
            }
        }
    };
}
