/*
 * Stand-in for play-services-cast (not served by any registry): the in-process Cast device a
 * GoogleApiClient with Cast.API connects to. It runs one receiver application at a time and
 * fetches the media loaded on it from their URL, as a receiver would.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.zenrolia.stubs.InProcessApiClient;
import com.zenrolia.stubs.InProcessPendingResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CastClient extends InProcessApiClient {
    private static final String TAG = "CastStandIn";

    static final Api.ClientKey<CastClient> KEY = new Api.ClientKey<>();
    static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED, "Not connected to a Cast device");

    /**
     * Of the options only castDevice is read, for logging; castListener is never called, so
     * onApplicationDisconnected never fires as it would in Play services when the receiver stops.
     */
    private final Cast.CastOptions options;
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
    private volatile String sessionId;

    CastClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, Cast.CastOptions options) {
        super(context, looper, connectionCallbacks);
        this.options = options;
    }

    static CastClient of(GoogleApiClient apiClient) {
        try {
            CastClient client = apiClient.getClient(KEY);
            return client != null && client.isConnected() ? client : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onDisconnect() {
        if (sessionId != null) {
            CastScreen.show(null);
        }
        sessionId = null;
        messageCallbacks.clear();
    }

    static final class LaunchResult implements Cast.ApplicationConnectionResult {
        private final Status status;
        private final ApplicationMetadata metadata;
        private final String sessionId;

        LaunchResult(Status status, ApplicationMetadata metadata, String sessionId) {
            this.status = status;
            this.metadata = metadata;
            this.sessionId = sessionId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return metadata;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        /**
         * Always empty, where Play services reports the status text the receiver application sets.
         */
        @Override
        public String getApplicationStatus() {
            return "";
        }

        @Override
        public boolean getWasLaunched() {
            return status.isSuccess();
        }
    }

    PendingResult<Cast.ApplicationConnectionResult> launchApplication(String applicationId) {
        sessionId = UUID.randomUUID().toString();
        Log.v(TAG, "Cast device " + options.castDevice + " launched " + applicationId);
        // The metadata name is the application id itself, where Play services gives the receiver
        // application's own name.
        return InProcessPendingResult.of(looper(),
                (Cast.ApplicationConnectionResult) new LaunchResult(Status.RESULT_SUCCESS, new ApplicationMetadata(applicationId), sessionId),
                s -> new LaunchResult(s, null, null));
    }

    PendingResult<Status> stopApplication(String sessionId) {
        this.sessionId = null;
        CastScreen.show(null);
        return InProcessPendingResult.ofStatus(looper(), Status.RESULT_SUCCESS);
    }

    void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
        messageCallbacks.put(namespace, callbacks);
    }

    boolean isApplicationRunning() {
        return sessionId != null;
    }

    /**
     * Fetches the media URL on a background thread as the receiver would, then completes the
     * result: success when the URL answered 200 with content.
     */
    void load(final MediaInfo mediaInfo, final InProcessPendingResult<RemoteMediaPlayer.MediaChannelResult> pending) {
        final String loadSession = sessionId;
        new Thread(() -> {
            Status status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mediaInfo.contentId).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    status = Cast.error("Media URL answered HTTP " + code);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    Log.v(TAG, "Cast device " + options.castDevice + " shows " + bytes.size() + " bytes of "
                            + connection.getContentType() + " from " + mediaInfo.contentId);
                    status = bytes.size() > 0 ? Status.RESULT_SUCCESS : Cast.error("Media URL gave no content");
                    // a receiver application stopped meanwhile shows nothing
                    if (status.isSuccess() && loadSession != null && loadSession.equals(sessionId)) {
                        CastScreen.show(new CastScreen.Shown(mediaInfo.contentId, connection.getContentType(), bytes.toByteArray()));
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Cast device could not load " + mediaInfo.contentId, e);
                status = Cast.error("Could not load media: " + e);
            }
            pending.setResult(new RemoteMediaPlayer.ChannelResult(status));
        }, "CastStandIn-load").start();
    }
}
