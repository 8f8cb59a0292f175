/*
 * Part of the stand-ins for play-services-cast and play-services-nearby (not served by any
 * registry): the Api.Client that the served GoogleApiClient connects to. There is no Play
 * services process here: the client lives in this process and connects at once, on the looper the
 * GoogleApiClient gives it.
 */
package com.zenrolia.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public class InProcessApiClient implements Api.Client {
    protected final Context context;
    protected final Handler handler;
    private final ConnectionCallbacks connectionCallbacks;
    private volatile boolean connected;
    private volatile boolean connecting;

    public InProcessApiClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks) {
        this.context = context;
        this.handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context context() {
        return context;
    }

    public Looper looper() {
        return handler.getLooper();
    }

    /** Called when the GoogleApiClient disconnects; subclasses drop what they hold. */
    protected void onDisconnect() {
    }

    /**
     * No service is bound, unlike a Play services client. The connection always succeeds on the
     * next turn of the handler's looper, and it is never refused or suspended.
     */
    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        connecting = true;
        // Both calls are needed: the first binds the client, the second completes the connection.
        handler.post(() -> {
            connecting = false;
            connected = true;
            callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
            connectionCallbacks.onConnected(null);
        });
    }

    @Override
    public void disconnect() {
        boolean was = connected || connecting;
        connected = false;
        connecting = false;
        if (was) onDisconnect();
    }

    @Override
    public void disconnect(String reason) {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * This is empty here, where a Play services client fetches its remote service through the
     * broker, so nothing remote is ever reached.
     */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
