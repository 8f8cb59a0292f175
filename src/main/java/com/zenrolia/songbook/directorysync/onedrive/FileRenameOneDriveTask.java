/*
 * Renames a OneDrive item by sending a PATCH that carries only the new name. The item is found by
 * path under the parent item parentDirid, using oldfileInfo.percentEncodedName(), in the drive
 * remoteDriveId or the user's default drive when that is null. The request is asynchronous and its
 * ICallback reports the result, so onPostExecute is empty.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.util.Log;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IGraphServiceClient;

public class FileRenameOneDriveTask extends FileRenameTask {

    private IGraphServiceClient odClient;
    private String parentDirid;
    private final String remoteDriveId;

    public FileRenameOneDriveTask(FileInfo oldFile, FileInfo newFile, String parentDirid, Callback callback, IGraphServiceClient odClient, String remoteDriveId) {
        super(oldFile, newFile, callback);
        this.odClient = odClient;
        this.parentDirid = parentDirid;
        this.remoteDriveId = remoteDriveId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DriveItem transferObject = new DriveItem();
        // Only the name is set, so the PATCH leaves the item in the same parent and changes
        // nothing else.
        transferObject.name = newfileInfo.name;
        // The item is located by its old name under the parent rather than by id, so the old name
        // must still be current on the server.
        com.microsoft.graph.extensions.IDriveItemRequestBuilder remoteBuilder = (remoteDriveId != null)?odClient.getDrives(remoteDriveId).getItems(parentDirid).getItemWithPath(oldfileInfo.percentEncodedName()):odClient.getDrive().getItems(parentDirid).getItemWithPath(oldfileInfo.percentEncodedName());
        remoteBuilder.buildRequest().patch(transferObject, new ICallback<DriveItem>() {

            @Override
            public void success(DriveItem result) {
                callback.onComplete();
            }

            @Override
            public void failure(ClientException ex1) {

                Log.e(getClass().getSimpleName(), "Error rename " + oldfileInfo, ex1);
                callback.onError(ex1);
            }
        });

        return null;
    }

    @Override
    protected void onPostExecute(Void o) {

    }
}
