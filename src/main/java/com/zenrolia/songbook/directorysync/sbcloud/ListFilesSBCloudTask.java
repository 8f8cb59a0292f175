/*
 * Fetches one folder's listing from SBCloud with a GET request and turns its JSON array into file
 * and directory FileInfo lists for callback.onComplete. While parsing, it deletes folders the
 * server marks trashed and updates the readonly mark on song categories. A non-200 reply goes to
 * callback.onError; for the root sync with a foreground activity it also opens the subscription
 * dialog, the login screen or the terms dialog. The connection is disconnected in finally.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists files using SBCloud
 */
public class ListFilesSBCloudTask extends ListFilesTask {
    /**
     * Sent as a Bearer Authorization header on the listing request.
     */
    String idToken;

    public ListFilesSBCloudTask(DirectorySync directorySync, Callback callback, String idToken) {
        super(directorySync, callback);
        this.idToken = idToken;
    }

    // Call the SBCloud Api to retrieve files list
    @Override
    protected Void doInBackground(Void... params) {

        // The root sync lists api/files; other syncs add the encoded local folder name as one
        // segment.
        Uri uri = Uri.withAppendedPath(SBCloudLogin.uri, "api/files");
        if (! directorySync.isRoot) {
            uri = Uri.withAppendedPath(uri, Uri.encode(directorySync.localDir.getName()));
        }
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(uri.toString());

            // Create connection
            Log.v(getClass().getSimpleName(), "Calling " + url);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            // Add "Authorization" property
            urlConnection.addRequestProperty("Authorization", "Bearer " + idToken);
            urlConnection.setRequestProperty("User-Agent", SBCloudLogin.getUserAgent());

            urlConnection.connect();
            int status = urlConnection.getResponseCode();

            // Read response
            // An error answer with an empty body has no error stream; it is read as empty.
            InputStream stream = status == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            InputStreamReader in = new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
            BufferedReader br = new BufferedReader(in);
            StringBuilder text = new StringBuilder();

            // Lines are joined with no separator, which is harmless for JSON because newlines are
            // only whitespace there.
            try {
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    text.append(inputLine);
                }
            }
            finally {
                br.close();
                in.close();
            }
            // Kept as a String because the 412 branch hands this body to showToS.
            String result = text.toString();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONArray filesJson = new JSONArray(result);

