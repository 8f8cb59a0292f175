/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): lists the
 * children of a folder, one page at a time, or adds one (an interface in the SDK, one class
 * here).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;

public class IDriveItemCollectionRequest {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemCollectionRequest(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public void get(ICallback<IDriveItemCollectionPage> callback) {
        client.send("GET", url, null, IDriveItemCollectionPage.class, callback);
    }

    public void post(DriveItem item, ICallback<DriveItem> callback) {
        client.send("POST", url, item, DriveItem.class, callback);
    }
}
