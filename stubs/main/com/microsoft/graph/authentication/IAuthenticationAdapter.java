/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): an
 * authentication provider that signs the user in and out.
 */
package com.microsoft.graph.authentication;

import android.app.Activity;

import com.microsoft.graph.concurrency.ICallback;

public interface IAuthenticationAdapter extends IAuthenticationProvider {
    void login(Activity activity, ICallback<Void> callback);

    void logout(ICallback<Void> callback);
}
