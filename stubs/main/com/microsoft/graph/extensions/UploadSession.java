/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a session an
 * upload sends its chunks to.
 */
package com.microsoft.graph.extensions;

public class UploadSession {
}
