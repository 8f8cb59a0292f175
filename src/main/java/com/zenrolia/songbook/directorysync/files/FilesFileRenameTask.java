/*
 * Looks up a folder by name under the stored root and renames it to the new FileInfo's name. It
 * reports success, or a bare Exception, through the callback.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;

public class FilesFileRenameTask extends FileRenameTask {

    Context context;

    public FilesFileRenameTask(FileInfo fileInfo, FileInfo newFileInfo, Callback callback, Context context) {
        super(fileInfo, newFileInfo, callback);
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The old identifier is treated as a folder name here. If no folder with that name exists,
        // getSubDir creates one, and that new folder is what gets renamed.
        DocumentFile file = FilesLogin.getSubDir(context, oldfileInfo.identifier);
        if (file.renameTo(newfileInfo.name)) {
            callback.onComplete();
        } else {
            Log.e(this.getClass().getSimpleName(), "Could not rename " + oldfileInfo);
            callback.onError(new Exception());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
