/*
 * Deletes the entry at fileInfo.remotePath() on Dropbox on a background thread and reports the
 * result on the main thread. A RetryException carries the backoff the service asks for and is not
 * passed to the callback. Instead a new task with the same arguments is posted after that delay,
 * and each further RetryException does the same.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;

class FileDeleteDropboxTask extends FileDeleteTask {
    private final Context           context;
    private final DbxClientV2       dropboxClient;
    
    public FileDeleteDropboxTask(FileInfo fileInfo, Callback callback, Context context, DbxClientV2 dropboxClient) {
        super(fileInfo, callback);
        this.context = context;
        this.dropboxClient = dropboxClient;
    }
    
    @Override
    protected void onPostExecute(Void nothing) {

        if (ex != null) {
            // check recoverable...
            if (ex instanceof RetryException) {
                final RetryException retryException = (RetryException) ex;

                Log.d(getClass().getSimpleName(), "Trying again after " + retryException.getBackoffMillis() + " ms");

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // A fresh task is needed because an AsyncTask instance can be executed
                        // only once.
                        new FileDeleteDropboxTask(fileInfo, callback, context, dropboxClient).execute();
                    }
                }, retryException.getBackoffMillis());
            } else {
                callback.onError(ex);
            }
        } else {
            callback.onComplete(fileInfo);
        }
    }
    
    @Override
    protected Void doInBackground(Void... nothing) {
        // A task cancelled before it starts does nothing. AsyncTask then calls onCancelled instead
        // of onPostExecute, so no callback fires.
        if (isCancelled()) {
            return null;
        }
        try {
            dropboxClient.files().delete(fileInfo.remotePath());
        } catch (DbxException e) {
            Log.e(getClass().getSimpleName(), "Error deleting " + fileInfo, e);
            this.ex = e;
        }
      
        return null;
    }
}
