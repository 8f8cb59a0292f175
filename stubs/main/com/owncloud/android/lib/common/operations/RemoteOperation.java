/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): an operation
 * on the server, run on its own thread; the result goes to the listener through the handler.
 */
package com.owncloud.android.lib.common.operations;

import android.net.Uri;
import android.os.Handler;

import com.owncloud.android.lib.common.OwnCloudClient;

public abstract class RemoteOperation {

    /** Does the work on the calling (background) thread. */
    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;

    /**
     * The library throws IllegalArgumentException for a null client or listener. Here a null
     * client becomes a failed result, and a null listener throws when the result is delivered.
     */
    public void execute(final OwnCloudClient client, final OnRemoteOperationListener listener, final Handler listenerHandler) {
        new Thread(() -> {
            RemoteOperationResult result;
            try {
                result = run(client);
            } catch (Exception e) {
                result = new RemoteOperationResult(e);
            }
            final RemoteOperationResult finalResult = result;
            if (listenerHandler != null) {
                listenerHandler.post(() -> listener.onRemoteOperationFinish(RemoteOperation.this, finalResult));
            } else {
                listener.onRemoteOperationFinish(RemoteOperation.this, finalResult);
            }
        }, getClass().getSimpleName()).start();
    }

    /** The WebDAV address of a remote path such as /SongBook/a.pro, each segment encoded. */
    protected static String webdavUrl(OwnCloudClient client, String remotePath) {
        String path = remotePath.startsWith("/") ? remotePath : "/" + remotePath;
        return client.getWebdavUri() + Uri.encode(path, "/");
    }

    /** An HTTP status in the 2xx range. */
    protected static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
