/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a file or
 * folder on a drive.
 */
package com.microsoft.graph.extensions;

import java.util.Calendar;

/**
 * Fewer fields than the SDK class.
 */
public class DriveItem {
    public String id;
    public String name;
    public Folder folder;
    public RemoteItem remoteItem;
    public Calendar lastModifiedDateTime;
    public FileSystemInfo fileSystemInfo;
    public Long size;
}
