/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * Microsoft account sign-in. Sign-in is not rebuilt here: login and logout succeed at once (on the
 * main thread) without a prompt, and requests carry no token.
 */
package com.microsoft.graph.authentication;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.IHttpRequest;

public abstract class MSAAuthAndroidAdapter implements IAuthenticationAdapter {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The application is ignored in this stub; the SDK adapter uses it to set up its Microsoft
     * account sign-in.
     */
    public MSAAuthAndroidAdapter(Application application) {
    }

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void login(Activity activity, final ICallback<Void> callback) {
        mainHandler.post(() -> callback.success(null));
    }

    @Override
    public void logout(final ICallback<Void> callback) {
        mainHandler.post(() -> callback.success(null));
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
    }
}
