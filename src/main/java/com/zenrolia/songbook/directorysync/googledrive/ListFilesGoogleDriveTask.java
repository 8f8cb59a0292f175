/*
 * Lists the direct, non-trashed children of one Google Drive folder, requesting page after page
 * until no next-page token is returned. Each entry goes into dirInfos if it is a folder or a
 * shortcut to a folder, otherwise into fileInfos if Drive reports a size. Shortcuts are recorded
 * under their target's id. As in the upload task, an IOException is kept in ex, and onPostExecute
 * either retries after a rate-limit error with a growing delay, reports the error, or hands both
 * lists to the callback.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ListFilesGoogleDriveTask extends ListFilesTask {

    Drive driveClient;
    Context context;
    String directoryId;

    /**
     * Counts rate-limit retries already made; zero on the first listing, and it only lengthens the
     * retry delay.
     */
    private int retryCount = 0;

    public ListFilesGoogleDriveTask(DirectorySync directorySync, Callback callback, Context context, Drive driveClient, String directoryId) {
        super(directorySync, callback);
        this.context = context;
        this.driveClient = driveClient;
        this.directoryId = directoryId;
    }

    @Override
    protected void onPostExecute(Void o) {
        if (ex != null) {
            if (GoogleDriveDownloadTask.isRateLimitException(ex)) {
                // One second per retry plus 0 to 499 ms of random spread, e.g. the first retry
                // waits 1000 to 1499 ms.
                final int timeDelay = (retryCount + 1) * 1000 + new Random().nextInt(500);
                Log.i(getClass().getSimpleName(), "Quota limit exceed, trying again after " + timeDelay + " ms");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // retry with a longer delay on each attempt
                        ListFilesGoogleDriveTask listFilesGoogleDriveTask = new ListFilesGoogleDriveTask(directorySync, callback, context, driveClient, directoryId);
                        // A finished AsyncTask cannot be executed again, so a new task carries the
                        // incremented count.
                        listFilesGoogleDriveTask.retryCount = retryCount + 1;
                        listFilesGoogleDriveTask.execute();
                    }
                }, timeDelay);
            } else {
                callback.onError(ex, false);
            }
        } else {
            callback.onComplete(fileInfos, dirInfos);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The lists are created before the null check, so a null directoryId completes with
            // two empty lists rather than null ones.
            fileInfos = new ArrayList<>();
            dirInfos = new ArrayList<>();
            if (directoryId == null)
                return null;
			// A null token asks for the first page; the loop stops once a response carries no
			// next-page token.
			String pageToken = null;
            do {
                Drive.Files.List listrequest = driveClient.files().list();
                // The folder id is placed between single quotes in the query, which selects
                // children of that folder that are not in the trash.
                listrequest.setQ("'" + directoryId + "'" + " in parents and trashed != true");
                // Only the fields read below are requested; nextPageToken drives the loop and
                // shortcutDetails is needed to resolve shortcuts.
                listrequest.setFields("nextPageToken, files(id,name,modifiedTime,mimeType,size,shortcutDetails)");
                listrequest.setPageToken(pageToken);
                FileList fileList = listrequest.execute();
                Log.i(getClass().getSimpleName(), directorySync.remoteDir + " size " + fileList.getFiles().size());
                for (com.google.api.services.drive.model.File remoteFile : fileList.getFiles()) {
					// A shortcut's entry keeps its own name but takes the target's id, so later
					// operations act on the target item.
					String targetId = remoteFile.getId();
					if(remoteFile.getShortcutDetails() != null)
						targetId = remoteFile.getShortcutDetails().getTargetId();
                    // A shortcut is listed as a directory only when it points to a folder.
                    if (remoteFile.getMimeType().equals("application/vnd.google-apps.folder") || remoteFile.getShortcutDetails() != null && "application/vnd.google-apps.folder".equals(remoteFile.getShortcutDetails().getTargetMimeType())) {
                        // Folders carry no modification date.
                        FileInfo fi = new FileInfo(directorySync, (remoteFile.getName()), null);
                        fi.identifier = targetId;
                        dirInfos.add(fi);
                    } else {
                        // getValue gives milliseconds since the epoch, which Date takes directly.
                        FileInfo fi = new FileInfo(directorySync, (remoteFile.getName()), new Date(remoteFile.getModifiedTime().getValue()));
                        // Entries without a size are logged and left out of both lists.
                        if (remoteFile.getSize() != null) { // double check
                            fi.size = remoteFile.getSize();
                            fi.identifier = targetId;
                            fileInfos.add(fi);
                        } else {
                            Log.v(getClass().getSimpleName(), "No size for " + remoteFile.getName() + " mimetype "+ remoteFile.getMimeType() + " (ignored)");
                        }
                    }
                }
				pageToken = fileList.getNextPageToken();
            } while (pageToken != null);
        } catch (IOException ex) {
            // Pages already read stay in the lists, but with ex set the callback gets onError
            // instead of those partial results.
            Log.e(getClass().getSimpleName(), "Error listing " + directorySync.remoteDir, ex);
            this.ex = ex;
        }
        return null;
    }
}
