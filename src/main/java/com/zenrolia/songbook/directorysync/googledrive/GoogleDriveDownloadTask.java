/*
 * Downloads one Drive file's content into a temporary file, moves it over the local file only on
 * success, then gives it the remote modification time. Rate-limit errors are retried with a
 * growing delay by starting a new task for the same FileInfo; other errors go to onError.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.drive.Drive;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class GoogleDriveDownloadTask extends FileDownloadTask {
    private int retryCount = 0;
    private final Context context;
    private final Drive driveClient;

    public GoogleDriveDownloadTask(FileInfo f, Callback callback, Context context, Drive googleDriveClient) {
        super(f, callback);
        this.context = context;
        this.driveClient = googleDriveClient;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (ex != null) {
            if (isRateLimitException(ex)) {
                // The delay grows by one second per retry plus up to 499 ms of random jitter: the
                // first retry waits 1000 to 1499 ms, the third 3000 to 3499 ms.
                int delay = 1000 * (retryCount + 1) + (new Random()).nextInt(500);
                Log.i(getClass().getSimpleName(), "Quota limit exceed, trying again after " + delay + " ms");
                // An AsyncTask instance can run only once, so a new task is built for the retry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GoogleDriveDownloadTask task = new GoogleDriveDownloadTask
                                (fileInfo, callback, context, driveClient);
                        task.retryCount = retryCount+1;
                        task.execute();
                    }
                }, delay);
            } else {
                callback.onError(ex);
            }
        } else {
            callback.onComplete(fileInfo);
        }
    }

    public static boolean isRateLimitException(Exception ex) {
        if(ex instanceof HttpResponseException) {
            HttpResponseException hrex = (HttpResponseException)ex;
            // A rate limit is taken to be an HTTP 403 whose message contains "Limit"; other errors
            // are not retried.
            return hrex.getStatusCode()==HttpStatusCodes.STATUS_CODE_FORBIDDEN && hrex.getMessage().contains("Limit");
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(this.isCancelled())
            return null;
        Log.v(getClass().getSimpleName(), "Downloading from Google Drive " + fileInfo.remotePath());
        // Content lands in a .tmp file beside the target, so a failed download leaves the existing
        // local file untouched.
        File fetched = new File(fileInfo.localFile().getAbsolutePath() + ".tmp");
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fetched);
                driveClient.files().get(fileInfo.identifier).executeMediaAndDownloadTo(fos);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo, e);
                ex = e;
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
            }

            if (ex == null && !fetched.renameTo(fileInfo.localFile()))
                ex = new IOException("Cannot move " + fetched + " to " + fileInfo.localFile());
            if (ex == null) {
                // The time is set from the remote date and then read back, so
                // clientModificationDate is what the file actually reports.
                fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
            }
        } finally {
            // Clears a leftover temporary file after a failure; after a successful move it no
            // longer exists.
            fetched.delete();
        }
        return null;
    }
}
