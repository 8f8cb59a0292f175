/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): sends a
 * file in chunks to an upload session. There is no Graph server here: upload reports failure.
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.GraphServiceClient;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;

import java.io.InputStream;
import java.util.List;

public class ChunkedUploadProvider<UploadType> {
    public ChunkedUploadProvider(UploadSession uploadSession, IGraphServiceClient client, InputStream inputStream,
                                 int streamSize, Class<UploadType> uploadTypeClass) {
    }

    /** Blocks while it sends, then calls back on the calling thread. options may be null. */
    public void upload(List<?> options, IProgressCallback<UploadType> callback) {
        callback.failure(new ClientException(GraphServiceClient.NOT_REACHABLE, null));
    }
}
