/*
 * Deletes one remote file through the ownCloud library inside an AsyncTask. doInBackground starts
 * the removal, then blocks on a semaphore. The library delivers the result on the handler made in
 * onPreExecute, and the listener turns it into onComplete or onError before releasing the
 * semaphore. As a result, the background work ends only after the callback has been told.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.RemoveFileRemoteOperation;

import java.util.concurrent.Semaphore;

public class FileDeleteOwnCloudTask extends FileDeleteTask {

    private final OwnCloudClient ownCloudClient;
    /**
     * Bound to the main thread because onPreExecute runs there, so the listener and the callback
     * calls in it run on that thread.
     */
    private Handler handler;

    public FileDeleteOwnCloudTask(FileInfo fileInfo, Callback callback, OwnCloudClient ownCloudClient) {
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
        // Zero permits, so the thread waits until the listener calls release.
        final Semaphore sem = new Semaphore(0);
        Log.d(getClass().getSimpleName(), "Deleting " + fileInfo.remotePath());
        new RemoveFileRemoteOperation(fileInfo.remotePath())
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            // The deleted entry is handed back so the caller knows which file is
                            // gone.
                            callback.onComplete(fileInfo);
                        } else {
                            if (remoteOperationResult.isException()) {
                                Log.e(getClass().getSimpleName(), "Error deleting " + fileInfo, remoteOperationResult.getException());
                                callback.onError(remoteOperationResult.getException());
                            } else {
                                // A failed status without an exception is reported too.
                                Log.e(getClass().getSimpleName(), "Error deleting " + fileInfo + " " + remoteOperationResult);
                                callback.onError(new Exception(remoteOperationResult.toString()));
                            }
                        }
                        // Released only after the callback, so doInBackground cannot return before
                        // the outcome is reported.
                        sem.release();
                    }
                }, handler);
        try {
            // An interrupt ends the wait early, and the method returns without the result.
            sem.acquire();
        } catch (InterruptedException e) {
            // finish
        }
        return null;
    }

    /**
     * Empty and without super, because the callback was already invoked before doInBackground
     * returned.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }

}
