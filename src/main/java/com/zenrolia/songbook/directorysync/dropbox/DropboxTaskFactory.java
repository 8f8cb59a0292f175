/*
 * Implements TaskFactory with the Dropbox task classes, each getting the same Context and Dropbox
 * client, and manages the token behind that client through static helpers. login starts the
 * Dropbox OAuth2 flow. onResume takes the token from preferences, or from the flow's result if
 * none is stored, saves it and passes it to DropboxClientFactory.init. logout removes the saved
 * token.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;

public class DropboxTaskFactory implements TaskFactory {
    /**
     * Passed unchanged to every task created here.
     */
    private final Context        context;
    private final DbxClientV2    dropboxClient;
    /**
     * Preference key for the token. DropboxClientFactory.isLoggedIn reads the same key as a
     * literal, so the two must match.
     */
    private final static String ACCESS_TOKEN  = "DropboxAccessToken";
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    
    public DropboxTaskFactory(Context context, DbxClientV2 dropboxClient) {
        this.context = context;
        this.dropboxClient = dropboxClient;
    }
    @Override
    public FileUploadTask uploadTask(FileInfo fileInfo, String remoteDir, FileUploadTask.Callback callback) {
        return new FileUploadDropboxTask(fileInfo, callback, context, dropboxClient);
    }

    @Override
    public FileDownloadTask downloadTask(FileInfo fileInfo, FileDownloadTask.Callback callback) {
        return new FileDownloadDropboxTask(fileInfo, callback, context, dropboxClient);
    }

    @Override
    public FileDeleteTask deleteTask(FileInfo fileInfo, FileDeleteTask.Callback callback) {
        return new FileDeleteDropboxTask(fileInfo, callback, context, dropboxClient);
    }

    @Override
    public ListFilesTask listFilesTask(DirectorySync directorySync, String remoteDir, ListFilesTask.Callback callback) {
        return new ListFilesDropboxTask(directorySync, callback, context, dropboxClient);
    }

    @Override
    public CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String remoteDir, CreateDirectoryTask.Callback callback) {
        return new CreateDirectoryDropboxTask(fileInfo, callback, context, dropboxClient);
    }

    @Override
    public FileRenameTask renameTask(FileInfo oldFileInfo, FileInfo newFileInfo, String remoteDir,
            FileRenameTask.Callback callback) {
        return new FileRenameDropboxTask(oldFileInfo, newFileInfo, callback, context, dropboxClient);
    }
    
    public static boolean isLoggedIn(Context context) {
        return DropboxClientFactory.isLoggedIn(context);
    }
  
    public static void login(Context context) {
        Log.d("Dropbox","starting login");
        // Opens the Dropbox authorization screen. onResume later reads the token it yields through
        // Auth.getOAuth2Token().
        Auth.startOAuth2Authentication(context, APP_KEY);
    }
    public static void logout(Context context) {
        // Removes the stored token and clears the pending auth result, so onResume does not pick
        // up the old token again. init replaces the client when another token comes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(ACCESS_TOKEN).apply();
        AuthActivity.result = null;
        Log.d("Dropbox","logout");
    }
    
    /**
     * on Resume, check if we got a new token from the auth activity. Return true in this case
     */
    
    public static boolean onResume(Context context) {
        // in first case if from preferences in second case if from current auth activity
        boolean newToken = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String accessToken = sharedPref.getString(ACCESS_TOKEN, null);
        // A token counts as new only when preferences hold none and the auth flow supplies one.
        // The first onResume after login returns true; later ones read the stored token and return
        // false.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token(); 
            newToken = accessToken!=null;
        }
        if (accessToken != null) {
            Log.d("Dropbox","onResume with access token");
            // When the token came from preferences, this just writes the same value again.
            sharedPref.edit().putString(ACCESS_TOKEN, accessToken).apply();
            // init keeps the existing client unless this token differs from the one that built it,
            // so repeated resumes with the same token keep the same client.
            DropboxClientFactory.init(accessToken);
        }
        return newToken;
    }
}
