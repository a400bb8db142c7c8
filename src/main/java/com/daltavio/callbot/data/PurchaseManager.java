/*
 * Wraps the IabHelper billing helper as a lazily created singleton. Creating it starts an
 * asynchronous billing setup, and loadPrices either waits for that setup or queries the inventory
 * for the fixed list of call-count products, caching the result. purchase hands back a purchase
 * already owned, or else launches the purchase flow with an md5 payload built from the call and
 * checks that payload on return. consume removes a purchase from the cache, and dispose tears
 * everything down. The activity must forward its results through handleActivityResult for purchase
 * flows to finish.
 */
package com.daltavio.callbot.data;

import android.content.Intent;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.purchasing.IabHelper;
import com.daltavio.callbot.purchasing.IabResult;
import com.daltavio.callbot.purchasing.Inventory;
import com.daltavio.callbot.purchasing.Purchase;
import com.daltavio.callbot.purchasing.SkuDetails;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.StringUtil;

import java.util.Arrays;

public class PurchaseManager {

    private static PurchaseManager INSTANCE;

    private IabHelper billingHelper;
    private Inventory inventory;
    /**
     * Set only when setup succeeds; until then loadPrices keeps its listener instead of querying.
     */
    private boolean isReady = false;
    /**
     * Holds one listener only: a second loadPrices call before setup ends replaces the first.
     */
    private PurchaseListener waitingListener;

    public static interface PurchaseListener {
        public void onPricesLoaded();
        public void onPurchaseComplete(Purchase p);
        public void onPurchaseError();
    }

    /**
     * Request code given to launchPurchaseFlow; the matching result returns through
     * handleActivityResult.
     */
    private static final int RC_REQUEST  = 19791977;

    private static String KEY_PART_1 = "YOUR_LICENSE_KEY_PART_1";

    /**
     * Product ids for tiers of 20 to 300 calls in steps of 20, all queried together by loadPrices.
     */
    private static String[] SKUS = {
            "20_calls", "40_calls", "60_calls", "80_calls", "100_calls", "120_calls", "140_calls", "160_calls",
            "180_calls", "200_calls", "220_calls", "240_calls", "260_calls", "280_calls", "300_calls"
    };

    private void connect() {

        // the license key is assembled from three parts
        String key = KEY_PART_1 + MainActivity.getInstance().getResources().getString(R.string.key_part_2) + "YOUR_LICENSE_KEY_PART_3";
        billingHelper = new IabHelper(MainActivity.getInstance(), key);

        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DebugUtil.log("Setup finished.");

                // On failure isReady stays false, so later loadPrices calls keep storing their
                // listener and no query is made.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    DebugUtil.log("UNABLE TO SETUP BILLING!");

                } else {
                    isReady = true;

                    // A listener that asked before setup ended is served now, then cleared.
                    if (waitingListener != null) {
                        loadPrices(waitingListener);
                        waitingListener = null;
                    }
                }
            }
        });
    }

    public void loadPrices(final PurchaseListener listener) {

        // The inventory is fetched once; after that every caller is answered at once from the
        // cached copy.
        if (inventory == null) {

            if (!isReady) {

                // store for later
                waitingListener = listener;

            } else {

                billingHelper.queryInventoryAsync(true, Arrays.asList(SKUS), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        inventory = inv;

                        listener.onPricesLoaded();
                    }

                });
            }

        } else {
            listener.onPricesLoaded();
        }
    }

    /**
     * Null until loadPrices has stored an inventory.
     */
    public SkuDetails getProduct(String sku) {
        return (inventory != null) ? inventory.getSkuDetails(sku) : null;
    }

    /**
     * Rounds count up to a multiple of 20, with 20 as the floor and SettingsManager's maxCalls as
     * the ceiling. 45 gives ceil(2.25) = 3, so 60; 0 gives 0, which is raised to 20; 320 with a
     * maxCalls of 300 gives 300.
     */
    public int getTier(int count) {

        int tierCount = (int)(Math.ceil((float)count / 20.0) * 20.0);

        if (tierCount < 20) {
            tierCount = 20;
        }
        else if (tierCount > SettingsManager.getInstance().maxCalls) {
            tierCount = SettingsManager.getInstance().maxCalls;
        }

        return tierCount;
    }

    /**
     * Joins a fixed prefix, the phone from SettingsManager, the sku and the duration in
     * thousandths rounded down (12.3456 gives 12345), then hashes the result with StringUtil.md5.
     */
    private String getPayload(Call call, SkuDetails product) {

        final int duration = (int)Math.floor(call.duration * 1000.0f);
        final String payloadPlainText = "2000" + SettingsManager.getInstance().phone + product.getSku() + duration;

        return StringUtil.md5(payloadPlainText);
    }

    /**
     * Reads inventory without a check, so loadPrices must have finished first. A null product is
     * reported as complete with a null purchase, and an sku already owned is returned without a
     * new flow.
     */
    public void purchase(Call call, final SkuDetails product, final PurchaseListener listener) {

        if (product == null) {
            listener.onPurchaseComplete(null);
            return;
        }

        Purchase existingPurchase = inventory.getPurchase(product.getSku());
        if (existingPurchase != null) {
            listener.onPurchaseComplete(existingPurchase);
        }
        else {

            final String payload = getPayload(call, product);

            // launch the purchase UI flow; the result arrives in the listener below
            billingHelper.launchPurchaseFlow(MainActivity.getInstance(), product.getSku(), product.getType(), RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {

                    // The purchase fails if the result failed, if the returned payload differs
                    // from the one sent, or if the token is missing or empty. The result is tested
                    // first.
                    if (result.isFailure() || !payload.equals(info.getDeveloperPayload()) || info.getToken() == null || info.getToken().length() == 0) {
                        listener.onPurchaseError();
                    } else {
                        // update inventory
                        inventory.addPurchase(info);

                        listener.onPurchaseComplete(info);
                    }

                }
            }, payload);
        }
    }

    public void consume(final Purchase purchase) {
        billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase pchs, IabResult result) {
                inventory.erasePurchase(pchs.getSku());
            }
        });
    }

    /**
     * Returns the helper's answer on whether it consumed this activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {

        return billingHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    public static void dispose() {
        if (INSTANCE != null) {
            // The helper is released only if connect created one, and the singleton is then
            // dropped.
            if (INSTANCE.billingHelper != null) {
                INSTANCE.billingHelper.dispose();
            }
            INSTANCE.billingHelper = null;
            // The next getInstance() connects again, for the activity that exists then.
            INSTANCE = null;
        }
    }

    /**
     * The first call creates the instance and starts the asynchronous setup.
     */
    public static PurchaseManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PurchaseManager();
            INSTANCE.connect();
        }

        return INSTANCE;
    }

}
