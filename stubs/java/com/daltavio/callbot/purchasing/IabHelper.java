package com.daltavio.callbot.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the app store's in-app billing helper; the store is not rebuilt. Setup succeeds. The
 * catalogue prices each "N_calls" product at $0.99 for every 20 calls, and none is owned. A
 * purchase is answered unpaid (a failed result and no purchase) unless a test's own call to
 * setStorePays(true) has set the store to pay. Consuming succeeds. The licence key is taken and
 * checked against nothing. Every answer comes on the main looper, as the store's does.
 */
public class IabHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static boolean storePays;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: whether the store pays the purchases that follow.
     */
    public static void setStorePays(boolean pays) {
        storePays = pays;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(true)));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            int calls = Integer.parseInt(sku.substring(0, sku.indexOf('_')));
            inventory.addSkuDetails(new SkuDetails(sku, String.format(Locale.US, "$%.2f", calls / 20 * 0.99)));
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(true), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = storePays ? new Purchase(sku, extraData, UUID.randomUUID().toString()) : null;
        handler.post(() -> listener.onIabPurchaseFinished(new IabResult(purchase != null), purchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(true)));
    }

    /**
     * The stand-in's purchase flow answers through its listener, never through an activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
