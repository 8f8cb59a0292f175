/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): where an item
 * lives: its drive.
 */
package com.microsoft.graph.extensions;

public class ItemReference {
    public String driveId;
}
