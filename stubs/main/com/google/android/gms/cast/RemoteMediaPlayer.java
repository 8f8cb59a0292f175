/*
 * Stand-in for play-services-cast (not served by any registry): the media channel to the receiver
 * application. load makes the in-process stand-in device fetch the media URL for real.
 */
package com.google.android.gms.cast;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.zenrolia.stubs.InProcessPendingResult;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface MediaChannelResult extends Result {
    }

    static final class ChannelResult implements MediaChannelResult {
        private final Status status;

        ChannelResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** The stand-in device sends no media messages, so there is nothing to handle. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * Answers from the running state alone; the library sends a status request to the receiver and
     * completes when it replies.
     */
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
        CastClient client = CastClient.of(apiClient);
        Status status = client == null ? CastClient.NOT_CONNECTED
                : client.isApplicationRunning() ? Status.RESULT_SUCCESS : Cast.error("No receiver application running");
        return InProcessPendingResult.of(client == null ? Looper.getMainLooper() : client.looper(),
                (MediaChannelResult) new ChannelResult(status), ChannelResult::new);
    }

    /**
     * autoplay is ignored here; the library passes it to the receiver, which then starts playback.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay) {
        CastClient client = CastClient.of(apiClient);
        if (client == null || !client.isApplicationRunning()) {
            Status status = client == null ? CastClient.NOT_CONNECTED : Cast.error("No receiver application running");
            return InProcessPendingResult.of(client == null ? Looper.getMainLooper() : client.looper(),
                    (MediaChannelResult) new ChannelResult(status), ChannelResult::new);
        }
        InProcessPendingResult<MediaChannelResult> pending = new InProcessPendingResult<>(client.looper(), ChannelResult::new);
        client.load(mediaInfo, pending);
        return pending;
    }
}
