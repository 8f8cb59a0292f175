/*
 * Stand-in for Google Play licensing, LVL (not served by any registry): the policy a licence
 * checker applies, and the reason it gives for refusing.
 */
package com.google.android.vending.licensing;

public interface Policy {
    /** The reason given to dontAllow: the server says the app is not licensed. */
    int NOT_LICENSED = 0x0231;
}
