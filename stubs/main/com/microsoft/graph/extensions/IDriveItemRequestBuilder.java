/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): builds
 * requests on a drive item (an interface in the SDK, one class here).
 */
package com.microsoft.graph.extensions;

public class IDriveItemRequestBuilder {
    private final GraphServiceClient client;
    private final String url;

    IDriveItemRequestBuilder(GraphServiceClient client, String url) {
        this.client = client;
        this.url = url;
    }

    /** The item at a path below this one; the path is given percent-encoded. */
    public IDriveItemRequestBuilder getItemWithPath(String path) {
        return new IDriveItemRequestBuilder(client, url + ":/" + path + ":");
    }

    public IDriveItemCollectionRequestBuilder getChildren() {
        return new IDriveItemCollectionRequestBuilder(client, url + "/children");
    }

    public IDriveItemStreamRequestBuilder getContent() {
        return new IDriveItemStreamRequestBuilder(client, url + "/content");
    }

    public IDriveItemCreateUploadSessionRequestBuilder getCreateUploadSession(DriveItemUploadableProperties item) {
        return new IDriveItemCreateUploadSessionRequestBuilder(client, url + "/microsoft.graph.createUploadSession", item);
    }

    public IDriveItemRequest buildRequest() {
        return new IDriveItemRequest(client, url);
    }
}
