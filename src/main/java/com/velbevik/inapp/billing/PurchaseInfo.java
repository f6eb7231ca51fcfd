/*
 * Immutable holder of the sku that one purchase was made for.
 */
package com.velbevik.inapp.billing;

/**
 * One completed purchase.
 */
public final class PurchaseInfo {
    private final String sku;

    public PurchaseInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
