package com.velbevik.inapp.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * In-app billing. No store service is available to the app, so setup fails, the inventory owns
 * nothing and every purchase flow ends unpaid with response 3 (billing unavailable).
 */
public final class BillingHelper {
    private static final int BILLING_UNAVAILABLE = 3;
    private boolean disposed;

    public interface OnSetupFinishedListener {
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(PurchaseResult result, PurchaseInfo purchase);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }

    public void checkSetup() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed");
        }
    }

    public BillingInventory queryInventory() {
        checkSetup();
        return new BillingInventory();
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseListener listener) {
        checkSetup();
        listener.onPurchaseFinished(new PurchaseResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
