/*
 * Wraps a remote folder-creation request for the ownCloud library in an AsyncTask so the sync code
 * can wait for it. The request goes to the library from doInBackground. The result comes back to a
 * listener, which reports it to the callback and then releases a semaphore. The background thread
 * blocks on that semaphore, so the task finishes only after the callback has run.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.CreateFolderRemoteOperation;

import java.util.concurrent.Semaphore;

public class CreateDirectoryOwnCloudTask extends CreateDirectoryTask {

    private final OwnCloudClient ownCloudClient;
    /**
     * Created in onPreExecute, which an AsyncTask runs on the main thread, so the handler is bound
     * to that thread's Looper. The library posts the listener call through it.
     */
    private Handler handler;

    public CreateDirectoryOwnCloudTask(FileInfo fileInfo, Callback callback, OwnCloudClient ownCloudClient) {
        super(fileInfo, callback);
        this.ownCloudClient = ownCloudClient;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The semaphore starts with zero permits, so acquire below blocks until the listener
        // releases one.
        final Semaphore sem = new Semaphore(0);
        // The true flag asks the library to also create any missing parent folders of the remote
        // path.
        new CreateFolderRemoteOperation(fileInfo.remotePath(), true)
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            callback.onComplete();
                        } else {
                            if (remoteOperationResult.isException()) {
                                Log.e(getClass().getSimpleName(), "Error creating " + fileInfo, remoteOperationResult.getException());
                                callback.onError(remoteOperationResult.getException());
                            } else {
                                Log.e(getClass().getSimpleName(), "Error creating " + fileInfo);
                                // A failed status without an exception is reported too, as an
                                // exception with no message.
                                callback.onError(new Exception());
                            }
                        }
                        sem.release();
                    }
                }, handler);
        try {
            // If the thread is interrupted, the wait ends and the task returns, even if the
            // listener has not run yet.
            sem.acquire();
        } catch (InterruptedException e) {
            // finish
        }
        return null;
    }

    /**
     * Left empty without calling super, because the outcome was already passed to the callback
     * from the listener.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }

}
