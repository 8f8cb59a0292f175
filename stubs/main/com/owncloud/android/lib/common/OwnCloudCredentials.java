/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): a user name
 * and password for a server, given to OwnCloudClient.setCredentials.
 */
package com.owncloud.android.lib.common;

/**
 * This is a plain holder here, while in the library this type is an interface with accessors.
 */
public class OwnCloudCredentials {
    final String username;
    final String password;

    OwnCloudCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
