/*
 * Copies a document from its content URI into the FileInfo's local file and then stamps that file
 * with the remote modification date. The data goes first to a sibling ".tmp" file, which replaces
 * the local file only after the copy has finished. A failed copy therefore leaves the earlier
 * local file untouched. Failures are reported through onError with their cause, and success
 * through onComplete with the FileInfo.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilesFileDownloadTask extends FileDownloadTask {

    Context context;

    public FilesFileDownloadTask(FileInfo fileInfo, Callback callback, Context context) {
        super(fileInfo, callback);
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Uri uri = Uri.parse(fileInfo.identifier);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // download into a temporary file first, then move it into place
        File tmpFile = new File(fileInfo.localFile().getAbsolutePath() + ".tmp");

        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(tmpFile);
            IOUtils.copy(inputStream, outputStream);
        } catch (Exception e) { // report errors but continue the synchronization
            Log.e(this.getClass().getSimpleName(), "Error downloading " + fileInfo, e);
            // The partial temporary file is removed before the error is reported, so no stale
            // ".tmp" file is left behind.
            tmpFile.delete();
            callback.onError(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
        // File.renameTo can fail when the target already exists, so the old local file is deleted
        // first. If the move still fails, the temporary file is removed and the IOException names
        // both paths.
        fileInfo.localFile().delete();
        if (!tmpFile.renameTo(fileInfo.localFile())) {
            tmpFile.delete();
            callback.onError(new IOException("Cannot move " + tmpFile + " to " + fileInfo.localFile()));
            return null;
        }
        // Date.getTime gives milliseconds since the epoch, which is the unit setLastModified
        // expects.
        fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
        callback.onComplete(fileInfo);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
