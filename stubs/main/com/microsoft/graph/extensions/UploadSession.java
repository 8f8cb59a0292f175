/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a session an
 * upload sends its chunks to.
 */
package com.microsoft.graph.extensions;

public class UploadSession {
    /** Where the chunks of the upload go; no sign-in is sent there. */
    public String uploadUrl;
}
