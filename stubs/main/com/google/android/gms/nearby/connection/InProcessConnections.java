/*
 * Stand-in for play-services-nearby (not served by any registry): Nearby Connections within one
 * process. Each GoogleApiClient that adds Nearby.CONNECTIONS_API gets one endpoint. A static
 * registry holds the endpoints that advertise or discover, so two clients in one process find
 * each other, connect once both sides accept, and pass byte and file payloads. Callbacks run on
 * each client's looper. There is no radio: nothing outside this process is seen.
 */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.zenrolia.stubs.InProcessApiClient;
import com.zenrolia.stubs.InProcessPendingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InProcessConnections implements Connections {
    private static final String TAG = "NearbyStandIn";

    private static final Api.ClientKey<Endpoint> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Nearby.CONNECTIONS_API",
            new Api.AbstractClientBuilder<Endpoint, Api.ApiOptions.NoOptions>() {
                @Override
                public Endpoint buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                            ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
                    return new Endpoint(context, looper, connectionCallbacks);
                }
            }, CLIENT_KEY);

    /** Endpoints that advertise or discover, guarded by the class lock. */
    private static final List<Endpoint> registry = new ArrayList<>();
    private static int nextEndpoint = 1;

    /** One side of a connection between two endpoints. */
    private static final class Link {
        final Endpoint remote;
        final ConnectionLifecycleCallback lifecycleCallback;
        PayloadCallback payloadCallback;
        boolean accepted;
        boolean connected;

        Link(Endpoint remote, ConnectionLifecycleCallback lifecycleCallback) {
            this.remote = remote;
            this.lifecycleCallback = lifecycleCallback;
        }
    }

    static final class Endpoint extends InProcessApiClient {
        final String id;
        String name;
        String advertisedServiceId;
        ConnectionLifecycleCallback advertisingCallback;
        String discoveredServiceId;
        EndpointDiscoveryCallback discoveryCallback;
        final Map<String, Link> links = new HashMap<>();

        Endpoint(Context context, Looper looper, ConnectionCallbacks connectionCallbacks) {
            super(context, looper, connectionCallbacks);
            synchronized (InProcessConnections.class) {
                id = String.format("E%03d", nextEndpoint++);
            }
        }

        void post(Runnable r) {
            handler.post(r);
        }

        /** The GoogleApiClient disconnected: leave the registry, end every connection. */
        @Override
        protected void onDisconnect() {
            synchronized (InProcessConnections.class) {
                registry.remove(this);
                if (advertisedServiceId != null) {
                    for (Endpoint e : registry) {
                        final EndpointDiscoveryCallback cb = e.discoveryCallback;
                        if (cb != null && advertisedServiceId.equals(e.discoveredServiceId)) {
                            e.post(() -> cb.onEndpointLost(id));
                        }
                    }
                }
                for (String remoteId : new ArrayList<>(links.keySet())) {
                    unlink(this, remoteId);
                }
                advertisedServiceId = null;
                advertisingCallback = null;
                discoveredServiceId = null;
                discoveryCallback = null;
            }
        }
    }

    private static final class AdvertisingResult implements StartAdvertisingResult {
        private final Status status;
        private final String localEndpointName;

        AdvertisingResult(Status status, String localEndpointName) {
            this.status = status;
            this.localEndpointName = localEndpointName;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getLocalEndpointName() {
            return localEndpointName;
        }
    }

    private static Endpoint endpoint(GoogleApiClient apiClient) {
        try {
            Endpoint e = apiClient.getClient(CLIENT_KEY);
            return e != null && e.isConnected() ? e : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static Looper looper(Endpoint e) {
        return e != null ? e.looper() : Looper.getMainLooper();
    }

    private static PendingResult<Status> status(Endpoint e, Status status) {
        return InProcessPendingResult.ofStatus(looper(e), status);
    }

    private static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");

    @Override
    public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient apiClient, final String name, final String serviceId,
                                                                  ConnectionLifecycleCallback connectionLifecycleCallback,
                                                                  AdvertisingOptions options) {
        final Endpoint self = endpoint(apiClient);
        if (self == null) {
            return InProcessPendingResult.of(looper(null), (StartAdvertisingResult) new AdvertisingResult(NOT_CONNECTED, name),
                    s -> new AdvertisingResult(s, name));
        }
        synchronized (InProcessConnections.class) {
            // A repeated call replaces the name, service id and callback and succeeds; the library
            // answers STATUS_ALREADY_ADVERTISING while advertising is on.
            self.name = name;
            self.advertisedServiceId = serviceId;
            self.advertisingCallback = connectionLifecycleCallback;
            if (!registry.contains(self)) registry.add(self);
            for (Endpoint e : registry) {
                final EndpointDiscoveryCallback cb = e.discoveryCallback;
                if (e != self && cb != null && serviceId.equals(e.discoveredServiceId)) {
                    e.post(() -> cb.onEndpointFound(self.id, new DiscoveredEndpointInfo(serviceId, name)));
                }
            }
        }
        return InProcessPendingResult.of(looper(self), (StartAdvertisingResult) new AdvertisingResult(Status.RESULT_SUCCESS, name),
                s -> new AdvertisingResult(s, name));
    }

    @Override
    public PendingResult<Status> startDiscovery(GoogleApiClient apiClient, final String serviceId,
                                                final EndpointDiscoveryCallback endpointDiscoveryCallback, DiscoveryOptions options) {
        Endpoint self = endpoint(apiClient);
        if (self == null) return status(null, NOT_CONNECTED);
        synchronized (InProcessConnections.class) {
            // A repeated call likewise replaces the service id and callback and succeeds; the
            // library answers STATUS_ALREADY_DISCOVERING while discovery runs.
            self.discoveredServiceId = serviceId;
            self.discoveryCallback = endpointDiscoveryCallback;
            if (!registry.contains(self)) registry.add(self);
            for (Endpoint e : registry) {
                if (e != self && serviceId.equals(e.advertisedServiceId)) {
                    final String id = e.id;
                    final String name = e.name;
                    self.post(() -> endpointDiscoveryCallback.onEndpointFound(id, new DiscoveredEndpointInfo(serviceId, name)));
                }
            }
        }
        return status(self, Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> requestConnection(GoogleApiClient apiClient, final String name, String endpointId,
                                                   final ConnectionLifecycleCallback connectionLifecycleCallback) {
        final Endpoint self = endpoint(apiClient);
        if (self == null) return status(null, NOT_CONNECTED);
        synchronized (InProcessConnections.class) {
            Endpoint remote = null;
            for (Endpoint e : registry) {
                if (e.id.equals(endpointId) && e.advertisingCallback != null) remote = e;
            }
            if (remote == null) {
                return status(self, new Status(CommonStatusCodes.ERROR, "Endpoint " + endpointId + " is not advertising"));
            }
            Link existing = self.links.get(remote.id);
            if (existing != null) {
                return existing.connected
                        ? status(self, new Status(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT, "Already connected to " + endpointId))
                        : status(self, new Status(CommonStatusCodes.ERROR, "A connection with " + endpointId + " is being set up"));
            }
            self.links.put(remote.id, new Link(remote, connectionLifecycleCallback));
            final ConnectionLifecycleCallback remoteCallback = remote.advertisingCallback;
            remote.links.put(self.id, new Link(self, remoteCallback));
            final String remoteId = remote.id;
            final String remoteName = remote.name;
            self.post(() -> connectionLifecycleCallback.onConnectionInitiated(remoteId, new ConnectionInfo(remoteName)));
            remote.post(() -> remoteCallback.onConnectionInitiated(self.id, new ConnectionInfo(name)));
        }
        return status(self, Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> acceptConnection(GoogleApiClient apiClient, String endpointId, PayloadCallback payloadCallback) {
        final Endpoint self = endpoint(apiClient);
        if (self == null) return status(null, NOT_CONNECTED);
        synchronized (InProcessConnections.class) {
            final Link mine = self.links.get(endpointId);
            if (mine == null) {
                return status(self, new Status(CommonStatusCodes.ERROR, "No connection with " + endpointId + " to accept"));
            }
            mine.payloadCallback = payloadCallback;
            mine.accepted = true;
            final Link theirs = mine.remote.links.get(self.id);
            if (theirs != null && theirs.accepted && !mine.connected) {
                mine.connected = true;
                theirs.connected = true;
                final ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
                self.post(() -> mine.lifecycleCallback.onConnectionResult(endpointId, ok));
                mine.remote.post(() -> theirs.lifecycleCallback.onConnectionResult(self.id, ok));
            }
        }
        return status(self, Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> sendPayload(GoogleApiClient apiClient, List<String> endpointIds, Payload payload) {
        final Endpoint self = endpoint(apiClient);
        if (self == null) return status(null, NOT_CONNECTED);
        boolean allSent = true;
        synchronized (InProcessConnections.class) {
            for (String endpointId : endpointIds) {
                Link mine = self.links.get(endpointId);
                final Link theirs = mine == null ? null : mine.remote.links.get(self.id);
                if (mine == null || !mine.connected || theirs == null || theirs.payloadCallback == null) {
                    allSent = false;
                    continue;
                }
                File copy = null;
                if (payload.getType() == Payload.Type.FILE) {
                    try {
                        // The file is copied in full before sendPayload returns; the library
                        // transfers it in the background.
                        copy = copyForReceiver(payload, mine.remote.context());
                    } catch (IOException e) {
                        Log.e(TAG, "Could not hand file payload to " + endpointId, e);
                        allSent = false;
                        continue;
                    }
                }
                final Payload received = Payload.received(payload.getId(), payload.asBytes(), copy);
                final PayloadCallback cb = theirs.payloadCallback;
                // Only the receiver is told, with one SUCCESS update after the whole payload; the
                // library also gives transfer updates to the sender's PayloadCallback and sends
                // IN_PROGRESS updates while data moves.
                mine.remote.post(() -> {
                    cb.onPayloadReceived(self.id, received);
                    cb.onPayloadTransferUpdate(self.id, new PayloadTransferUpdate(received.getId(), PayloadTransferUpdate.Status.SUCCESS));
                });
            }
        }
        return status(self, allSent ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "Not connected to every endpoint"));
    }

    /** The receiver gets its own copy of a file payload, in its cache folder. */
    private static File copyForReceiver(Payload payload, Context receiver) throws IOException {
        File dir = new File(receiver.getCacheDir(), "nearby");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File copy = new File(dir, Long.toString(payload.getId()));
        try (InputStream in = new FileInputStream(payload.javaFile()); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }

    @Override
    public void disconnectFromEndpoint(GoogleApiClient apiClient, String endpointId) {
        Endpoint self = endpoint(apiClient);
        if (self == null) return;
        synchronized (InProcessConnections.class) {
            unlink(self, endpointId);
        }
    }

    /** Ends the connection of self with remoteId; the other side is told onDisconnected. */
    private static void unlink(final Endpoint self, String remoteId) {
        Link mine = self.links.remove(remoteId);
        if (mine == null) return;
        final Link theirs = mine.remote.links.remove(self.id);
        if (theirs != null && theirs.lifecycleCallback != null) {
            mine.remote.post(() -> theirs.lifecycleCallback.onDisconnected(self.id));
        }
    }
}
