package com.daltavio.callbot.purchasing;

/**
 * Billing stand-in (see IabHelper): a product bought from the store, with the payload the app gave
 * the purchase and the store's token for it.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String sku, String developerPayload, String token) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
