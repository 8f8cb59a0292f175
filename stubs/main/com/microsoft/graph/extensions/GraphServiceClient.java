/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the Graph
 * client. Request builders make the Graph v1.0 request URLs; every request is sent through send,
 * which for now reports, on a background thread, that the server is not reachable (there is no
 * Graph server here yet).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.IClientConfig;

public class GraphServiceClient implements IGraphServiceClient {
    public static final String NOT_REACHABLE = "Microsoft Graph is not reachable: the OneDrive stand-in has no server";
    private static final String SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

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
        return new IDriveRequestBuilder(this, SERVICE_ROOT + "/me/drive");
    }

    @Override
    public IDriveRequestBuilder getDrives(String id) {
        return new IDriveRequestBuilder(this, SERVICE_ROOT + "/drives/" + id);
    }

    /** Sends one request; the outcome goes to the callback on a background thread. */
    <T> void send(final String method, final String url, Object body, Class<T> resultType, final ICallback<T> callback) {
        new Thread(() -> callback.failure(new ClientException(NOT_REACHABLE + " (" + method + " " + url + ")", null)),
                "GraphStandIn").start();
    }
}
