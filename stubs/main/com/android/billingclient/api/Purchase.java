/*
 * Stand-in for Google Play Billing (not served by any registry): a purchase. The stand-in store
 * never makes one; only a test creates them, for BillingClient.setTestPurchases.
 */
package com.android.billingclient.api;

/**
 * Built from three fields, not from the store's JSON and signature as in Play Billing.
 */
public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final boolean acknowledged;

    /** For tests only, with BillingClient.setTestPurchases. */
    public Purchase(String orderId, String purchaseToken, boolean acknowledged) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
