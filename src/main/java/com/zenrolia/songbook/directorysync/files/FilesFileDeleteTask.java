/*
 * Deletes the document that a FileInfo points to and then reports completion with that same
 * FileInfo.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;

public class FilesFileDeleteTask extends FileDeleteTask {

    Context context;

    public FilesFileDeleteTask(FileInfo fileInfo, Callback callback, Context context) {
        super(fileInfo, callback);
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A FileInfo without an identifier has nothing to delete, so the task returns without
        // calling the callback at all.
        if (fileInfo.identifier == null) {
            return null;
        }
        // The identifier holds the document URI string stored by the listing task, or for a
        // category folder its name.
        Uri uri = Uri.parse(fileInfo.identifier);
        // A plain folder name parses to a URI with no scheme, so it is looked up as a folder under
        // the stored root, and getSubDir creates that folder if it is missing. A full content URI
        // is opened directly as a single document.
        DocumentFile documentFile = uri.getScheme() == null ? FilesLogin.getSubDir(context, fileInfo.identifier)
                : DocumentFile.fromSingleUri(context, uri);
        documentFile.delete();
        callback.onComplete(fileInfo);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
