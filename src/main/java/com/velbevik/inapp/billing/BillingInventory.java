package com.velbevik.inapp.billing;

/**
 * The purchases the store reports as owned; without a store on the device there are none.
 */
public final class BillingInventory {
}
