/*
 * Stand-in for Google Play Billing (not served by any registry): the client the app builds. There
 * is no Play Store here, so it answers unpaid: the connection is set up with OK, subscriptions are
 * reported supported, queries give empty lists and a purchase flow ends with ITEM_UNAVAILABLE.
 * Only a test may put purchases in place, through setTestPurchases, and products on offer, through
 * setTestProducts; getLastBillingFlowOfferToken tells a test which offer a flow was launched for.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private static List<Purchase> testPurchases = Collections.emptyList();

    /**
     * For tests only: the purchases that queryPurchasesAsync reports from now on. Nothing in the
     * app calls this.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? Collections.<Purchase>emptyList() : new ArrayList<>(purchases);
    }

    private static List<ProductDetails> testProducts = Collections.emptyList();
    private static String lastBillingFlowOfferToken;

    /** For tests only: the products that queryProductDetailsAsync reports from now on. */
    public static void setTestProducts(List<ProductDetails> products) {
        testProducts = products == null ? Collections.<ProductDetails>emptyList() : new ArrayList<>(products);
        lastBillingFlowOfferToken = null;
    }

    /** For tests only: the offer token of the last launched billing flow, or null. */
    public static String getLastBillingFlowOfferToken() {
        return lastBillingFlowOfferToken;
    }

    /**
     * The context is ignored; Play Billing's newBuilder keeps it to reach the Play Store app.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Does nothing here, while in Play Billing it makes the client reconnect by itself after
         * the service disconnects.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    // Play Billing calls its listeners on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * Any feature string gets OK, with no check of the device or store as Play Billing makes.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>(testPurchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(new ArrayList<>(testProducts))));
    }

    /**
     * Answers OK for any params, without sending the purchase token to a store as Play Billing
     * does.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastBillingFlowOfferToken = params.productDetailsParamsList.get(0).offerToken;
        final BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No Play Store: nothing can be bought");
        if (listener != null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        }
        return result;
    }
}
