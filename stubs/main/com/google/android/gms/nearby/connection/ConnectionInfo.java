/*
 * Stand-in for play-services-nearby (not served by any registry): what onConnectionInitiated is
 * told about the other endpoint.
 */
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;

    ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
