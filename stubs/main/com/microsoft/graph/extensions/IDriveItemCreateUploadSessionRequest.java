/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): opens
 * an upload session for an item (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;

public class IDriveItemCreateUploadSessionRequest {
    private final GraphServiceClient client;
    private final String url;
    private final DriveItemUploadableProperties item;

    IDriveItemCreateUploadSessionRequest(GraphServiceClient client, String url, DriveItemUploadableProperties item) {
        this.client = client;
        this.url = url;
        this.item = item;
    }

    public void post(ICallback<UploadSession> callback) {
        client.send("POST", url, item, UploadSession.class, callback);
    }
}
