/*
 * Lists one remote folder through the ownCloud library and splits its entries into file entries
 * and subfolder entries for a DirectorySync. doInBackground resets both lists, starts the read and
 * blocks on a semaphore. The listener is posted through the handler made in onPreExecute. It fills
 * the lists, passes them to the callback and releases the semaphore. On failure, the callback's
 * boolean tells a missing folder apart from a failed request.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.os.Handler;
import android.util.Log;

import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.ReadFolderRemoteOperation;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class ListFilesOwnCloudTask extends ListFilesTask {

    private final OwnCloudClient ownCloudClient;
    /**
     * Created on the main thread in onPreExecute, so the listener fills the lists there while the
     * background thread waits.
     */
    private Handler handler;

    public ListFilesOwnCloudTask(DirectorySync directorySync, Callback callback, OwnCloudClient ownCloudClient) {
        super(directorySync, callback);
        this.ownCloudClient = ownCloudClient;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Semaphore sem = new Semaphore(0);
        // New lists on each run, so entries from an earlier run never carry over.
        fileInfos = new ArrayList<>();
        dirInfos = new ArrayList<>();

        // A trailing slash is added if missing, e.g. "/songs" becomes "/songs/", so the folder's
        // own entry in the result can be matched by equality below.
        final String remoteDir = directorySync.remoteDir.endsWith("/") ? directorySync.remoteDir : directorySync.remoteDir + "/";
        Log.d(getClass().getSimpleName(), "Listing remote dir " + remoteDir);
        new ReadFolderRemoteOperation(remoteDir)
                .execute(ownCloudClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                        if (remoteOperationResult.isSuccess()) {
                            // The raw ArrayList cast turns the result's untyped list into a list
                            // of RemoteFile, since this operation returns only those.
                            for (RemoteFile remoteFile : (ArrayList<RemoteFile>) (ArrayList) remoteOperationResult.getData()) {
                                String name = new File(remoteFile.getRemotePath()).getName();
                                // Names starting with a dot, e.g. ".hidden", are skipped for both
                                // files and folders.
                                if (name.startsWith("."))
                                    continue; // ignore
                                // Folders are recognised by the mime type "DIR"; any other entry
                                // counts as a file.
                                if (remoteFile.getMimeType().equals("DIR")) {
                                    // The read result includes the listed folder itself, which
                                    // must not appear as its own subfolder.
                                    if (remoteFile.getRemotePath().equals(remoteDir))
                                        continue;
                                    // Subfolders keep only their name and no date.
                                    FileInfo dirInfo = new FileInfo(directorySync, name, null);
                                    dirInfos.add(dirInfo);
                                } else {
                                    // Files get the server's modification timestamp and byte
                                    // length, which the sync compares against local files.
                                    FileInfo fileInfo = new FileInfo(directorySync, name, new Date(remoteFile.getModifiedTimestamp()));
                                    fileInfo.size = remoteFile.getLength();
                                    fileInfos.add(fileInfo);
                                }
                            }
                            // Only after the whole result is processed are both lists handed over
                            // together, dot entries and the folder itself left out.
                            callback.onComplete(fileInfos, dirInfos);
                        } else {
                            if (remoteOperationResult.isException()) {
                                // An exception means the server could not be reached or answered
                                // badly, not that the folder is missing.
                                Log.e(getClass().getSimpleName(), "could not list directory " + remoteDir, remoteOperationResult.getException());
                                // The false flag marks a failed request rather than a missing
                                // folder.
                                callback.onError(remoteOperationResult.getException(), false);
                            } else {
                                Log.e(getClass().getSimpleName(), "directory " + remoteDir + " not found");
                                // The true flag tells the caller the folder was not found, with an
                                // empty exception.
                                callback.onError(new Exception(), true);
                            }
                        }
                        sem.release();
                    }
                }, handler);

        try {
            // The wait ends when the listener releases the semaphore, or early on an interrupt,
            // which returns without a result.
            sem.acquire();
        } catch (InterruptedException e) {
            // finish
        }
        return null;
    }

}
