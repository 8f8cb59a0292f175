/*
 * Creates one folder on Dropbox at fileInfo.remotePath() on a background thread. A RetryException
 * from the Dropbox client is not reported. Instead a fresh task with the same arguments is posted
 * after the backoff the exception gives, so the callback fires only when a later attempt succeeds
 * or fails with another error.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;

public class CreateDirectoryDropboxTask extends CreateDirectoryTask {
    private final Context           context;
    private final DbxClientV2       dropboxClient;
    
    public CreateDirectoryDropboxTask(FileInfo fileInfo, Callback callback, Context context, DbxClientV2 dropboxClient) {
        super(fileInfo, callback);
        this.context = context;
        this.dropboxClient = dropboxClient;
    }
    
    @Override
    protected Void doInBackground(Void... nothing) {
        // If the task is cancelled before it starts, the call is skipped. AsyncTask then runs
        // onCancelled rather than onPostExecute, so the callback is not called.
        if (isCancelled()) {
            return null;
        }
        try {
            dropboxClient.files().createFolder(fileInfo.remotePath());
        } catch (DbxException e) {
            Log.e(getClass().getSimpleName(), "Error creating " + fileInfo.remotePath(), e);
            this.ex = e;
        }
      
        return null;
    }
    
    @Override
    protected void onPostExecute(Void nothing) {

        if (ex != null) {
            // check recoverable...
            if (ex instanceof RetryException) {
                final RetryException retryException = (RetryException) ex;

                Log.d(getClass().getSimpleName(), "Trying again after " + retryException.getBackoffMillis() + " ms");

                // Created in onPostExecute on the main thread, so the Handler binds to the main
                // looper. A new task is built because an AsyncTask can be executed only once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        new CreateDirectoryDropboxTask(fileInfo, callback, context, dropboxClient).execute();
                    }
                    }, retryException.getBackoffMillis());
            } else {
                callback.onError(ex);
            }
        } else {
            callback.onComplete();
        }
    }
}
