/*
 * Uploads one local file to its remote path through the ownCloud library inside an AsyncTask. The
 * local modification time, in whole seconds, is sent with it. doInBackground starts the upload and
 * blocks on a semaphore until the listener, posted through the handler made in onPreExecute, has
 * reported to the callback and released it. On success, the entry's modificationDate is reset to
 * the value that was sent.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.UploadFileRemoteOperation;

import java.util.Date;
import java.util.concurrent.Semaphore;

public class FileUploadOwnCloudTask extends FileUploadTask {

    private final OwnCloudClient ownCloudClient;
    /**
     * Bound to the main thread by onPreExecute, so the listener and the callback run there.
     */
    private Handler handler;

    public FileUploadOwnCloudTask(FileInfo fileInfo, Callback callback, OwnCloudClient ownCloudClient) {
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
        final Semaphore sem = new Semaphore(0);
        // Integer division drops the milliseconds, e.g. 12345678 ms becomes 12345 s, and the
        // success branch stores 12345000 ms.
        final Long mtime = fileInfo.localFile().lastModified() / 1000; // seconds

        // Every file is sent as "text/plain", and the time goes as a decimal string of seconds.
        new UploadFileRemoteOperation(fileInfo.localFile().getAbsolutePath(), fileInfo.remotePath(),
                "text/plain", mtime.toString())
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            // The server keeps whole seconds; the backup must hold the same date,
                            // or the next sync sees the remote copy as older and uploads again.
                            fileInfo.modificationDate = new Date(mtime * 1000);
                            callback.onComplete(fileInfo);
                        } else {
                            if (remoteOperationResult.isException()) {
                                Log.e(getClass().getSimpleName(), "Error uploading " + fileInfo, remoteOperationResult.getException());
                                // Only this exception branch reaches onError; failures without an
                                // exception go to onComplete below.
                                callback.onError(remoteOperationResult.getException());
                            } else {
                                Log.e(getClass().getSimpleName(), "status " + remoteOperationResult + " " + fileInfo);
                                // In this branch modificationDate is left unchanged, unlike on
                                // success.
                                callback.onComplete(fileInfo); // complete anyway
                            }
                        }
                        sem.release();
                    }

                }, handler);
        try {
            // An interrupt ends the wait without the result.
            sem.acquire();
        } catch (InterruptedException e) {
            // finish
        }
        return null;
    }

    /**
     * Empty and without super, because the callback was already invoked.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }

}
