/*
 * Downloads one file from the cloud service into its synced local directory. It builds
 * api/file/{name}[/{category}] the same way as the delete task and sends an authenticated GET. On
 * a 200 response it streams the body into a temporary file in that directory, then replaces the
 * local file with it and stamps it with the server's modification date. Failures of any kind end
 * up in ex, and the connection is disconnected in every case.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.net.Uri;
import android.util.Log;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Download File from Cloud
public class FileDownloadSBCloudTask extends FileDownloadTask {
    final String idToken;

    public FileDownloadSBCloudTask(FileInfo fileInfo, Callback callback, String idToken) {
        super(fileInfo, callback);
        this.idToken = idToken;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Uri listURL = Uri.withAppendedPath(SBCloudLogin.uri,"api/file");
        try {
            listURL = Uri.withAppendedPath(listURL, URLEncoder.encode(fileInfo.name,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            listURL = Uri.withAppendedPath(listURL, fileInfo.name);
        }
        // The category segment is added only for non-root syncs, so root files are addressed by
        // name alone.
        if (!fileInfo.dirSync.isRoot)
            listURL = Uri.withAppendedPath(listURL, Uri.encode(fileInfo.dirSync.localDir.getName()));

        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(listURL.toString());
            Log.v(getClass().getSimpleName(), "Calling " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("Authorization","Bearer " + idToken);
            urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());

            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            // A non-200 status skips the file work entirely, so the existing local file is left
            // untouched.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(getClass().getSimpleName(), "Response status " + status);
                if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                    ex = new Exception("Subscription needed");
                else
                    ex = new Exception("Cannot download file "+ status);
            } else {
                // createTempFile reserves a unique name inside the target directory and is deleted
                // right away, so FileOutputStream writes a fresh file under that name. Keeping it
                // in the same directory keeps the later renameTo inside one folder.
                // File.createTempFile rejects a name shorter than three characters, and that
                // exception reaches the outer catch.
                File tempFile = File.createTempFile(fileInfo.name, ".tmp", fileInfo.dirSync.localDir);
                tempFile.delete();
                try {
                    FileOutputStream out = new FileOutputStream(tempFile);
                    try {
                        IOUtils.copy(urlConnection.getInputStream(), out);
                    } finally {
                        // Closing before the move ensures every copied byte is written to the temp
                        // file before it replaces the local one.
                        out.close();
                    }
                    // Move temp file over correct one
                    fileInfo.localFile().delete();
                    // renameTo reports failure by returning false rather than throwing, so its
                    // result has to be checked and turned into ex.
                    if (tempFile.renameTo(fileInfo.localFile())) {
                        // successful download
                        fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                        Log.v(getClass().getSimpleName(), "Downloaded " + fileInfo.localFile());
                    } else {
                        ex = new Exception("Cannot move " + tempFile + " to " + fileInfo.localFile());
                    }
                } finally {
                    // After a successful rename the temp path no longer exists, so this only
                    // removes a partial file left by a failed copy or move.
                    tempFile.delete();
                }
            }
        } catch(Exception e){
            Log.e(getClass().getSimpleName(), "Could not download " + fileInfo, e);
            ex = e;
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

}
