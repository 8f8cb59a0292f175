/*
 * Stand-in for Google Play services, the on-device host program, under Robolectric (a shadow,
 * compiled with the tests): every availability check answers SUCCESS (0), so
 * GoogleApiAvailability, GoogleApiClient and the Cast and Nearby stand-ins see Play services
 * present. Listed in robolectric.properties as shadows=<this class>.
 */
package com.zenrolia.songbook.shadows;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Ignores minApkVersion, which the real method checks the installed version against.
 */
@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return 0;
    }
}
