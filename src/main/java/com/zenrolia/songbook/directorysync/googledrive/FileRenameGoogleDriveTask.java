/*
 * Renames one file on Google Drive in the background by sending a metadata update that carries
 * only the new name, addressed by the old FileInfo's Drive identifier. An IOException is logged
 * and kept in the inherited ex field rather than thrown.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;

import java.io.IOException;

public class FileRenameGoogleDriveTask extends FileRenameTask {
    private final Context context;
    private final Drive driveClient;
    private final String parentDirId;
    
    public FileRenameGoogleDriveTask(FileInfo oldfileInfo, FileInfo newfileInfo,
                                     String parentDirId, Callback callback, Context context, Drive googleDriveClient) {
        super(oldfileInfo, newfileInfo, callback);
        this.context=context;
        this.driveClient = googleDriveClient;
        this.parentDirId = parentDirId;
    }
    
    
    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(getClass().getSimpleName(), "Renaming on Google Drive "+oldfileInfo+" to "+newfileInfo);

        try  {
            // A fresh File with only the name set, so the update changes the name and leaves the
            // rest of the file's metadata as it is.
            File file = new File();
            file.setName(newfileInfo.name);
            driveClient.files().update(oldfileInfo.identifier, file).execute();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error renaming " + oldfileInfo, e);
            ex = e;
        }
        return null;
    }
}
