/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * default configuration of a Graph client; only the authentication provider is chosen.
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public abstract class DefaultClientConfig implements IClientConfig {

    public static IClientConfig createWithAuthenticationProvider(final IAuthenticationProvider authenticationProvider) {
        return new DefaultClientConfig() {
            @Override
            public IAuthenticationProvider getAuthenticationProvider() {
                return authenticationProvider;
            }
        };
    }
}
