/*
 * Asks the cloud service to create a folder by sending an authenticated PUT to api/folder/{name},
 * using the bearer token given at construction. Nothing is returned: a non-200 status or any
 * thrown exception is recorded in ex, and the connection is disconnected afterwards whether or not
 * the call worked.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.net.Uri;
import android.util.Log;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class CreateDirectorySBCloudTask extends CreateDirectoryTask {
    /**
     * Sent as a bearer token on the request; this class never fetches or refreshes it.
     */
    final String idToken;

    public CreateDirectorySBCloudTask(FileInfo fileInfo, CreateDirectoryTask.Callback callback, String idToken) {
        super(fileInfo, callback);
        this.idToken = idToken;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The folder name is encoded, so a space or '#' in it stays part of the path.
        Uri listURL = Uri.withAppendedPath(SBCloudLogin.uri, "api/folder/" + Uri.encode(fileInfo.name));
        HttpURLConnection urlConnection = null;
        // The outer try exists only to guarantee the disconnect, while the inner catch turns every
        // exception, such as a malformed URL or an I/O error, into ex instead of letting it escape
        // the background thread.
        try { // catch all

            try {

                // For example, a folder named My Songs gives a request to api/folder/My%20Songs
                // under SBCloudLogin.uri.
                URL url = new URL(listURL.toString());
                Log.v(getClass().getSimpleName(), "Calling " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.addRequestProperty("Authorization","Bearer " + idToken);
                urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                // Only 200 counts as success, so other 2xx codes are treated as failures too; 402
                // gets its own message so a missing subscription can be told apart.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().getSimpleName(), "Response status " + status);
                    if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                        ex = new Exception("Subscription needed");
                    else
                        ex = new Exception("Cannot create folder " + status);
                } else {
                    Log.v(getClass().getSimpleName(), "Folder " + fileInfo + " created");
                }

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not create " + fileInfo, e);
                ex = e;
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

        }
        // The return value carries nothing; the outcome is left in ex.
        return null;
    }

}
