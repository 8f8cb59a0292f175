/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): reads a drive
 * (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;

public class IDriveRequest {
    private final GraphServiceClient client;
    private final String url;

    IDriveRequest(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public void get(ICallback<Drive> callback) {
        client.send("GET", url, null, Drive.class, callback);
    }
}
