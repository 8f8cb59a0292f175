/*
 * Creates one Drive folder named after the given FileInfo, inside the given parent when one is
 * passed, and writes the new folder's Drive id back into that FileInfo. Failures are logged and
 * kept in the inherited ex field.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.IOException;
import java.util.Arrays;

public class GoogleDriveCreateDirectoryTask extends CreateDirectoryTask {
    private final Context context;
    private final Drive driveClient;
    private final String directoryId;

    public GoogleDriveCreateDirectoryTask(FileInfo f, Callback callback, Context context, Drive googleDriveClient, String directoryId) {
        super(f, callback);
        this.context = context;
        this.driveClient = googleDriveClient;
        this.directoryId = directoryId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it starts makes no network call.
        if(this.isCancelled())
            return null;

        Log.i(getClass().getSimpleName(), "Creating Google Drive directory "+fileInfo);
        File fileMetadata = new File();
        fileMetadata.setName(fileInfo.name);
        // Without a parent id no parents are set, and Drive places the folder in the root of My
        // Drive.
        if(directoryId!=null)
            fileMetadata.setParents(Arrays.asList(directoryId));
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        try {
            File file = driveClient.files().create(fileMetadata).
                    setFields("id").
                    execute();
            // The caller's FileInfo now carries the id Drive assigned to the folder.
            fileInfo.identifier=file.getId();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error creating " + fileInfo.remotePath(), e);
            ex = e;
        }
        return null;
    }
}
