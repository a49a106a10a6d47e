// Stand-in for Play's billing service. It answers unpaid, selling and owning nothing, until its caller
// adds products and lets purchases through with a key that signs them; what is bought stays owned
// until consumed. The buy intent carries the answer of Play's buy screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;

import java.security.*;
import java.util.*;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<String, String>();
    /** Per token: the purchase and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey signingKey;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String price) {
        products.put(sku, String.format("{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"%s\"}", sku, price));
    }

    public synchronized void letPurchasesThrough(PrivateKey signingKey) {
        this.signingKey = signingKey;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = response(0);
        ArrayList<String> details = new ArrayList<String>();
        bundle.putStringArrayList("DETAILS_LIST", details);
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) details.add(products.get(sku));
        }
        return bundle;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        // Play's answer code 7 means the item is already owned, but this stub never checks
        // ownership: an unconsumed product can be bought again under a fresh token.
        if (!products.containsKey(sku)) return response(4);
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 1);
        if (signingKey != null) {
            String token = UUID.randomUUID().toString();
            // Play's purchase data also carries orderId, purchaseTime, purchaseState and
            // developerPayload; this stub ignores the payload argument and omits those fields.
            String purchase = String.format("{\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\"}", packageName, sku, token);
            owned.put(token, new String[] {purchase, sign(purchase)});
            answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", owned.get(token)[1]);
        }
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Play also returns INAPP_PURCHASE_ITEM_LIST here; this stub leaves it out and ignores
        // type and continuationToken.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private String sign(String data) throws RemoteException {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }
}
