/*
 * Renames a folder on the cloud service by sending an authenticated PUT to
 * api/folderRename/{old}/{new}, taking both names from the two FileInfo objects given at
 * construction. Only their name fields are used. A non-200 status or any exception is left in ex,
 * and the connection is disconnected afterwards.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;

import java.net.HttpURLConnection;
import java.net.URL;

// Rename a folder
public class FileRenameSBCloudTask extends FileRenameTask  {
    final String idToken;
    public FileRenameSBCloudTask(FileInfo fileInfo, FileInfo newfileInfo, Callback callback,String idToken) {
        super(fileInfo, newfileInfo, callback);
        this.idToken=idToken;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Example: renaming Hymns to Old Hymns gives api/folderRename/Hymns/Old%20Hymns.
        Uri listURL = Uri.withAppendedPath(SBCloudLogin.uri,"api/folderRename");
        // /api/folderRename/{oldcategory}/{newcategory}
        listURL = Uri.withAppendedPath(listURL, Uri.encode(oldfileInfo.name));
        // The path is /api/folderRename/{old}/{new}, both names encoded.
        listURL = Uri.withAppendedPath(listURL, Uri.encode(newfileInfo.name));

        HttpURLConnection urlConnection = null;
        // The outer try only guarantees the disconnect; the inner catch records every exception in
        // ex.
        try { // catch all

            try {

                URL url = new URL(listURL.toString());
                Log.v(getClass().getSimpleName(), "Calling " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.addRequestProperty("Authorization","Bearer " + idToken);
                // This User-Agent is built straight from the device model, unlike the other cloud
                // tasks, which call SBCloudLogin.getUserAgent().
                urlConnection.setRequestProperty("User-Agent", "SongBook Android " + Build.MODEL);
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                // 402 maps to a subscription message; every other non-200 status, including other
                // 2xx codes, is reported as a failed rename with its code.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().getSimpleName(), "Response status " + status);
                    if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                        ex = new Exception("Subscription needed");
                    else
                        ex = new Exception("Cannot rename folder " + status);
                } else {
                    Log.v(getClass().getSimpleName(), "Folder " + oldfileInfo.name + " renamed to " + newfileInfo.name);
                }

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not rename " + oldfileInfo.name, e);
                ex = e;
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

        }
        // Nothing is returned; the outcome is carried only by ex.
        return null;
    }
}
