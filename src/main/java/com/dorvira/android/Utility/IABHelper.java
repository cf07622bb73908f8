/*
 * Runs a one-item in-app purchase through the IabHelper held by the application object, then
 * consumes the bought item and reports a numeric code to the caller's listener. onFinished
 * receives 0 after consumption completes, -1 when the purchase fails and -2 when an exception
 * interrupts the flow. The listener is never called if the application has no helper or if the
 * purchase comes back for a different SKU.
 */
package com.dorvira.android.Utility;

import android.app.Activity;
import android.widget.Toast;

import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.iab.util.IabHelper;
import com.dorvira.android.iab.util.IabResult;
import com.dorvira.android.iab.util.Purchase;

public class IABHelper {
    /**
     * Request code handed to launchPurchaseFlow for this flow.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    public interface PurchaseFinishedListener {
        void onFinished(String sku, int resultCode);
    }

    public static void startPurchase(Activity activity, String itemSku, PurchaseFinishedListener purchaseFinishedListener) {
        try {
            if (((DorviRaApplication) activity.getApplication()).iabHelper != null) {
                ((DorviRaApplication) activity.getApplication()).iabHelper.launchPurchaseFlow(activity, itemSku,
                        PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                                if (iabResult.isFailure()) {
                                    // Failure is checked first, so purchase is only read on
                                    // success.
                                    purchaseFinishedListener.onFinished(itemSku, -1);
                                } else if (purchase.getSku().equals(itemSku)) {
                                    try {
                                        ((DorviRaApplication) activity.getApplication()).iabHelper.consumeAsync(purchase,
                                                new IabHelper.OnConsumeFinishedListener() {
                                                    @Override
                                                    public void onConsumeFinished(Purchase consumedPurchase,
                                                            IabResult consumeResult) {
                                                        // The consume result is not inspected, so 0 is
                                                        // reported whether or not consumption succeeded.
                                                        purchaseFinishedListener.onFinished(itemSku, 0);
                                                    }
                                                });
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                        // consumeAsync refused because another asynchronous
                                        // operation was in progress, and the caller gets -2.
                                        purchaseFinishedListener.onFinished(itemSku, -2);
                                        ((DorviRaApplication) activity.getApplication()).iabHelper.flagEndAsync();
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Exceptions thrown while starting the flow end here and are reported as -2.
            e.printStackTrace();
            ((DorviRaApplication) activity.getApplication()).iabHelper.flagEndAsync();
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, "Exception occurred:" + e.getMessage(), 1).show();
            purchaseFinishedListener.onFinished(itemSku, -2);
        }
    }
}
