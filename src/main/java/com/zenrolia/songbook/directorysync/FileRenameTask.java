/*
 * Base for renaming one remote file in the background from the old FileInfo to the new one: a
 * subclass stores any failure in ex, and onPostExecute, run on the main thread, calls onError(ex)
 * if ex is set, else onComplete() with no arguments.
 */
package com.zenrolia.songbook.directorysync;

import android.os.AsyncTask;

public abstract class FileRenameTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onComplete();
        
        void onError(Exception ex);
    }
    
    protected final FileInfo oldfileInfo;
    protected final FileInfo newfileInfo;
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

    public FileRenameTask(FileInfo oldFileInfo, FileInfo newFileInfo,
            Callback callback) {
        this.oldfileInfo = oldFileInfo;
        this.newfileInfo = newFileInfo;
        this.callback = callback;
    }
}
