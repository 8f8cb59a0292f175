/*
 * Creates one directory, named by the FileInfo, directly inside the tree URI it was given, using
 * the Storage Access Framework's DocumentFile API. It reports the outcome through the callback
 * from the background thread, so onPostExecute has nothing left to do.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;

public class FilesCreateDirectoryTask extends CreateDirectoryTask {

    Context context;
    Uri parentDirectoryUri;

    public FilesCreateDirectoryTask(FileInfo fileInfo, Uri parentDirectoryUri, Callback callback, Context context) {
        super(fileInfo, callback);
        this.context = context;
        this.parentDirectoryUri = parentDirectoryUri;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(context, parentDirectoryUri);

        // createDirectory returns null when it fails. The error callback then gets a bare
        // Exception with no message, and the directory name appears only in the log.
        if (rootDocumentFile.createDirectory(fileInfo.name) == null) {
            Log.e(this.getClass().getSimpleName(), "Could not create directory " + fileInfo.name);
            callback.onError(new Exception());
        } else {
            callback.onComplete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