                // Both lists are replaced on each run. Names starting with '.' are skipped for
                // files and folders alike.
                fileInfos = new ArrayList<>();
                dirInfos = new ArrayList<>();
                for (int i = 0; i < filesJson.length(); i++) {
                    JSONObject jsonObject = filesJson.getJSONObject(i);

                    String name = jsonObject.getString("name");
                    if (name.startsWith(".")) {
                        continue;
                    }
                    // A missing isDir field is treated as a file entry.
                    if (jsonObject.has("isDir") && jsonObject.getBoolean("isDir")) {
                        FileInfo d = new FileInfo(directorySync, name, null);
                        // A trashed folder is not added to dirInfos. Its direct entries are
                        // deleted, then the folder itself. File.delete removes only files and
                        // empty folders, and any failure is logged and skipped.
                        if (jsonObject.has("mode") && jsonObject.getString("mode").equals("trashed")) { // Got a trashed dir, removed locally
                            File localDirToDelete = d.localFile();
                            if (localDirToDelete.exists()) {
                                Log.v(getClass().getSimpleName(), "Folder " + d.name + " trashed, deleting it");
                                String songFiles[] = localDirToDelete.list();
                                for (int i1 = 0; songFiles != null && i1 < songFiles.length; i1++) {
                                    File f = new File(localDirToDelete, songFiles[i1]);
                                    if (!f.delete()) // hmm, cannot delete, ignore
                                        Log.v("SongBook", "Cannot delete song file " + f);
                                }

                                if (!localDirToDelete.delete()) { // hmm, cannot delete, ignore
                                    Log.v("SongBook", "Cannot delete dir " + localDirToDelete);
                                }
                            }
                        } else { // Got a dir in the cloud, store its readonly attribute in the category
                            // A readonly mode marks the category; any other mode, or none, clears
                            // the mark.
                            if (jsonObject.has("mode") && jsonObject.getString("mode").equals("readonly")) {
                                Main.getSongs().markCategoryReadonly(d.name);
                            } else {
                                Main.getSongs().removeReadonly(d.name);
                            }
                            dirInfos.add(d);
                        }


                    } else {
                        // modified is in seconds and Date takes milliseconds, so 1,700,000,000
                        // becomes 1,700,000,000,000.
                        Date date = new Date(jsonObject.getLong("modified") * 1000);
                        FileInfo fi = new FileInfo(directorySync, name, date);
                        fi.size = jsonObject.getLong("size");
                        // Double quotes are stripped so the etag can be compared with the hex MD5
                        // in FileUploadSBCloudTask.
                        fi.etag = jsonObject.getString("etag").replace("\"", "").replace("\"", "");
                        fileInfos.add(fi);
                    }
                }
                // Called once, with both lists, after every entry has been processed.
                callback.onComplete(fileInfos, dirInfos);

            } else {
                Log.w(getClass().getSimpleName(), "Response status for " + uri + " " + status);
                // onError runs first in each branch. The UI follow-up happens only for the root
                // listing and only while an activity is in front.
                if (status == 402) {
                    callback.onError(new Exception("Subscription needed"), false);
                    if (directorySync.isRoot && App.getCurrentActivity() != null) {
                        warnNoSubscription();
                    }
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 opens PrefsActivity on the UI thread with the REQUEST_LOGINSBCLOUD
                    // extra set.
                    callback.onError(new Exception("Login needed"), false);
                    if (directorySync.isRoot && App.getCurrentActivity() != null) {
                        final Activity activity = App.getCurrentActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, PrefsActivity.class);
                                intent.putExtra("REQUEST_LOGINSBCLOUD", "");
                                activity.startActivity(intent);
                            }
                        });
                    }

                } else if (status == HttpURLConnection.HTTP_PRECON_FAILED) {
                    // A 412 shows the response body through showToS. Once the terms are accepted,
                    // sync is restarted if the activity is a SongListActivity.
                    callback.onError(new Exception("Need to accept ToS"), false);
                    if (directorySync.isRoot && App.getCurrentActivity() != null) {
                        final Activity activity = App.getCurrentActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SBCloudLogin.instance.showToS(activity, result, new SBCloudLogin.ToSAcceptedListener() {
                                    @Override
                                    public void onAccepted() {
                                        if (activity instanceof SongListActivity) {
                                            ((SongListActivity)activity).sync();
                                        }
                                    }
                                });
                            }
                        });
                    }

                } else {
                    // The message includes the remote folder and the status code.
                    callback.onError(new Exception("Cannot list files for "+directorySync.remoteDir + ": "+status), false);
                }
            }
        } catch (Exception e) {
            // This also catches JSON errors, such as an entry with no name, modified, size or
            // etag, and a callback that throws. Each is passed to onError.
            Log.e(getClass().getSimpleName(), "Could not call " + uri, e);
            callback.onError(e, false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    // Warn if user needs to subscribe
    private void warnNoSubscription() {
        // Unlike the upload task's version, this keeps no once-only flag, so each call shows the
        // dialog.
        Activity activity = App.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same choice as in FileUploadSBCloudTask: the purchase button appears only
                // when canPurchase is true.
                Boolean canPurchase = SBCloudLogin.instance.canPurchaseSubscription();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needSBCloudSubscription)
                        .setMessage(canPurchase ? R.string.needSBCloudSubscriptionHelp : R.string.needSBCloudSubscriptionFromOtherDeviceHelp);
                if (canPurchase) {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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


}
