/*
 * Parses a purchase's JSON once, keeping the raw text and its signature unchanged and reading
 * productId and purchaseToken; a missing field makes the constructor throw JSONException. The
 * token stays package-visible for IabHelper.consumeAsync.
 */
package com.pelvotix.androidstore.uitils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }
}
