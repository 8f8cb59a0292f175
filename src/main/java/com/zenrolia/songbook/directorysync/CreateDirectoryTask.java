/*
 * Base for creating one remote directory in the background: a subclass stores any failure in ex,
 * and onPostExecute, which AsyncTask runs on the main thread, calls onError(ex) if ex is set, else
 * onComplete().
 */
package com.zenrolia.songbook.directorysync;

import android.os.AsyncTask;

public abstract class CreateDirectoryTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onComplete();
        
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
            callback.onComplete();
        }
    }

    public CreateDirectoryTask(FileInfo fileInfo, Callback callback) {
        this.fileInfo = fileInfo;
        this.callback = callback;
    }
}
