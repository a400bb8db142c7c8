/*
 * Shows what a recorded call will cost and buys it, then starts the call and opens its results.
 * Prices load asynchronously from PurchaseManager, and the button stays disabled until
 * onPricesLoaded picks the product, which onClick hands back to PurchaseManager.purchase.
 * onPurchaseComplete then stores any receipt, logs an analytics event and asks ServicesManager to
 * start the call. If prices or the call fail, onPurchaseError or showPriceError show a dialog and
 * reset the button and spinner so the user can try again. The call field must be set by the caller
 * before the view is created.
 */
package com.daltavio.callbot.call;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavio.callbot.MainActivity;
import com.daltavio.callbot.R;
import com.daltavio.callbot.data.PurchaseManager;
import com.daltavio.callbot.data.ServicesManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.purchasing.Purchase;
import com.daltavio.callbot.purchasing.SkuDetails;
import com.daltavio.callbot.results.ResultFragment;
import com.daltavio.callbot.util.DebugUtil;

public class PurchaseFragment extends Fragment implements View.OnClickListener, PurchaseManager.PurchaseListener {
    /**
     * Filled in by RecordFragment.approve before this fragment is shown; its toCall count drives
     * both the instruction text and the price tier.
     */
    public Call call;
    /**
     * Stays null in the free case, and is also null if a tiered product could not be found.
     */
    private SkuDetails product;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the previous screen left in the shared container so only this layout
        // shows.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.call_purchase, container, false);

        TextView instructions = (TextView) view.findViewById(R.id.instruction);
        // Replaces the first "@" placeholder in the layout text with the contact count, so a count
        // of 35 reads as "35".
        instructions.setText(instructions.getText().toString().replaceFirst("@", (call.toCall + "")));

        view.findViewById(R.id.instruction2).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.button).setOnClickListener(this);
        // Disabled until onPricesLoaded runs, so a tap can't buy before product has been chosen.
        view.findViewById(R.id.button).setEnabled(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads prices here rather than in onCreateView, so getView() and getActivity() are
        // available when the callback arrives.
        loadPrices();
    }

    private void loadPrices() {
        PurchaseManager purchases = PurchaseManager.getInstance();
        // Passes this fragment as the listener; PurchaseManager answers through onPricesLoaded.
        purchases.loadPrices(this);
    }

    @Override
    public void onPricesLoaded() {
        // The button is enabled first; showPriceError disables it again when no product is found.
        getView().findViewById(R.id.button).setEnabled(true);
        getView().findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

        TextView pricing = (TextView) getView().findViewById(R.id.instruction2);

        PurchaseManager purchases = PurchaseManager.getInstance();
        SettingsManager settings = SettingsManager.getInstance();

        // There are three cases: the free allowance covers every contact, the contacts exceed the
        // allowance, or the trial is used up. Whatever ends up in product is what onClick buys, so
        // the free case leaves it null and the call starts without a purchase.
        if (!settings.trialUsed && settings.freeCalls >= this.call.toCall) {
            SkuDetails nextProduct = purchases.getProduct("20_calls");
            // Fallback text shown only when the 20-contact product isn't in the loaded price list.
            String price = "$.99";
            if (nextProduct != null) {
                price = nextProduct.getPrice();
            }
            pricing.setText("This call will be free. Your next call will cost " + price + " per 20 contacts.");
        } else if (!settings.trialUsed && this.call.toCall > settings.freeCalls) {
            // Only contacts beyond the free allowance are priced: with 20 free and 35 contacts,
            // the tier is looked up for 15.
            int tier = purchases.getTier(this.call.toCall - settings.freeCalls);

            // The product id is the tier followed by "_calls", so a tier of 20 gives "20_calls".
            product = purchases.getProduct(tier + "_calls");
            if (product != null) {
                String price = product.getPrice();
                pricing.setText("Your first " + settings.freeCalls + " contacts are free. Since this call has more contacts it will cost " + price + ".");
            } else {
                showPriceError();
            }
        } else if (settings.trialUsed) {
            // With the trial spent, every contact counts toward the tier.
            int tier = purchases.getTier(this.call.toCall);

            product = purchases.getProduct(tier + "_calls");
            if (product != null) {
                String price = product.getPrice();
                pricing.setText("This call will cost " + price + " to complete.");
            } else {
                showPriceError();
            }
        }

        // Made visible even when showPriceError ran, so the spot may still show its layout text.
        pricing.setVisibility(View.VISIBLE);
    }

    /**
     * Reports a missing product; the dialog button retries loadPrices, which calls onPricesLoaded
     * again.
     */
    private void showPriceError() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.price_error_title)
                .setMessage(R.string.price_error_body)
                .setPositiveButton(R.string.price_error_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPrices();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        getView().findViewById(R.id.button).setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button) {
            // The spinner shows and the button is disabled while the purchase runs, which blocks a
            // second purchase from a repeat tap.
            getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.button).setEnabled(false);

            PurchaseManager purchases = PurchaseManager.getInstance();
            // product may be null in the free case; the listener is called back with
            // onPurchaseComplete or onPurchaseError.
            purchases.purchase(this.call, product, this);
        }
    }

    @Override
    public void onPurchaseComplete(final Purchase purchase) {
        // A null purchase means the call is covered by the free allowance, so no receipt is
        // attached.
        if (purchase != null) {
            this.call.receipt = purchase.getToken();
        }
        // Analytics failures are caught and logged so they never stop the call from starting.
        try {
            if (purchase != null) {
                Bundle parameters = new Bundle();
                parameters.putString("fb_currency", "USD");
                parameters.putInt("fb_num_items", this.call.toCall);
                parameters.putString("fb_content_type", "call");
                parameters.putString("fb_content_id", purchase.getSku());

                MainActivity.getInstance().getFBLogger().logEvent("fb_mobile_purchase", 0.99, parameters);
            } else {
                Bundle parameters = new Bundle();
                parameters.putString("fb_currency", "USD");
                parameters.putInt("fb_num_items", this.call.toCall);
                parameters.putString("fb_content_type", "trial");
                // With no SKU on a free call, the contact count is used as the content id.
                parameters.putString("fb_content_id", this.call.toCall + "");

                MainActivity.getInstance().getFBLogger().logEvent("fb_mobile_spent_credits", 0.99, parameters);
            }
        } catch (Exception e) {
            DebugUtil.logError(e);
        }

        ServicesManager services = ServicesManager.getInstance();
        // The receipt set above travels with the call.
        services.startCall(this.call, new ServicesManager.ServiceHandler<Call>() {
            @Override
            public void onSuccess(Call call) {
                // The purchase is consumed only in onSuccess, after the call has started.
                if (purchase != null) {
                    PurchaseManager purchases = PurchaseManager.getInstance();
                    purchases.consume(purchase);
                }
                ResultFragment fragment = new ResultFragment();
                fragment.call = call;
                // Clears the back stack so Back doesn't return to the record or purchase screens.
                MainActivity.getInstance().clearStack();
                MainActivity.getInstance().showFragment(fragment);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Reuses the purchase error path so the same dialog and button reset apply when
                // the call fails to start.
                PurchaseFragment.this.onPurchaseError();
            }
        });
    }

    @Override
    public void onPurchaseError() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.purchase_error_title)
                .setMessage(R.string.purchase_error_body)
                .setPositiveButton(R.string.purchase_error_button, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // Lets the user tap again after the error; product is kept, so the retry buys the same
        // item.
        getView().findViewById(R.id.button).setEnabled(true);
        getView().findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
    }
}
