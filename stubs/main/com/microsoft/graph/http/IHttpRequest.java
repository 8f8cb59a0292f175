/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): a request
 * about to be sent, as an authentication provider sees it.
 */
package com.microsoft.graph.http;

public interface IHttpRequest {
}
