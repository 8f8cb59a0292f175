/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the Graph
 * client: the signed-in user's drive, or another drive by id.
 */
package com.microsoft.graph.extensions;

public interface IGraphServiceClient {
    IDriveRequestBuilder getDrive();

    IDriveRequestBuilder getDrives(String id);
}
