/*
 * Uploads one local file to SBCloud in two PUT requests, unless the server's listing shows it is
 * unchanged. The first PUT carries the bearer token and asks for an upload link, and the second
 * streams the file bytes to that link. Failures are stored in ex instead of being thrown, and
 * doInBackground returns null. A 402 reply can also show a subscription dialog on the current
 * activity. fileToMD5 supplies the hash that is compared with the server etag.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.App;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class FileUploadSBCloudTask extends FileUploadTask {
    /**
     * Sent only on the first PUT; the request to the upload link carries no Authorization header.
     */
    final String idToken;

    public FileUploadSBCloudTask(FileInfo fileInfo, Callback callback, String idToken) {
        super(fileInfo, callback);
        this.idToken = idToken;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Read once and reused for the size limit, the fileSize query parameter and the
        // Content-Length of the second PUT.
        long fileSize = fileInfo.localFile().length();
        // The limit is decimal bytes, so 100,000,000 bytes passes and 100,000,001 is refused.
        if (fileSize > 100_000_000) { // Files larger than 100 MB are not uploaded
            ex = new Exception("Files larger 100 MB cannot be uploaded, file " + fileInfo.name + " ignored.");
            return null;
        }

        // Ignore if already there
        if (fileInfo.etag != null && fileInfo.size == fileInfo.localFile().length()) {
            // This runs only when the listing gave an etag and the sizes match. If hashing fails,
            // md5 is null and the file is uploaded anyway. The comparison ignores case.
            String md5 = fileToMD5(fileInfo.localFile());
            if (md5 != null && md5.equalsIgnoreCase(fileInfo.etag)) {
                Log.v(getClass().getSimpleName(), "Ignoring upload for " + fileInfo.name + " (unchanged)");
                // For skipped files over 1,000,000 bytes with a known server date, the local
                // modification time is set to the server's time.
                if (fileInfo.size > 1_000_000 && fileInfo.modificationDate != null) {
                    Log.v(getClass().getSimpleName(), "Setting file modification date for " + fileInfo.name + " to " + fileInfo.modificationDate);
                    fileInfo.localFile().setLastModified(fileInfo.modificationDate.getTime());
                }
                return null;
            }
        }
        // Builds api/file/<name> and, for non-root syncs, one more segment with the local folder
        // name. URLEncoder turns spaces into '+', while Uri.encode gives %20. If UTF-8 is reported
        // unsupported, the raw name is appended instead.
        Uri uri = Uri.withAppendedPath(SBCloudLogin.uri, "api/file");
        try {
            uri = Uri.withAppendedPath(uri, URLEncoder.encode(fileInfo.name, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            uri = Uri.withAppendedPath(uri, fileInfo.name);
        }
        if (!fileInfo.dirSync.isRoot) {
            uri = Uri.withAppendedPath(uri, Uri.encode(fileInfo.dirSync.localDir.getName()));
        }
        // Add modification date and size as query parameters
        uri = uri.buildUpon().appendQueryParameter("lastModified", "" + fileInfo.modificationDate.getTime()/1000).appendQueryParameter("fileSize", ""+fileSize).build();

        // Both connections are declared outside the try so that finally can disconnect whichever
        // ones were opened.
        HttpURLConnection urlConnection = null;
        HttpURLConnection urlConnection2 = null;
        try {
            URL url = new URL(uri.toString());
            Log.v(getClass().getSimpleName(), "Calling " + url);
            // This PUT has an empty body: Content-Length is 0 and the output stream is closed at
            // once, which sends the request.
            urlConnection = (HttpURLConnection) url.openConnection(); // first call yields upload link
            urlConnection.setRequestMethod("PUT");
            urlConnection.addRequestProperty("Authorization", "Bearer " + idToken);
            urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());
            urlConnection.setRequestProperty("Content-Length", "0");
            urlConnection.setDoOutput(true);
            urlConnection.getOutputStream().close();

            int status = urlConnection.getResponseCode();
            // A 402 gets the subscription warning; any other non-200 status is recorded with its
            // code.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(getClass().getSimpleName(), "Response status " + status);
                if (status == 402) {
                    warnNoSubscription();
                    ex = new Exception("Subscription needed");
                } else {
                    ex = new Exception("Cannot upload file " + status);
                }

            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                // Only the first line of the body is read, and it is taken as the full upload URL.
                Uri pathForFileUpload = Uri.parse(br.readLine());

                URL url2 = new URL(pathForFileUpload.toString());
                urlConnection2 = (HttpURLConnection) url2.openConnection(); // Call upload link
                // No Authorization or User-Agent header is set on this request.
                urlConnection2.setRequestMethod("PUT");

                urlConnection2.addRequestProperty("Content-Length", Long.toString(fileSize));
                urlConnection2.setDoOutput(true);
                DataOutputStream outputStream = new DataOutputStream(urlConnection2.getOutputStream());
                FileInputStream fis = new FileInputStream(fileInfo.localFile());
                try {
                    // The output stream is closed in finally, so the request body ends even if the
                    // copy throws.
                    IOUtils.copy(fis, outputStream);
                } finally {
                    outputStream.close();
                }
                int status2 = urlConnection2.getResponseCode();
                if (status2 != HttpURLConnection.HTTP_OK) {
                    BufferedReader errReader = new BufferedReader(new InputStreamReader((urlConnection2.getInputStream())));
                    String errStr = errReader.readLine();
                    Log.w(getClass().getSimpleName(), "Response status " + status2 + " " + errStr);
                    ex = new Exception("Cannot upload file " + status2);
                } else {
                    Log.v(getClass().getSimpleName(), "File uploaded");
                }
            }
        } catch (Exception e) {
            // Any exception, from networking or from a missing link line, ends up in ex.
            Log.e(getClass().getSimpleName(), "Could not upload " + fileInfo, e);
            ex = e;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (urlConnection2 != null) {
                urlConnection2.disconnect();
            }
        }
        return null;
    }

    // Warn once if user needs to subscribe
    private void warnNoSubscription() {
        // Without a foreground activity nothing is shown and the flag stays unset. The flag is
        // written before the dialog is posted, so later 402 replies only record the error.
        Activity activity = App.getCurrentActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("warnedNoSubscription", false)) {
            return;
        }
        prefs.edit().putBoolean("warnedNoSubscription", true).apply();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // canPurchase picks the message and decides whether the OK button that starts a
                // purchase is added. The neutral button opens the SBCloud web page, and cancel
                // just dismisses.
                Boolean canPurchase = SBCloudLogin.instance.canPurchaseSubscription();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needSBCloudSubscription)
                        .setMessage(canPurchase ? R.string.needSBCloudSubscriptionHelp : R.string.needSBCloudSubscriptionFromOtherDeviceHelp);
                if (canPurchase) {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is looked up again at click time, so it can differ from
                            // the one that showed the dialog.
                            SBCloudLogin.instance.purchaseSubscription(App.getCurrentActivity());
                        }
                    });
                }
                builder.setNeutralButton(R.string.MoreDetails, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://" + activity.getString(R.string.www) + "/songbook/sbcloud")));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }


    /**
     * Reads the file in 1024-byte chunks and returns the MD5 as 32 uppercase hex characters. Any
     * exception, such as a missing file, returns null. The stream is closed in finally, and errors
     * on close are ignored.
     */
    static public String fileToMD5(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop stops after read returns -1; reads of zero bytes skip the update.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
            // leading zeros survive: 0x0A becomes 0x10A, then "10a", then "0a".
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }

}
