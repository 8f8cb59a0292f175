/*
 * Sets up the Google Drive client for sync. It holds one OAuth2 credential for the full drive
 * scope and keeps the chosen account in default shared preferences. On a background task it finds
 * or creates the SongBook folder in the Drive root, plus an optional subfolder inside it. All
 * state is static and shared: getDriveClient and login store the listener, and getDriveClient also
 * stores the subdirectory. This lets onActivityResult, which the host activity must forward its
 * results to, repeat the folder lookup after the user picks an account or grants access.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zenrolia.songbook.App;
import com.zenrolia.songbook.R;

import java.io.IOException;
import java.util.Arrays;

public class GoogleDriveClientFactory {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * account picker result from the authorization result.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 100;
    public static final int REQUEST_AUTHORIZATION = 99;

    /**
     * GoogleDriveClient creation completion listener. The callback is called on the
     * UI thread with the drive client, the SongBook folder id and any error.
     */
    public interface GoogleDriveClientCompletionListener {
        void onCompletion(Drive client, String folderId, Exception error);
    }

    /**
     * Receives the Drive user's display name and email; getUser calls it only when both are known.
     */
    public interface UserCompletionHandler {
        void onUser(String name, String email);
    }

    /**
     * Error of the latest folder lookup, cleared at the start of each run and handed to the
     * listener.
     */
    private static Exception lastException = null;

    /**
     * Listener kept from the latest getDriveClient or login call, reused when onActivityResult
     * restarts the lookup.
     */
    private static GoogleDriveClientCompletionListener completionListener;

    /**
     * Shared credential, created lazily by init; each method that needs it first calls init if it
     * is still null.
     */
    private static GoogleAccountCredential credential;

    // Subdirectory of the last getDriveClient request, reused after sign-in
    private static String subdirectory = null;

    /**
     * Finds a readable message by walking the cause chain: the first localized message wins, and
     * if no throwable in the chain has one, the innermost throwable's toString is returned. For
     * example, an exception without a message that wraps an IOException with the message "timeout"
     * yields "timeout".
     */
    public static String getError(Throwable ex) {
        if (ex.getLocalizedMessage() != null)
            return ex.getLocalizedMessage();
        if (ex.getCause() != null)
            return getError(ex.getCause());
        return ex.toString();
    }

    /**
     * Shows a dialog with the GoogleDriveSyncDiscontinued string: OK hands the click to the given
     * listener, and the neutral button opens a web page whose host comes from the www string
     * resource.
     */
    public static void showAlert(final Context context, final DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.
                Builder(context).
                setMessage(R.string.GoogleDriveSyncDiscontinued).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickListener.onClick(dialog, which);
                    }
                }).
                setNeutralButton(R.string.MoreDetails, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://" + context.getString(R.string.www) + "/songbook/drivesync")));
                    }
                }).
                show();

    }

    /**
     * Builds the credential with exponential back-off and selects the account saved in
     * preferences; a missing account type falls back to "com.google". With no saved account name,
     * no account is selected on the new credential and only a warning is logged.
     */
    public static void init(Context context) {
        credential = GoogleAccountCredential.usingOAuth2(
                context,
                Arrays.asList("https://www.googleapis.com/auth/drive"))
                .setBackOff(new ExponentialBackOff());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = prefs.getString("GoogleDriveAccountName", null);
        String accountType = prefs.getString("GoogleDriveAccountType", "com.google");

        if (accountName != null) {
            if (accountType != null) {
                Log.v("GoogleDriveClientFact", "accountType " + accountType);
                credential.setSelectedAccount(new Account(accountName, accountType));
            } else {
                Log.v("GoogleDriveClientFact", "accountName " + accountName);
                credential.setSelectedAccountName(accountName);
            }
        } else {
            Log.w("GoogleDriveClientFact", "no accountName given");
        }
    }


    /**
     * Resolves the Drive folder id to sync with and builds the Drive client on the constructor's
     * thread; the network calls run in doInBackground and the listener is called in onPostExecute.
     */
    private static class GetSongBookFolderTask extends AsyncTask<Void, Void, Void> {
        private final Activity activity;
        private final String subdirectory;
        private final Drive driveClient;
        private final GoogleDriveClientCompletionListener completion;
        /**
         * Id of the folder found or created; stays null if the lookup fails before any folder is
         * found.
         */
        private String folderId;

        public GetSongBookFolderTask(Activity activity, String subdirectory,
                                     GoogleDriveClientCompletionListener completion) {
            this.activity=activity;
            this.subdirectory=subdirectory;
            this.completion=completion;
            if(credential==null) {
                GoogleDriveClientFactory.init(activity);
            }
            this.driveClient = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    AndroidJsonFactory.getDefaultInstance(), credential).setApplicationName("SongBook").build();
       }

        @Override
        protected Void doInBackground(Void... params) {
            // lastException is static and shared by every lookup, so it is cleared before this run
            // can set it.
            lastException = null;
            try {
                // Query for SongBook directory

                FileList songBookList = driveClient.files().list().
                        setQ("'root' in parents and name = 'SongBook' and trashed != true").
                        setFields("files(id,name,shortcutDetails,mimeType)").
                        execute();
                // The first match is taken; if it is a shortcut, its target id is used so later
                // calls work on the real folder.
                if (songBookList.getFiles().size() > 0) {
                    folderId = songBookList.getFiles().get(0).getId();
                    if(songBookList.getFiles().get(0).getShortcutDetails()!=null)
                        folderId = songBookList.getFiles().get(0).getShortcutDetails().getTargetId();
                }
                else {
                    Log.i(getClass().getSimpleName(), "No remote SongBook directory, creating it");
                    // Creates the folder directly under root and asks only for its id back.
                    File fileMetadata = new File();
                    fileMetadata.setName("SongBook");
                    fileMetadata.setParents(Arrays.asList("root"));
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    File songBookDir = driveClient.files().create(fileMetadata).
                            setFields("id").
                            execute();
                    folderId = songBookDir.getId();
                }
                // With a subdirectory, folderId moves from the SongBook folder to that subfolder,
                // found or created inside it the same way; without one, the SongBook folder itself
                // is the result.
                if (subdirectory != null) {
                    // escape backslashes and quotes for the Drive query syntax; only a folder
                    // or a shortcut (not a file of the category's name) is the category
                    String escapedName = subdirectory.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again; Rock 'n' Roll is sent as Rock \'n\' Roll.
                    FileList subdirectoryList = driveClient.files().list().
                                setQ("'" + folderId + "' in parents and name = '" + escapedName + "' and (mimeType = 'application/vnd.google-apps.folder' or mimeType = 'application/vnd.google-apps.shortcut') and trashed != true").
                                setFields("files(id,name,shortcutDetails,mimeType)").
                                execute();
                    if (subdirectoryList.getFiles().size() > 0) {
                        folderId = subdirectoryList.getFiles().get(0).getId();
                        if(subdirectoryList.getFiles().get(0).getShortcutDetails()!=null) {
                            folderId = subdirectoryList.getFiles().get(0).getShortcutDetails().getTargetId();
                        }
                    } else {
                        File fileMetadata = new File();
                        fileMetadata.setName(subdirectory);
                        fileMetadata.setParents(Arrays.asList(folderId));
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");

                        File songBookDir = driveClient.files().create(fileMetadata).
                                setFields("id").
                                execute();
                        folderId = songBookDir.getId();
                    }
                }
                Log.d(getClass().getSimpleName(), "logged in, folder id " + folderId);
            } catch (UserRecoverableAuthIOException exception) {
                // Google Play will allow the user to login
                activity.startActivityForResult(exception.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Error getting/creating Google Drive SongBook directory", e);
                lastException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // On the authorization path lastException stays null, so the listener gets no error
            // and a folderId that may be null; the lookup runs again from onActivityResult once
            // access is granted.
            if (completion != null) {
                completion.onCompletion(driveClient, folderId, lastException);
            }
        }
    }


    /**
     * Stores the subdirectory and listener for a later retry from onActivityResult, then starts
     * the lookup; the listener is called once the task ends.
     */
    public static void getDriveClient(final Activity activity, String subdirectory, GoogleDriveClientCompletionListener completionListener) {

        GoogleDriveClientFactory.subdirectory=subdirectory;
        GoogleDriveClientFactory.completionListener=completionListener;
        new GetSongBookFolderTask(activity, subdirectory, completionListener).execute();
    }

    /**
     * Starts the account picker; the result comes back through onActivityResult, which saves the
     * account and then runs the folder lookup with the subdirectory of the last getDriveClient
     * call.
     */
    public static void login(final Activity activity, GoogleDriveClientCompletionListener completionListener) {

        GoogleDriveClientFactory.completionListener=completionListener;

        if(credential==null) {
            GoogleDriveClientFactory.init(activity);
        }
        activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Only clears the saved account from preferences, which is what isLoggedIn checks.
     */
    public static void logout(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                remove("GoogleDriveAccountName").
                remove("GoogleDriveAccountType").commit();
    }

    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("GoogleDriveAccountName", null) != null;
    }

    /**
     * Asks Drive's about endpoint for the user on a background task; on failure the error is only
     * logged and the handler is not called.
     */
    public static void getUser(final Activity activity, final UserCompletionHandler handler) {
        if(credential==null) {
            GoogleDriveClientFactory.init(activity);
        }
        new AsyncTask<Void,Void,Void>() {
            private String user, email;

            @Override
            protected Void doInBackground(Void... params) {
                Drive driveClient = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        AndroidJsonFactory.getDefaultInstance(), credential).setApplicationName("SongBook").build();
                com.google.api.services.drive.model.User userinfo;
                try {
                    userinfo = driveClient.about().get().setFields("user").execute().getUser();
                    user = userinfo.getDisplayName();
                    email = userinfo.getEmailAddress();
                } catch (IOException e) {
                    Log.e("getUser", "Could not get Google Drive user info", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (user != null && email != null)
                    handler.onUser(user, email);
            }
        }.execute();
    }

    /**
     * Returns true when the result belongs to this factory and is OK; any other request code, or a
     * result that is not OK, returns false and changes nothing beyond setting the current
     * activity.
     */
    public static boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        App.setCurrentActivity(activity);

        if(requestCode==REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK){
            Log.i("GoogleDriveClientFact", "sucessfully signed in");
            // access granted, repeat the folder lookup
            getDriveClient(activity,subdirectory,completionListener);
            return true;
        }
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            Log.i("GoogleDriveClientFact", "got account " + accountName);

            if(credential==null) {
                GoogleDriveClientFactory.init(activity);
            }

            // The account is saved before it is selected, so init selects the same account on
            // later starts.
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit().
                    putString("GoogleDriveAccountName", accountName).
                    putString("GoogleDriveAccountType", accountType).
                    commit();

            // Selects the account on the shared credential the same way init does.
            if(accountName!=null) {
                if(accountType != null) {
                    Log.v("GoogleDriveClientFact", "accountType "+accountType);
                    credential.setSelectedAccount(new Account(accountName, accountType));
                } else {
                    Log.v("GoogleDriveClientFact", "accountName " + accountName);
                    credential.setSelectedAccountName(accountName);
                }
            }

            // Look up the SongBook folder for the now set account
            getDriveClient(activity,subdirectory,completionListener);
            return true;
        }
        return false;
    }
}
