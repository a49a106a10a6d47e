/*
 * Holds one inventory query's result: SKU details keyed by productId in the store's order, plus
 * verified owned purchases; IabHelper fills both fields, and the getters return them uncopied.
 */
package com.pelvotix.androidstore.uitils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
    final List<Purchase> purchases = new ArrayList<Purchase>();

    public Set<String> getSkus() {
        return skuDetails.keySet();
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
