/*
 * Stand-in for play-services-nearby (not served by any registry): the entry point of Nearby
 * Connections. The API connects to an in-process stand-in (see
 * connection/InProcessConnections.java) instead of Google Play services.
 */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.InProcessConnections;

public final class Nearby {
    public static final Api<Api.ApiOptions.NoOptions> CONNECTIONS_API = InProcessConnections.API;
    public static final Connections Connections = new InProcessConnections();

    private Nearby() {
    }
}
