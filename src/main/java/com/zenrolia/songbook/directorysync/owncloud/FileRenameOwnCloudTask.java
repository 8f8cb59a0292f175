/*
 * Renames one remote file through the ownCloud library inside an AsyncTask. Two entries, the old
 * one and the new one, describe the rename. doInBackground starts the operation and blocks on a
 * semaphore. The listener, posted through the handler created in onPreExecute, reports to the
 * callback and then releases the semaphore, so the task ends only after the outcome is known.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.RenameFileRemoteOperation;

import java.io.File;
import java.util.concurrent.Semaphore;

public class FileRenameOwnCloudTask extends FileRenameTask {
    private final OwnCloudClient ownCloudClient;
    /**
     * Created in onPreExecute on the main thread, so the listener is called there.
     */
    private Handler handler;

    public FileRenameOwnCloudTask(FileInfo oldfileInfo, FileInfo newfileInfo, Callback callback, OwnCloudClient ownCloudClient) {
        super(oldfileInfo, newfileInfo, callback);
        this.ownCloudClient = ownCloudClient;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Semaphore sem = new Semaphore(0);
        // Only file names are passed as the old and new names, with the old full path. For
        // example, "/s/a.txt" to "/s/b.txt" passes "a.txt", "/s/a.txt" and "b.txt", so the new
        // entry's parent folder is not given to the operation. The false flag marks the target as
        // a file, not a folder.
        new RenameFileRemoteOperation(new File(oldfileInfo.remotePath()).getName(), oldfileInfo.remotePath(), new File(newfileInfo.remotePath()).getName(), false)
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            // Success carries no entry; onComplete is called without arguments.
                            callback.onComplete();
                        } else {
                            if (remoteOperationResult.isException()) {
                                Log.e(getClass().getSimpleName(), "Error moving " + oldfileInfo + " to " + newfileInfo, remoteOperationResult.getException());
                                callback.onError(remoteOperationResult.getException());
                            } else {
                                // A failed status without an exception is reported too.
                                Log.e(getClass().getSimpleName(), "Error moving " + oldfileInfo + " to " + newfileInfo + " " + remoteOperationResult);
                                // The result's text becomes the exception message, so the caller
                                // can see the failure status.
                                callback.onError(new Exception(remoteOperationResult.toString()));
                            }
                        }
                        // Released after the callback in every branch, so the background thread is
                        // never left waiting once a result arrives.
                        sem.release();
                    }
                }, handler);
        try {
            // An interrupt ends the wait early and the task returns.
            sem.acquire();
        } catch (InterruptedException e) {
            // finish
        }
        return null;
    }

    /**
     * Left empty without super, because the result was already reported from the listener.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }

}
