/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): who owns a
 * drive.
 */
package com.microsoft.graph.extensions;

public class IdentitySet {
    public Identity user;
}
