/*
 * Base for downloading one file in the background: a subclass stores any failure in ex, and
 * onPostExecute, run on the main thread, calls onError(ex) if ex is set, else onComplete with the
 * same FileInfo, which the subclass may have updated.
 */
package com.zenrolia.songbook.directorysync;

import android.os.AsyncTask;

public abstract class FileDownloadTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        
        void onComplete(FileInfo file);
        
        void onError(Exception ex);
    }

    protected final FileInfo fileInfo;
    protected final Callback callback;
    protected Exception ex;

    @Override
    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        if (ex != null) {
            callback.onError(ex);
        } else {
            callback.onComplete(fileInfo);
        }
    }

    public FileDownloadTask(FileInfo fileInfo, Callback callback) {
        this.fileInfo = fileInfo;
        this.callback = callback;
    }
}
