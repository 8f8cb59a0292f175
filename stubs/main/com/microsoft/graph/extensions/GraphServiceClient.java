/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the Graph
 * client. Request builders make the Graph v1.0 request URLs (on the root GraphTransport names);
 * every request is sent through send, on a background thread, and its outcome goes to the callback
 * on that thread.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.http.GraphTransport;

import org.json.JSONObject;

public class GraphServiceClient implements IGraphServiceClient {
    /**
     * Stored but never read in this stub, so no request reaches the authentication provider,
     * unlike the SDK client, which has the provider authenticate every request before sending it.
     */
    private final IClientConfig config;

    private GraphServiceClient(IClientConfig config) {
        this.config = config;
    }

    public static class Builder {
        private IClientConfig config;

        public Builder() {
        }

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient(config);
        }
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return new IDriveRequestBuilder(this, GraphTransport.serviceRoot() + "/me/drive");
    }

    @Override
    public IDriveRequestBuilder getDrives(String id) {
        return new IDriveRequestBuilder(this, GraphTransport.serviceRoot() + "/drives/" + id);
    }

    /** Sends one request; the outcome goes to the callback on a background thread. */
    <T> void send(final String method, final String url, final Object body, final Class<T> resultType, final ICallback<T> callback) {
        new Thread(() -> {
            T result;
            try {
                result = resultType.cast(result(GraphTransport.execute(method, url, GraphTransport.serialize(body), null), resultType));
            } catch (ClientException e) {
                callback.failure(e);
                return;
            }
            callback.success(result);
        }, "GraphStandIn").start();
    }

    private Object result(byte[] body, Class<?> resultType) {
        if (resultType == Void.class) return null;
        if (resultType == java.io.InputStream.class) return GraphTransport.stream(body);
        JSONObject json = GraphTransport.json(body);
        if (resultType == DriveItem.class) return GraphTransport.driveItem(json);
        if (resultType == Drive.class) return GraphTransport.drive(json);
        if (resultType == UploadSession.class) return GraphTransport.uploadSession(json);
        if (resultType == IDriveItemCollectionPage.class) {
            String next = json.optString("@odata.nextLink", null);
            return new IDriveItemCollectionPage(GraphTransport.driveItems(json.optJSONArray("value")),
                    next == null ? null : new IDriveItemCollectionRequestBuilder(this, next));
        }
        throw new ClientException("Cannot read a " + resultType.getSimpleName(), null);
    }
}
