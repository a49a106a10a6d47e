/*
 * Talks to the store's in-app billing service through its bound AIDL interface. startSetup binds
 * and checks billing support, and the service field is filled only once that binding connects, so
 * the other calls need setup to have finished first. queryInventoryAsync and consumeAsync run
 * their service calls on a new thread through BackgroundCall and deliver the result on the main
 * thread. launchPurchaseFlow opens the store's buy screen, and the activity must pass its result
 * to handleActivityResult to finish the flow. Every purchase read from the service, owned or new,
 * passes verify against the RSA public key before a Purchase is built, and each outcome becomes an
 * IabResult code.
 */
package com.pelvotix.androidstore.uitils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play's in-app billing, version 3. A purchase that does not verify is refused. */
public class IabHelper {
    private static final String TAG = "InAppPurchases.IabHelper";
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Store codes are zero or positive and this class's own outcomes are negative, so the two
     * never collide; IabResult.isSuccess tests only for 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Used both for an activity result of RESULT_CANCELED and for the store's own USER_CANCELED
     * code, so a listener checks a single value for cancellation.
     */
    public static final int IABHELPER_USER_CANCELLED = -1;
    public static final int IABHELPER_VERIFICATION_FAILED = -2;
    public static final int IABHELPER_ERROR = -3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * True only after the service connected and reported in-app billing as supported at API
     * version 3; reset to false when the service disconnects.
     */
    public boolean mSetupDone;
    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so BackgroundCall can post its second run there whatever thread
     * created this helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the binding connects and again after it drops; while null, the background calls
     * end in IABHELPER_ERROR and launchPurchaseFlow throws.
     */
    private IInAppBillingService service;
    /**
     * Set by launchPurchaseFlow so handleActivityResult can tell its own result apart; the
     * listener is cleared once used, and a later launch replaces an unused one.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Service intents must name a package on newer Android, so the bind action is paired with
        // the store app's package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as BILLING_UNAVAILABLE so that an exception from isBillingSupported
                // reports setup as failed with that code.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    // 3 is the billing API version passed to every service call in this class.
                    response = service.isBillingSupported(3, context.getPackageName(), INAPP);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                // The listener runs on failure too, on the main thread where the platform delivers
                // ServiceConnection callbacks.
                listener.onIabSetupFinished(new IabResult(response));
            }

            public void onServiceDisconnected(ComponentName name) {
                // A dropped binding leaves service null, so later calls fail until a new
                // connection arrives.
                service = null;
                mSetupDone = false;
            }
        };
        // bindService returns false when nothing handles the intent; then no connection callback
        // will come, so the listener is told BILLING_UNAVAILABLE here, synchronously.
        if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Created before the thread starts and filled only by work, so done hands the listener
        // this same object, partly filled if work stopped early on a non-OK code or an exception.
        final Inventory inventory = new Inventory();
        new BackgroundCall() {
            int work() throws Exception {
                Bundle owned = service.getPurchases(3, context.getPackageName(), INAPP, null);
                // A non-OK code for owned purchases ends the query before any SKU details are
                // requested.
                if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return owned.getInt(RESPONSE_CODE);
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // data and signatures are parallel lists, entry i of one signing entry i of the
                // other. A purchase whose signature fails is left out without changing the result
                // code, so the query still reports OK.
                for (int i = 0; i < data.size(); i++) {
                    if (verify(data.get(i), signatures.get(i))) inventory.purchases.add(new Purchase(data.get(i), signatures.get(i)));
                }
                // With querySkuDetails false the inventory holds purchases only and skus is never
                // read.
                if (!querySkuDetails) return BILLING_RESPONSE_RESULT_OK;
                Bundle request = new Bundle();
                // A null skus throws here and ends as IABHELPER_ERROR through BackgroundCall.
                request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                Bundle details = service.getSkuDetails(3, context.getPackageName(), INAPP, request);
                if (details.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return details.getInt(RESPONSE_CODE);
                // Details are keyed by their productId, so SKUs the store does not sell get no
                // entry; the LinkedHashMap keeps the store's order.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inventory.skuDetails.put(new JSONObject(json).getString("productId"), new SkuDetails(json));
                }
                return BILLING_RESPONSE_RESULT_OK;
            }

            void done(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws Exception {
        // The empty string is the developer payload sent with the buy request.
        Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, INAPP, "");
        if (buy.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) throw new IllegalStateException("No buy intent: " + buy.getInt(RESPONSE_CODE));
        // Stored only after a buy intent is obtained, so a refused request leaves an earlier
        // pending flow untouched.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // The three zeros add no intent flags; the result comes back to the activity's
        // onActivityResult, which must hand it to handleActivityResult.
        act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /** Ends the purchase flow that asked for this request code; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching code with no pending listener is declined too, so a repeated or late result
        // is not delivered twice.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeat result with the same code returns false.
        purchaseListener = null;
        // RESULT_OK takes the store's RESPONSE_CODE extra, IABHELPER_ERROR if it is missing;
        // RESULT_CANCELED becomes IABHELPER_USER_CANCELLED and anything else IABHELPER_ERROR. For
        // example RESULT_OK carrying RESPONSE_CODE 1 becomes -1 just below.
        int response = resultCode == Activity.RESULT_OK ? data.getIntExtra(RESPONSE_CODE, IABHELPER_ERROR)
                : resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_ERROR;
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            // verify reports bad input as false rather than throwing, so the catch covers JSON
            // that the Purchase constructor cannot parse.
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (verify(json, signature)) purchase = new Purchase(json, signature);
                else response = IABHELPER_VERIFICATION_FAILED;
            } catch (Exception e) {
                response = IABHELPER_ERROR;
            }
        }
        // purchase is non-null only when the response was OK and the signature verified.
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new BackgroundCall() {
            int work() throws Exception {
                // The store's consume code becomes the result directly; an exception here ends as
                // IABHELPER_ERROR.
                return service.consumePurchase(3, context.getPackageName(), purchase.token);
            }

            void done(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.start();
    }

    /** SHA1withRSA over the JSON, with the base64 X.509 public key. */
    private boolean verify(String json, String signature) {
        // Any exception, such as a malformed key or signature or a null argument, falls through to
        // the refusal below, so no exception escapes verify.
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded from base64 and parsed as an X.509 public key on every call.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // Signs the UTF-8 bytes of the JSON exactly as received, so any change to the string
            // breaks the signature.
            verifier.update(json.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        Log.w(TAG, "Refused, the signature does not verify: " + json);
        return false;
    }

    /** Runs work off the main thread, then done on it. */
    private abstract class BackgroundCall implements Runnable {
        /**
         * Null during the first run, on the background thread, which sets it; the second run,
         * posted to the main thread, finds it set and calls done. This field is what tells the two
         * runs apart.
         */
        private IabResult result;

        /**
         * Returns a store response code; any exception it throws becomes IABHELPER_ERROR.
         */
        abstract int work() throws Exception;

        abstract void done(IabResult result);

        /**
         * Each start makes a new thread, and done arrives later on the main thread, never inside
         * start.
         */
        void start() {
            new Thread(this).start();
        }

        public void run() {
            if (result != null) {
                done(result);
                return;
            }
            try {
                result = new IabResult(work());
            } catch (Exception e) {
                Log.w(TAG, e);
                result = new IabResult(IABHELPER_ERROR);
            }
            // Posting this same Runnable makes run execute again on the main looper, where the
            // now-set result sends it to done.
            mainHandler.post(this);
        }
    }
}
