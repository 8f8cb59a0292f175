/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): builds
 * the request that opens an upload session (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

public class IDriveItemCreateUploadSessionRequestBuilder {
    private final GraphServiceClient client;
    private final String url;
    private final DriveItemUploadableProperties item;

    IDriveItemCreateUploadSessionRequestBuilder(GraphServiceClient client, String url, DriveItemUploadableProperties item) {
        this.client = client;
        this.url = url;
        this.item = item;
    }

    public IDriveItemCreateUploadSessionRequest buildRequest() {
        return new IDriveItemCreateUploadSessionRequest(client, url, item);
    }
}
