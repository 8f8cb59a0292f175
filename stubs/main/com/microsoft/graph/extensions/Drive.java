/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a drive and its
 * owner.
 */
package com.microsoft.graph.extensions;

public class Drive {
    public IdentitySet owner;
}
