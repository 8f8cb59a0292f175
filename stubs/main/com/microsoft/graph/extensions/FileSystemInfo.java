/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the dates a
 * client gives an item.
 */
package com.microsoft.graph.extensions;

import java.util.Calendar;

public class FileSystemInfo {
    public Calendar lastModifiedDateTime;
}
