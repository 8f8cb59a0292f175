/*
 * Downloads the content of a OneDrive item, addressed by id, into the FileInfo's local file. The
 * Graph request is asynchronous, and its success callback passes the stream to a nested AsyncTask
 * that copies it to a temporary file beside the target. That task's onPostExecute then either
 * reports the copy error, or renames the temporary file over the local file, stamps it with the
 * remote modification date and calls onComplete. A failed request goes straight to onError. The
 * outer onPostExecute is empty because doInBackground returns as soon as the request is sent.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.IGraphServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FileDownloadOneDriveTask extends FileDownloadTask {

    private final IGraphServiceClient odClient;
    private final String remoteDriveId;

    public FileDownloadOneDriveTask(FileInfo fileInfo, Callback callback, IGraphServiceClient odClient, String remoteDriveId) {
        super(fileInfo, callback);
        this.odClient = odClient;
        this.remoteDriveId = remoteDriveId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final com.microsoft.graph.extensions.IDriveItemRequestBuilder remoteBuilder = (remoteDriveId != null) ? odClient.getDrives(remoteDriveId).getItems(fileInfo.identifier) : odClient.getDrive().getItems(fileInfo.identifier);

        remoteBuilder.getContent().buildRequest().get(new ICallback<InputStream>() {

            @Override
            public void success(InputStream inputStream) {

                // Writing to a separate ".tmp" file means a failed copy never replaces the
                // existing local file with partial content.
                final File tmpfile = new File(fileInfo.localFile().getAbsolutePath() + ".tmp");

                // The stream is copied on a separate background task, and only its onPostExecute
                // touches the final file and the callback.
                new AsyncTask<Void, Void, Void>() {

                    // This ex belongs to the nested task and hides the outer task's field of the
                    // same name.
                    Exception ex = null;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        FileOutputStream fOutputStream = null;
                        try {
                            fOutputStream = new FileOutputStream(tmpfile);
                            // Copies stream as an array of bytes from IOutils class
                            IOUtils.copy(inputStream, fOutputStream, true);
                        } catch (IOException ex1) {
                            Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo, ex1);
                            this.ex = ex1;
                            // The partial temporary file is removed on a copy error, so only the
                            // error is reported.
                            tmpfile.delete();
                        } finally {
                            if (fOutputStream != null) {
                                try {
                                    fOutputStream.close();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                            // closed here too when opening the output failed before the copy
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                // do nothing
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void o) {
                        if (this.ex != null) {
                            callback.onError(this.ex);
                        } else if (!tmpfile.renameTo(fileInfo.localFile())) {
                            tmpfile.delete();
                            callback.onError(new IOException("Cannot move " + tmpfile + " to " + fileInfo.localFile()));
                        } else {
                            // The local timestamp is set to the remote modification date, so
                            // fileInfo.modificationDate must be non-null here.
                            fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                            // The date is read back from the file, so it holds the value the
                            // filesystem actually stored.
                            fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
                            callback.onComplete(fileInfo);
                        }
                    }
                }.execute();
            }

            @Override
            public void failure(ClientException ex2) {
                Log.e(getClass().getSimpleName(), "Error downloading " + fileInfo, ex2);
                callback.onError(ex2);
            }
        });

        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
    }
}
