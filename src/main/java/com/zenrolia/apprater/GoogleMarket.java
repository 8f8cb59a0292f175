/*
 * Points a market: scheme details link at this app's package name, for a store app to open.
 */
package com.zenrolia.apprater;

import android.content.Context;
import android.net.Uri;

/**
 * The app's page in the Google Play store.
 */
public class GoogleMarket implements Market {

    @Override
    public Uri getMarketURI(Context context) {
        return Uri.parse("market://details?id=" + context.getPackageName());
    }

}
