/*
 * Stand-in for Google Play licensing, LVL (not served by any registry): told the answer of a
 * licence check. The stand-in always calls dontAllow.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
