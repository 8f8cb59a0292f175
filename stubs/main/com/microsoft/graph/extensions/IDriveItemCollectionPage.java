/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): one page of
 * a folder listing and the builder of the next page, null on the last (an interface in the SDK,
 * one class here).
 */
package com.microsoft.graph.extensions;

import java.util.List;

public class IDriveItemCollectionPage {
    private final List<DriveItem> currentPage;
    private final IDriveItemCollectionRequestBuilder nextPage;

    IDriveItemCollectionPage(List<DriveItem> currentPage, IDriveItemCollectionRequestBuilder nextPage) {
        this.currentPage = currentPage;
        this.nextPage = nextPage;
    }

    public List<DriveItem> getCurrentPage() {
        return currentPage;
    }

    public IDriveItemCollectionRequestBuilder getNextPage() {
        return nextPage;
    }
}
