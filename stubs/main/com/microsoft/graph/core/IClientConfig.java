/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * configuration of a Graph client.
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public interface IClientConfig {
    IAuthenticationProvider getAuthenticationProvider();
}
