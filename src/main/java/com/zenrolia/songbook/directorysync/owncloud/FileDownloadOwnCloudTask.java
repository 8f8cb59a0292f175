/*
 * Downloads one remote file into the app's cache directory through the ownCloud library, then
 * copies it to the entry's local file. It also sets that file's modification time to the server's
 * date. As in the other tasks here, doInBackground starts the operation and blocks on a semaphore.
 * The listener, posted through the handler made in onPreExecute, reports to the callback and
 * releases the semaphore. The fileInfo passed to onComplete carries the modification time that was
 * actually stored on disk.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.util.Util;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadFileRemoteOperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class FileDownloadOwnCloudTask extends FileDownloadTask {

    private final OwnCloudClient ownCloudClient;
    /**
     * Set in onPreExecute on the main thread, so the listener runs there, not on the background
     * thread.
     */
    private Handler handler;

    public FileDownloadOwnCloudTask(FileInfo fileInfo, Callback callback, OwnCloudClient ownCloudClient) {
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
        // The cache directory serves as scratch space for the download before the file is placed
        // at its local path.
        final File tempDir = App.getContext().getCacheDir();
        // The result of mkdirs is not checked; if the directory already exists it returns false,
        // which is fine.
        tempDir.mkdirs();

        // The library writes the file under the given folder, keeping the remote path beneath it.
        new DownloadFileRemoteOperation(fileInfo.remotePath(), tempDir.getPath())
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            // The downloaded copy sits at the cache dir plus the remote path, e.g.
                            // cache dir "/c" and remote path "/songs/a.txt" give "/c/songs/a.txt".
                            File downloadedFile = new File(tempDir, fileInfo.remotePath());
                            if (!downloadedFile.exists()) {
                                callback.onError(new FileNotFoundException(downloadedFile.getPath()));
                            }
                            Log.v(getClass().getSimpleName(), "Downloaded " + fileInfo.remotePath() + " to " + downloadedFile + " moving to " + fileInfo.localFile());
                            try {
                                // The third argument is true here. Any exception from the copy or
                                // the timestamp steps below is passed to onError.
                                Util.copyFile(downloadedFile, fileInfo.localFile(), true); // move
                                // Gives the local file the server's modification time, so later
                                // comparisons between local and remote dates line up.
                                fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                                // Read back rather than copied from modificationDate, because
                                // setLastModified may truncate to the precision the filesystem
                                // supports.
                                fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
                                callback.onComplete(fileInfo);
                            } catch (Exception e) {
                                callback.onError(e);
                            }
                        } else {
                            if (remoteOperationResult.isException()) {
                                Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo, remoteOperationResult.getException());
                                callback.onError(remoteOperationResult.getException());
                            } else {
                                // A failed status without an exception is reported too.
                                Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo + " " + remoteOperationResult);
                                callback.onError(new Exception(remoteOperationResult.toString()));
                            }
                        }
                        // Released after every branch, so the waiting background thread is always
                        // freed once a result arrives.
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
     * Streams in to out in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Empty and without super, because the callback already ran from the listener.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
