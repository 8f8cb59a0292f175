/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): builds
 * the request for an item's content (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

public class IDriveItemStreamRequestBuilder {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemStreamRequestBuilder(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public IDriveItemStreamRequest buildRequest() {
        return new IDriveItemStreamRequest(client, url);
    }
}
