/*
 * Stand-in for Google Play Billing (not served by any registry): the listener told of purchases made in a billing flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
