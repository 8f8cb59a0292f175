/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the error a
 * failed Graph request reports.
 */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
