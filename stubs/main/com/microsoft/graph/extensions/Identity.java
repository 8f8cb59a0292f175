/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a user.
 */
package com.microsoft.graph.extensions;

public class Identity {
    public String displayName;
}
