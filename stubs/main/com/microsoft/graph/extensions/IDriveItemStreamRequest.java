/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): reads an
 * item's content as a stream (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;

import java.io.InputStream;

public class IDriveItemStreamRequest {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemStreamRequest(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public void get(ICallback<InputStream> callback) {
        client.send("GET", url, null, InputStream.class, callback);
    }
}
