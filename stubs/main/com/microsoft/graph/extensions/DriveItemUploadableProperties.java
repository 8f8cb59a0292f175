/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * properties given to a new upload session.
 */
package com.microsoft.graph.extensions;

public class DriveItemUploadableProperties {
    public FileSystemInfo fileSystemInfo;
}
