/*
 * Stand-in for Google Play Billing (not served by any registry): the listener of queryProductDetailsAsync.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
