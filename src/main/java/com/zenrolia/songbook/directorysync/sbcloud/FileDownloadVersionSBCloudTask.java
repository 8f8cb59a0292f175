/*
 * Exports a chosen version of a cloud file into the song book folder taken from the preferences,
 * apart from the synced-directory handling. It builds
 * api/file/{name}[/{category}][?versionId=...], fetches an id token from SBCloudLogin on the
 * background thread, and sends an authenticated GET. On 200 it writes the body through a temp file
 * into songBookPath or its category subfolder. Unlike the sync tasks it has no callback; failures
 * are logged and kept in its own ex field.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download File form Cloud to export location
 */
public class FileDownloadVersionSBCloudTask extends AsyncTask<Void, Void, Void> {
    /**
     * Package-private; a null value after a run means no failure was recorded.
     */
    Exception ex = null;
    private FileInfo fileInfo;
    /**
     * Null or empty means the top level: no category segment in the URL and no subfolder on disk.
     */
    private String category;

    public FileDownloadVersionSBCloudTask(FileInfo fileInfo, String category) {
        this.fileInfo = fileInfo;
        this.category = category;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The URL is api/file/{name}[/{category}][?versionId={identifier}]. Name and category are
        // encoded, so a space or '#' in them stays part of the path.
        Uri listURL = Uri.withAppendedPath(SBCloudLogin.uri, "api/file/" + Uri.encode(fileInfo.name));
        if (category != null && !category.isEmpty()) {
            listURL = Uri.withAppendedPath(listURL, Uri.encode(category));
        }
        // A null identifier leaves out versionId; appendQueryParameter encodes the value it is
        // given.
        if (fileInfo.identifier != null)
            listURL = listURL.buildUpon().appendQueryParameter("versionId", fileInfo.identifier).build();
        // The token is fetched here rather than passed in; a null token ends the task before any
        // connection is opened.
        String idToken = SBCloudLogin.instance.getIDToken();
        if (idToken == null){
            ex = new Exception("Could not get id token");
           return null;
        }
        HttpURLConnection urlConnection = null;
        try { // catch all

            try {
                URL url = new URL(listURL.toString());
                Log.v(getClass().getSimpleName(), "Calling " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.addRequestProperty("Authorization", "Bearer " + idToken);
                urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().getSimpleName(), "Response status " + status);
                    if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                        ex = new Exception("Subscription needed");
                    else
                        ex = new Exception("Cannot download file " + status);
                } else {
                    // Example: with category Gospel the file is written to
                    // songBookPath/Gospel/{name}; with no category it is written directly into
                    // songBookPath.
                    File folder = Main.getPrefs().songBookPath;
                    if (category != null && !category.isEmpty())
                        folder = new File(folder, category);
                    // The temp file is created in the destination folder, so if the category
                    // subfolder does not exist createTempFile throws and the catch below stores
                    // the error in ex.
                    File tempFile = File.createTempFile(fileInfo.name, ".tmp", folder);
                    tempFile.delete();
                    try {
                        FileOutputStream out = new FileOutputStream(tempFile);
                        try {
                            IOUtils.copy(urlConnection.getInputStream(), out);
                        } finally {
                            out.close();
                        }
                        // Move temp file over correct one
                        File destFile = new File(folder, fileInfo.name);
                        // Any existing copy is removed first so the renamed file can take its
                        // name; the modification time is not set afterwards, so the export carries
                        // the time it was written.
                        destFile.delete();

                        if (tempFile.renameTo(destFile)) {
                            // successful export
                            Log.v(getClass().getSimpleName(), "Downloaded " + destFile);
                        } else {
                            ex = new Exception("Cannot move " + tempFile + " to " + destFile);
                        }
                    } finally {
                        // This is a no-op after a successful rename and removes a partial file
                        // otherwise.
                        tempFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not download " + fileInfo, e);
                ex = e;
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

        }
        return null;
    }

}
