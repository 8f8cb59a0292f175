/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): makes the
 * client of a server address.
 */
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {
    private OwnCloudClientFactory() {
    }

    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        // The context is ignored here, while the library uses it to set up SSL handling.
        return new OwnCloudClient(uri, followRedirects);
    }
}
