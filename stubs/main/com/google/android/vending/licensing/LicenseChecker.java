/*
 * Stand-in for Google Play licensing, LVL (not served by any registry): the licence checker. There
 * is no Google Play licensing server here, and the stand-in server always refuses: checkAccess
 * answers dontAllow(Policy.NOT_LICENSED), posted to the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Arguments are ignored; the library throws IllegalArgumentException for a key it cannot
     * decode.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    /** Drops answers not yet delivered. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
