/*
 * Uploads one local file into a Google Drive folder on a background thread, creating a new remote
 * file when the FileInfo has no identifier and otherwise replacing the content of the file it
 * names. doInBackground stores any IOException in the inherited ex field instead of throwing, and
 * onPostExecute reads it afterwards on the calling thread. A rate-limit error is not reported: a
 * fresh task with a higher retryCount is scheduled after a growing delay. Any other error goes to
 * onError, and success goes to onComplete. The FileInfo passed in is updated in place with its new
 * timestamps and, after a create, its Drive id.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class GoogleDriveUploadTask extends FileUploadTask {

    private final Context context;
    private final Drive driveClient;
    private final String directoryId;
    /**
     * Counts the rate-limit retries already made for this file; it is zero on the first attempt
     * and only lengthens the delay below.
     */
    private int retryCount = 0;

    public GoogleDriveUploadTask(FileInfo fileInfo, Callback callback, Context context, Drive driveClient, String directoryId) {
        super(fileInfo, callback);
        this.context = context;
        this.driveClient = driveClient;
        this.directoryId = directoryId;
    }

    @Override
    protected void onPostExecute(Void o) {
        if (ex != null) {
            if(GoogleDriveDownloadTask.isRateLimitException(ex)) {
                // The delay is one extra second per retry plus up to 499 ms of random spread, e.g.
                // retryCount 0 gives 1000 to 1499 ms and retryCount 2 gives 3000 to 3499 ms.
                final int timeDelay = (retryCount + 1) * 1000 + new Random().nextInt(500);
                Log.i(getClass().getSimpleName(), "Quota limit exceed, trying again after " + timeDelay + " ms");
                // A Handler built without a looper posts to the current thread's looper, so the
                // retry starts on the same thread that ran onPostExecute.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // retry with a longer delay on each attempt
                        GoogleDriveUploadTask uploadTask = new GoogleDriveUploadTask(fileInfo, callback, context, driveClient, directoryId);
                        // An AsyncTask instance can run only once, so the retry is a new task;
                        // copying the incremented count is what makes each later delay longer.
                        uploadTask.retryCount = retryCount + 1;
                        uploadTask.execute();
                    }
                }, timeDelay);
            } else {
                callback.onError(ex);
            }
        } else {
            callback.onComplete(fileInfo);
        }
    }

    /**
     * Uses the lowercased text after the last dot, e.g. "Song.CHO" gives "cho" and then
     * text/plain; a name with no dot, or only a leading dot such as ".pdf", keeps the whole name,
     * matches nothing and falls back to octet-stream.
     */
    private static String mimeTypeForFile(FileInfo fileInfo) {
        String extension = fileInfo.localFile().getName().toLowerCase();
        int pos = extension.lastIndexOf('.');
        if (pos > 0) {
            extension = extension.substring(pos + 1);
        }
        if (Arrays.asList("pro", "crd", "chopro", "tab", "cho").contains(extension)) {
            return "text/plain";
        }
        if (Arrays.asList("pdf").contains(extension)) {
            return "application/pdf";
        }
        if (Arrays.asList("mp3", "wav").contains(extension)) {
            return "audio/mpeg";
        }
        return "application/octet-stream"; // generic fallback
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it starts returns without touching Drive or the FileInfo.
        if (isCancelled()) {
            return null;
        }
        Log.v(getClass().getSimpleName(), "Uploading to Google Drive " + fileInfo);

        try {
            File remoteFileContent = new File();
            remoteFileContent.setName(fileInfo.name);
            // The remote modified time is copied from the local file's timestamp, not the time of
            // upload.
            remoteFileContent.setModifiedTime(new DateTime(fileInfo.localFile().lastModified()));

            FileContent mediaContent = new FileContent(mimeTypeForFile(fileInfo), fileInfo.localFile());
            // A null identifier means the file has no Drive copy yet, so it is created inside
            // directoryId with its created time equal to its modified time.
            if (fileInfo.identifier == null) {
                remoteFileContent.setParents(Arrays.asList(directoryId));
                remoteFileContent.setCreatedTime(remoteFileContent.getModifiedTime());
                File uploadedFile = driveClient.files().create(remoteFileContent, mediaContent).setFields("id").execute();
                // Both dates are set from the same local timestamp that was sent as the remote
                // modified time.
                fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
                fileInfo.modificationDate = fileInfo.clientModificationDate;
                // Keeping the returned id makes later uploads of this FileInfo take the update
                // branch.
                fileInfo.identifier = uploadedFile.getId();

            } else {
                // The update sends the name, modified time and content only, so the file's parent
                // folder is left as it is.
                File updatedFile = driveClient.files().update(fileInfo.identifier, remoteFileContent, mediaContent).execute();
                fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
                fileInfo.modificationDate = fileInfo.clientModificationDate;
            }
        } catch (IOException ex) {
            Log.e(getClass().getSimpleName(), "Error uploading " + fileInfo, ex);
            // Only IOException is caught; onPostExecute reads this field to choose between retry,
            // error and completion.
            this.ex = ex;
        }
        return null;
    }

}
