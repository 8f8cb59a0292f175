/*
 * Holds one Dropbox client for the whole process in static fields, and init rebuilds it when the
 * access token changes. getClient() hands it out and throws until init has run. isLoggedIn also
 * needs a stored token, and getUser fetches the account name and email off the main thread and
 * delivers them on it.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Singleton instance to hold our Dropbox Client object.
 */
public class DropboxClientFactory {
    
    public interface UserCompletionHandler {
           void onUser(String user, String email);
    }

    /**
     * Shared by every caller. sAccessToken records which token built sDbxClient, so init can tell
     * whether a rebuild is needed.
     */
    private static DbxClientV2 sDbxClient;
    private static String sAccessToken;
    
    /**
     * A new client is made for the first token and whenever the token changes, e.g. after
     * linking another account.
     */
    public static void init(String accessToken) {
        
        // For example, init("A") builds a client, a second init("A") keeps it, and init("B")
        // replaces it.
        if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
            sAccessToken = accessToken;
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("SongBook/4")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    public static boolean isLoggedIn(Context context) {
        // Needs both the stored token and a client built by init in this process; either one alone
        // gives false.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("DropboxAccessToken", null) != null && sDbxClient != null ;
    }
    

    /**
     * Gets current account info
     */
    public static void getUser(final UserCompletionHandler handler) {
        new AsyncTask<Void, Void, Void> () {
            private String user;
            private String email;
            
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final FullAccount account = getClient().users().getCurrentAccount();
                    this.user = account.getName().getDisplayName();
                    this.email = account.getEmail();
                } catch (DbxException e) {
                    // On failure the fields stay null, so the handler is never called and the
                    // error is only logged.
                    Log.e("getUser" , "Could not get Dropbox account info", e);
            
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                if (this.user != null && this.email != null) {
                    handler.onUser(this.user, this.email);
                }
            }
        }.execute();
    }
}
