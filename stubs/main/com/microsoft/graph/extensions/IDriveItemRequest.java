/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): reads,
 * changes or deletes a drive item (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;

public class IDriveItemRequest {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemRequest(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public void get(ICallback<DriveItem> callback) {
        client.send("GET", url, null, DriveItem.class, callback);
    }

    public void patch(DriveItem item, ICallback<DriveItem> callback) {
        client.send("PATCH", url, item, DriveItem.class, callback);
    }

    public void delete(ICallback<Void> callback) {
        client.send("DELETE", url, null, Void.class, callback);
    }
}
