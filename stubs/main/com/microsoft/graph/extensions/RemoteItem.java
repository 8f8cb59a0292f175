/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): an item on
 * another drive that a shared item stands for.
 */
package com.microsoft.graph.extensions;

public class RemoteItem {
    public String id;
    public ItemReference parentReference;
}
