/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): told the
 * result of a remote operation.
 */
package com.owncloud.android.lib.common.operations;

public interface OnRemoteOperationListener {
    void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result);
}
