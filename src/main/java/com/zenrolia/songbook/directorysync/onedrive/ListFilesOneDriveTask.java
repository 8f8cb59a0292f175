/*
 * Lists the children of one OneDrive folder page by page, putting files into fileInfos and folders
 * into dirInfos. doInBackground resets both lists and issues the first request. getItems handles
 * each page in a callback and requests the next page from there, so the listing ends either in
 * callback.onComplete after the last page or in callback.onError at the first page that fails.
 * Items come from the drive given by remoteDriveId when it is set, otherwise from the signed-in
 * user's drive.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.util.Log;

import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IDriveItemCollectionRequest;
import com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.extensions.IGraphServiceClient;

import java.util.ArrayList;

public class ListFilesOneDriveTask extends ListFilesTask {
    private final String directoryId;
    private final String remoteDriveId;
    private IGraphServiceClient odClient;

    public ListFilesOneDriveTask(DirectorySync directorySync,
                                 Callback callback,
                                 IGraphServiceClient odClient,
                                 String directoryId,
                                 String remoteDriveId) {
        super(directorySync, callback);
        this.odClient = odClient;
        this.directoryId = directoryId;
        this.remoteDriveId = remoteDriveId;
    }

    /**
     * Empty because the results arrive through callback after doInBackground has returned.
     */
    @Override
    protected void onPostExecute(Void result) {

    }

    @Override
    protected Void doInBackground(Void... params) {
        // The lists are created fresh on each run, so a repeated listing does not keep items from
        // an earlier one.
        this.fileInfos = new ArrayList<>();
        this.dirInfos = new ArrayList<>();
        if (remoteDriveId != null) {
            getItems(
            odClient
                    .getDrives(remoteDriveId)
                    .getItems(directoryId)
                    .getChildren()
                    .buildRequest());
        } else {
            getItems(
                    odClient
                            .getDrive()
                            .getItems(directoryId)
                            .getChildren()
                            .buildRequest());
        }
        return null;
    }

    private void getItems(IDriveItemCollectionRequest request) {
        request.get(new ICallback<IDriveItemCollectionPage>() {
            @Override
            public void success(IDriveItemCollectionPage result) {
                // Items with a folder facet are treated as directories and all others as files.
                for (DriveItem item : result.getCurrentPage()) {
                    if (item.folder != null) {
                        // Directories carry only a name and an id, with no modification date.
                        FileInfo info = new FileInfo(directorySync, item.name, null);
                        info.identifier = item.id;
                        dirInfos.add(info);
                    } else {
                        // The date starts as the server's modification time and is replaced by the
                        // file-system time when one is present, which FileUploadOneDriveTask sets
                        // from the local file. For example, a file changed locally at 10:00 and
                        // uploaded at 10:05 is listed with 10:00.
                        FileInfo info = new FileInfo(directorySync, item.name, item.lastModifiedDateTime.getTime());
                        if (item.fileSystemInfo != null && item.fileSystemInfo.lastModifiedDateTime != null) {
                            info.modificationDate = item.fileSystemInfo.lastModifiedDateTime.getTime();
                        }
                        info.size = item.size;
                        info.identifier = item.id;
                        fileInfos.add(info);
                    }
                }
                // Each page appends to the same lists before the next is requested. With 250
                // children served in pages of 200, getItems runs twice and onComplete fires once
                // with all 250.
                IDriveItemCollectionRequestBuilder nextPage = result.getNextPage();
                if (nextPage != null) {
                    getItems(nextPage.buildRequest());
                } else {
                    callback.onComplete(fileInfos, dirInfos);
                }
            }

            // The folder was found or created before the listing, so a failure is not a missing
            // folder.
            @Override
            public void failure(ClientException ex) {
                // Items already gathered from earlier pages are not passed on.
                Log.e(getClass().getSimpleName(),"Error listing "+ directorySync.remoteDir, ex);
                callback.onError(ex, false);
            }
        });
    }
}
