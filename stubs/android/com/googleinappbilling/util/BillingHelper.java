// Stand-in for the Google Play in-app billing helper library (com.googleinappbilling.util), which
// is not part of this project and whose store is not reachable from this build: it knows no
// products and never takes a payment, so every purchase flow ends unpaid.
package com.googleinappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingHelper {

    private static final String TAG = "BillingHelper";

    /** Told how a purchase flow ended; purchase is null when nothing was bought. */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean success, Purchase purchase);
    }

    /** The same callback under the name SettingsActivity uses. */
    public interface BillingListener extends PurchaseListener {
    }

    private boolean disposed;

    public BillingHelper(Context context) {
    }

    /** No product is known to the stand-in. */
    public InAppProduct getInAppProduct(String productId, boolean subscription) {
        return null;
    }

    /** No product is known, so there is no inventory to report. */
    public Inventory queryInventory(String productId, boolean querySkuDetails) {
        return null;
    }

    /**
     * Starts no store screen: the listener (when given) hears at once that nothing was bought.
     * Throws, like the real helper, once the helper has been disposed.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String itemType,
                                   PurchaseListener listener, String developerPayload) {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed");
        }
        Log.i(TAG, "purchase of " + sku + " (" + itemType + ") refused: no billing service");
        if (listener != null) {
            listener.onPurchaseFinished(false, null);
        }
    }

    /** Never started a store screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing was bought, so there is nothing to consume; the listener hears of no change. */
    public void consume(Purchase purchase, PurchaseListener listener) {
        if (listener != null) {
            listener.onPurchaseFinished(false, purchase);
        }
    }

    /** No flow is ever left running, so there is no mark to clear. */
    public void flagEndAsync() {
    }

    public void dispose() {
        disposed = true;
    }
}
