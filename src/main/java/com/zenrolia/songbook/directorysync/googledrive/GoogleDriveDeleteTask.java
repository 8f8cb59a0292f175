/*
 * Removes a file from Drive by setting its trashed flag through a metadata update, so it goes to
 * the trash rather than being deleted for good, and reports the outcome to the callback.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.IOException;

public class GoogleDriveDeleteTask extends FileDeleteTask {
    private final Context context;
    private final Drive driveClient;

    public GoogleDriveDeleteTask(FileInfo f, Callback callback, Context context, Drive googleDriveClient) {
        super(f, callback);
        this.context = context;
        this.driveClient = googleDriveClient;
    }

    @Override
    protected void onPostExecute(Void v) {
        // A stored exception goes to onError; otherwise onComplete gets the same FileInfo.
        if (ex != null)
            callback.onError(ex);
        else
            callback.onComplete(fileInfo);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(this.isCancelled())
            return null;
        Log.i(getClass().getSimpleName(), "Deleting from Google Drive " + fileInfo);

        try {
            // Only the trashed flag is set, so the update leaves the name and parents unchanged.
            File file = new File();
            file.setTrashed(true);
            driveClient.files().update(fileInfo.identifier, file).execute();

        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error deleting "+fileInfo, e);
            ex = e;
        }

        return null;
    }
}
