/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): builds
 * requests on the children of a folder (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

public class IDriveItemCollectionRequestBuilder {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemCollectionRequestBuilder(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public IDriveItemCollectionRequest buildRequest() {
        return new IDriveItemCollectionRequest(client, url);
    }
}
