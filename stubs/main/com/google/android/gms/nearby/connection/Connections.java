/*
 * Stand-in for play-services-nearby (not served by any registry): the Nearby Connections calls
 * the app makes through a GoogleApiClient. Nearby.Connections is the in-process implementation.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Declares only the Nearby Connections calls the app makes, each taking a GoogleApiClient; the
 * Play services interface also has calls such as stopAdvertising, stopDiscovery and
 * rejectConnection.
 */
public interface Connections {

    interface StartAdvertisingResult extends Result {
        String getLocalEndpointName();
    }

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient apiClient, String name, String serviceId,
                                                           ConnectionLifecycleCallback connectionLifecycleCallback,
                                                           AdvertisingOptions options);

    PendingResult<Status> startDiscovery(GoogleApiClient apiClient, String serviceId,
                                         EndpointDiscoveryCallback endpointDiscoveryCallback, DiscoveryOptions options);

    PendingResult<Status> requestConnection(GoogleApiClient apiClient, String name, String endpointId,
                                            ConnectionLifecycleCallback connectionLifecycleCallback);

    PendingResult<Status> acceptConnection(GoogleApiClient apiClient, String endpointId, PayloadCallback payloadCallback);

    PendingResult<Status> sendPayload(GoogleApiClient apiClient, List<String> endpointIds, Payload payload);

    void disconnectFromEndpoint(GoogleApiClient apiClient, String endpointId);
}
