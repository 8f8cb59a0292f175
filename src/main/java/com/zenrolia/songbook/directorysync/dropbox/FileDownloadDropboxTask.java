/*
 * Downloads fileInfo.remotePath() from Dropbox into fileInfo.localFile() on a background thread.
 * It writes first to a sibling ".tmp" file and renames that to the target only after the download
 * completes. On success it copies the server's modification time into fileInfo and onto the local
 * file. Failures go into ex, and a RetryException schedules a fresh attempt after its backoff
 * instead of reaching the callback.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

class FileDownloadDropboxTask extends FileDownloadTask {
    private final Context           context;
    private final DbxClientV2       dropboxClient;
    
    public FileDownloadDropboxTask(FileInfo fileInfo, Callback callback, Context context, DbxClientV2 dropboxClient) {
        super(fileInfo, callback);
        this.context = context;
        this.dropboxClient = dropboxClient;
    }
    
    @Override
    protected void onPostExecute(Void nothing) {
        if (ex != null) {
            // check recoverable...
            if (ex instanceof RetryException) {
                final RetryException retryException = (RetryException) ex;

                Log.i(getClass().getSimpleName(), "Trying again after " + retryException.getBackoffMillis() + " ms");

                Handler handler = new Handler();
                // Posted from onPostExecute on the main thread, so the Handler uses the main
                // looper. A new task is built because an AsyncTask runs only once.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        new FileDownloadDropboxTask(fileInfo, callback, context, dropboxClient).execute();
                    }
                }, retryException.getBackoffMillis());
            } else {
                callback.onError(ex);
            }
        } else {
            callback.onComplete(fileInfo);
        }
    }
    
    @Override
    protected Void doInBackground(Void... nothing) {
        // If cancelled before starting, nothing is downloaded, and AsyncTask calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }

        Log.v(getClass().getSimpleName(), "Downloading from Dropbox " + fileInfo.remotePath());

        FileOutputStream outputStream = null;
        // download into a temporary file first, then move it into place
        File tmpFile = new File(fileInfo.localFile().getAbsolutePath() + ".tmp");
        try {
            outputStream = new FileOutputStream(tmpFile);
            FileMetadata metadata = dropboxClient.files().downloadBuilder(fileInfo.remotePath())
                .download(outputStream);
            try {
                // Closed before the rename so all written bytes are in the file and the handle is
                // released. A failure here is ignored.
                outputStream.close();
            } catch (IOException e) {
                // so there will be no file leak
            }
            // After a successful rename the temp file is gone, so the delete in finally only
            // removes a partial file left by a failed download or a failed move.
            if (!tmpFile.renameTo(fileInfo.localFile()))
                throw new IOException("Cannot move " + tmpFile + " to " + fileInfo.localFile());
            if (metadata != null) {
                // Stamps the local file with the server's modification time. The next line reads
                // back the time the file system actually stored and puts it into
                // clientModificationDate.
                fileInfo.modificationDate = metadata.getServerModified();
                fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified()); // to fill FileInfo
            }
        } catch (DbxException | IOException e) {
            Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo, e);
            this.ex = e;
        } finally {
            // Closing again after the close above has no effect on a FileOutputStream. This close
            // matters when the download threw before reaching it.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            tmpFile.delete();
        }

        return null;
    }

}
