/*
 * Stand-in for play-services-cast (not served by any registry): the Cast API the app connects to
 * through a GoogleApiClient. It connects to an in-process stand-in device (CastClient) instead of
 * Google Play services: launching the receiver application always succeeds, and media loaded on it
 * are fetched from their URL for real (see RemoteMediaPlayer).
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.zenrolia.stubs.InProcessPendingResult;

import java.io.IOException;

public final class Cast {

    /** Set in the connection hint of onConnected when the receiver application has stopped. */
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<>("Cast.API",
            new Api.AbstractClientBuilder<CastClient, CastOptions>() {
                @Override
                public CastClient buildClient(Context context, Looper looper, ClientSettings settings, CastOptions options,
                                              ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
                    return new CastClient(context, looper, connectionCallbacks, options);
                }
            }, CastClient.KEY);

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient apiClient, String applicationId, boolean relaunchIfRunning) {
            // relaunchIfRunning is ignored: every call starts a new session, even while an
            // application runs, where Play services joins the running one when the flag is false.
            CastClient client = CastClient.of(apiClient);
            if (client == null) {
                return InProcessPendingResult.of(Looper.getMainLooper(),
                        (ApplicationConnectionResult) new CastClient.LaunchResult(CastClient.NOT_CONNECTED, null, null),
                        s -> new CastClient.LaunchResult(s, null, null));
            }
            return client.launchApplication(applicationId);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient apiClient, String sessionId) {
            CastClient client = CastClient.of(apiClient);
            if (client == null) return InProcessPendingResult.ofStatus(Looper.getMainLooper(), CastClient.NOT_CONNECTED);
            return client.stopApplication(sessionId);
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace, MessageReceivedCallback callbacks) throws IOException {
            CastClient client = CastClient.of(apiClient);
            if (client == null) throw new IOException("Not connected to a Cast device");
            client.setMessageReceivedCallbacks(namespace, callbacks);
        }
    };

    private Cast() {
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient apiClient, String applicationId, boolean relaunchIfRunning);

        PendingResult<Status> stopApplication(GoogleApiClient apiClient, String sessionId);

        void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace, MessageReceivedCallback callbacks) throws IOException;
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    /** Receives the messages a receiver application sends in one namespace. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, castListener);
            }
        }
    }

    static Status error(String message) {
        return new Status(CommonStatusCodes.ERROR, message);
    }
}
