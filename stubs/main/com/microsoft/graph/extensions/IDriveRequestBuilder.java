/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): builds
 * requests on a drive (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

public class IDriveRequestBuilder {
    private final GraphServiceClient client;
    private final String url;

    IDriveRequestBuilder(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public IDriveItemRequestBuilder getRoot() {
        return new IDriveItemRequestBuilder(client, url + "/root");
    }

    public IDriveItemRequestBuilder getItems(String id) {
        return new IDriveItemRequestBuilder(client, url + "/items/" + id);
    }

    public IDriveRequest buildRequest() {
        return new IDriveRequest(client, url);
    }
}
