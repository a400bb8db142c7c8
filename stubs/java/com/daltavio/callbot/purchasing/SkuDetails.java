package com.daltavio.callbot.purchasing;

/**
 * Billing stand-in (see IabHelper): one product of the store's catalogue.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getType() {
        return IabHelper.ITEM_TYPE_INAPP;
    }
}
