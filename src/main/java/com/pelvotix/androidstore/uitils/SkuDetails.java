/*
 * Keeps one SKU's details as the store's raw, unparsed JSON text.
 */
package com.pelvotix.androidstore.uitils;

public class SkuDetails {
    private final String json;

    SkuDetails(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
