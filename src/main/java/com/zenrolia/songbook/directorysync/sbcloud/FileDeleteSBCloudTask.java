/*
 * Deletes a file or folder on the cloud service with an authenticated DELETE request. For files
 * the URL is api/file/{name}, with the local directory name appended as a category unless the sync
 * is the root; setting isDir before the task runs replaces that with api/folder/{name}. A non-200
 * status or any exception is stored in ex, and the connection is disconnected in every case.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.net.Uri;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Delete file or directory
public class FileDeleteSBCloudTask extends FileDeleteTask {
    final String idToken;
    /**
     * Public and mutable; it has to be set before the task executes, because doInBackground reads
     * it once while building the URL. The default false means a file is deleted.
     */
    public Boolean isDir = false;

    public FileDeleteSBCloudTask(FileInfo fileInfo, Callback callback, String idToken) {
        super(fileInfo, callback);
        this.idToken = idToken;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Uri listURL = Uri.withAppendedPath(SBCloudLogin.uri,"api/file");
        // /api/file/{fileid}/{category}
        try {
            // The file name is form-encoded as UTF-8; if that charset were reported unsupported,
            // the raw name is appended as it is.
            listURL = Uri.withAppendedPath(listURL, URLEncoder.encode(fileInfo.name,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            listURL = Uri.withAppendedPath(listURL, fileInfo.name);
        }
        // Example: a.txt synced from a non-root local folder Gospel gives api/file/a.txt/Gospel,
        // while the same file under the root sync gives api/file/a.txt.
        if (!fileInfo.dirSync.isRoot)
            listURL = Uri.withAppendedPath(listURL, Uri.encode(fileInfo.dirSync.localDir.getName()));
        // Folder deletes use the encoded name and no category.
        if (isDir)
            listURL = Uri.withAppendedPath(SBCloudLogin.uri, "api/folder/" + Uri.encode(fileInfo.name));

        HttpURLConnection urlConnection = null;
        // The outer try only guarantees the disconnect; the inner catch records every exception in
        // ex.
        try { // catch all

            try {

                URL url = new URL(listURL.toString());
                Log.v(getClass().getSimpleName(), "Calling " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("DELETE");
                urlConnection.addRequestProperty("Authorization","Bearer " + idToken);
                urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                // Only 200 is success; 402 is reported as a missing subscription, and any other
                // status goes into the message.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().getSimpleName(), "Response status " + status);
                    if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                        ex = new Exception("Subscription needed");
                    else
                        ex = new Exception("Cannot delete file " + status);
                } else {
                    Log.v(getClass().getSimpleName(), "File " + fileInfo + " deleted");
                }

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not delete " + fileInfo, e);
                ex = e;
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

        }
        return null;
    }

}
