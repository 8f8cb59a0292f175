/*
 * Stand-in for Google Play Billing (not served by any registry): the listener of
 * BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /**
     * Never called by the stub BillingClient.
     */
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
