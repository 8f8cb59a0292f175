/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): sends a
 * file in chunks to an upload session: each chunk is a PUT to the session's upload URL with its
 * Content-Range; the answer to the last one is the uploaded item.
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.http.GraphTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ChunkedUploadProvider<UploadType> {
    /** Graph takes chunks in multiples of 320 KiB. */
    private static final int CHUNK_SIZE = 5 * 320 * 1024;

    private final UploadSession uploadSession;
    private final InputStream inputStream;
    private final int streamSize;
    private final Class<UploadType> uploadTypeClass;

    /**
     * The client is not kept in this stub, so chunks go straight to GraphTransport instead of
     * through the client as in the SDK.
     */
    public ChunkedUploadProvider(UploadSession uploadSession, IGraphServiceClient client, InputStream inputStream,
                                 int streamSize, Class<UploadType> uploadTypeClass) {
        this.uploadSession = uploadSession;
        this.inputStream = inputStream;
        this.streamSize = streamSize;
        this.uploadTypeClass = uploadTypeClass;
    }

    /** Blocks while it sends, then calls back on the calling thread. options may be null. */
    public void upload(List<?> options, IProgressCallback<UploadType> callback) {
        // The options are ignored in this stub, whereas the SDK adds them to each chunk request.
        UploadType result;
        try {
            if (uploadSession == null || uploadSession.uploadUrl == null)
                throw new ClientException("Upload session has no upload URL", null);
            byte[] buffer = new byte[CHUNK_SIZE];
            long sent = 0;
            byte[] answer = null;
            // An empty file is sent as one empty chunk.
            do {
                int n = read(buffer);
                if (n == 0 && streamSize > 0) throw new IOException("The file is shorter than its size");
                String range = n == 0 ? "bytes */" + streamSize
                        : "bytes " + sent + "-" + (sent + n - 1) + "/" + streamSize;
                answer = GraphTransport.execute("PUT", uploadSession.uploadUrl, Arrays.copyOf(buffer, n), range);
                sent += n;
                callback.progress(sent, streamSize);
            } while (sent < streamSize);
            result = uploadTypeClass.cast(uploadTypeClass == DriveItem.class
                    ? GraphTransport.driveItem(GraphTransport.json(answer)) : null);
        } catch (ClientException e) {
            callback.failure(e);
            return;
        } catch (IOException e) {
            callback.failure(new ClientException("Cannot read the file to upload", e));
            return;
        }
        callback.success(result);
    }

    /** Fills the buffer as far as the stream allows; the count read. */
    private int read(byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int r = inputStream.read(buffer, n, buffer.length - n);
            if (r == -1) break;
            n += r;
        }
        return n;
    }
}
