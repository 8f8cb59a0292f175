/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): makes the
 * credentials of a client.
 */
package com.owncloud.android.lib.common;

public class OwnCloudCredentialsFactory {
    private OwnCloudCredentialsFactory() {
    }

    public static OwnCloudCredentials newBasicCredentials(String username, String password) {
        return new OwnCloudCredentials(username, password);
    }
}
