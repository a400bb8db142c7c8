package com.daltavio.callbot.purchasing;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in (see IabHelper): the catalogue's products and the purchases owned, by product.
 */
public class Inventory {

    private final Map<String, SkuDetails> skus = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skus.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skus.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
