/*
 * Contract for objects that build a Uri from a Context through getMarketURI.
 */
package com.zenrolia.apprater;

import android.content.Context;
import android.net.Uri;

public interface Market {

    public Uri getMarketURI(Context cntxt);

}
