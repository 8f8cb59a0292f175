/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): adds the
 * sign-in to each request.
 */
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {
    void authenticateRequest(IHttpRequest request);
}
