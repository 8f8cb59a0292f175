/*
 * Base for listing the remote contents of one DirectorySync in the background, with fields for a
 * subclass to fill with files, directories or an error. Its Callback receives files and
 * directories as separate collections, and onError also says whether the failure is recoverable.
 */
package com.zenrolia.songbook.directorysync;

import android.os.AsyncTask;

import java.util.Collection;

public abstract class ListFilesTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onComplete(Collection<FileInfo> fileInfos, Collection<FileInfo> dirInfos);
        
        void onError(Exception ex, boolean recoverable);
    }
    
    protected final DirectorySync directorySync;
    protected final Callback callback;
    protected Exception ex;
    protected Collection<FileInfo> dirInfos;
    protected Collection<FileInfo> fileInfos;

    public ListFilesTask(DirectorySync directorySync, Callback callback) {
        this.directorySync = directorySync;
        this.callback = callback;
    }
}
