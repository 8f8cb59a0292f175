/*
 * Stand-in for play-services-nearby (not served by any registry): the status codes of Nearby
 * Connections that the app tests for.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes extends CommonStatusCodes {
    public static final int STATUS_OK = CommonStatusCodes.SUCCESS;
    public static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;

    private ConnectionsStatusCodes() {
    }
}
