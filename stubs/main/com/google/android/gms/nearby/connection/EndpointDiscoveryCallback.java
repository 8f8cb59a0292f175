/*
 * Stand-in for play-services-nearby (not served by any registry): told of advertising endpoints
 * found and lost while discovering.
 */
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
