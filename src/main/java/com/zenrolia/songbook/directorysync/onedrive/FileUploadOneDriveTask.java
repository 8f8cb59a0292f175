/*
 * Uploads one local file into a OneDrive folder in two steps. doInBackground asks Graph for an
 * upload session for the file's name under directoryId, sending the local modification date as the
 * item's file-system time. When the session arrives, a second AsyncTask streams the file through
 * ChunkedUploadProvider, using a client that adds no authentication. The caller learns the outcome
 * only through callback, as onComplete with the new item's id or as onError, so the task's own
 * result and onPostExecute carry nothing. remoteDriveId selects a drive other than the signed-in
 * user's when it is set.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.os.AsyncTask;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.extensions.FileSystemInfo;
import com.microsoft.graph.extensions.GraphServiceClient;
import com.microsoft.graph.extensions.IDriveItemCreateUploadSessionRequest;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.http.IHttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class FileUploadOneDriveTask extends FileUploadTask {
    private final IGraphServiceClient odClient;
    /**
     * Id of the folder item that the file is created in; the file is addressed by name relative to
     * it.
     */
    private final String directoryId;
    /**
     * Null means the signed-in user's own drive; otherwise it is the drive holding a shared
     * SongBook folder, as resolved by OneDriveClientFactory.
     */
    private final String remoteDriveId;

    public FileUploadOneDriveTask(FileInfo fileInfo,
                                  Callback callback,
                                  IGraphServiceClient odClient,
                                  String directoryId,
                                  String remoteDriveId) {
        super(fileInfo, callback);
        this.odClient = odClient;
        this.directoryId = directoryId;
        this.remoteDriveId = remoteDriveId;
    }


    /**
     * Left empty because completion is reported from the upload callbacks, which run after
     * doInBackground has already returned.
     */
    @Override
    protected void onPostExecute(Void result) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Setting fileSystemInfo.lastModifiedDateTime makes the uploaded item keep the local
        // file's modification time instead of the upload time, and ListFilesOneDriveTask prefers
        // this value when it reads the item back.
        DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
        Calendar cal = Calendar.getInstance();
        cal.setTime(fileInfo.modificationDate);
        properties.fileSystemInfo = new FileSystemInfo();
        properties.fileSystemInfo.lastModifiedDateTime = cal;
        IDriveItemCreateUploadSessionRequest uploadRequest;
        // The item is addressed as a path below directoryId, so the session creates the file by
        // name or replaces an existing file of that name.
        if (remoteDriveId != null) {
             uploadRequest = odClient
                    .getDrives(remoteDriveId)
                    .getItems(directoryId).getItemWithPath(fileInfo.percentEncodedName())
                    .getCreateUploadSession(properties)
                    .buildRequest();
        } else {
             uploadRequest = odClient
                    .getDrive()
                    .getItems(directoryId).getItemWithPath(fileInfo.percentEncodedName())
                    .getCreateUploadSession(properties)
                    .buildRequest();
        }
                // post is asynchronous: doInBackground returns at once, and all further work
                // happens in the two callbacks.
                uploadRequest.post(new ICallback<UploadSession>() {
                    @Override
                    public void success(final UploadSession uploadSession) {
                        // ChunkedUploadProvider.upload sends its chunks while the call runs, so it
                        // gets its own background task instead of running on the thread that
                        // delivered the session callback.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params1) {
                                InputStream stream = null;
                                try {
                                    stream = new FileInputStream(fileInfo.localFile());
                                    // The size given is the local file's length at this moment,
                                    // and the provider uses it as the total number of bytes to
                                    // send to the session.
                                    ChunkedUploadProvider<DriveItem> upload = new ChunkedUploadProvider<>(
                                            uploadSession, getClientUnauthorized(), stream, (int) fileInfo.localFile().length(), DriveItem.class);
                                    upload.upload(null, new IProgressCallback<DriveItem>() {
                                        @Override
                                        public void success(DriveItem result) {
                                            // The new item's id is kept, so the file can be
                                            // deleted or renamed by id before the next listing.
                                            fileInfo.identifier = result.id;
                                            callback.onComplete(fileInfo);
                                        }

                                        @Override
                                        public void failure(ClientException ex) {
                                            Log.e(getClass().getSimpleName(), "Could not upload file " + fileInfo, ex);
                                            callback.onError(ex);
                                        }

                                        // Progress is not reported.
                                        @Override
                                        public void progress(long current, long max) {

                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(getClass().getSimpleName(), "Could not upload file " + fileInfo, e);
                                    callback.onError(e);
                                } finally {
                                    // The stream is closed whether the upload succeeded or not;
                                    // close errors are ignored because the result has already been
                                    // reported.
                                    if (stream != null) {
                                        try {stream.close();} catch (IOException x) {}
                                    }
                                }
                                return null;
                            }
                        }.execute();
                    }

                    // The upload session could not be created, so no bytes are sent.
                    @Override
                    public void failure(ClientException ex) {
                        Log.e(getClass().getSimpleName(), "Could not upload file " + fileInfo, ex);
                        callback.onError(ex);
                    }
                });
        return null;
    }

    /** Client whose requests carry no authentication, used for the chunked upload */
    protected IGraphServiceClient getClientUnauthorized() {
        // Only the authentication provider is overridden. ChunkedUploadProvider sends the chunks
        // to the session's own upload URL, and with this config no Authorization header is added
        // to those requests.
        IClientConfig c = new DefaultClientConfig() {
            @Override
            public IAuthenticationProvider getAuthenticationProvider() {
                return new IAuthenticationProvider() {
                    @Override
                    public void authenticateRequest(IHttpRequest request) {
                        // requests are left unauthenticated
                    }
                };
            }
        };
        return new GraphServiceClient.Builder()
                .fromConfig(c)
                .buildClient();
    }

    /**
     * Allocates an array of File.length() bytes and fills it with a single read. On any failure it
     * logs, reports through callback.onError and returns null. For an empty file the array has
     * length 0, read returns 0 rather than -1, and an empty array is returned.
     */
    byte[] readAllBytes(File f) {
        byte[] r = new byte[(int) f.length()];
        InputStream s = null;
        try {
            s = new FileInputStream(f);
            int n = s.read(r);
            // -1 means the stream was already at its end before any byte was read into a non-empty
            // buffer.
            if (n == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not read file " + f, e);
            callback.onError(e);
            return null;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {}
            }
        }
        return r;
    }
}
