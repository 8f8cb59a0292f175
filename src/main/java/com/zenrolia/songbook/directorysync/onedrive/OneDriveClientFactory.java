/*
 * Signs the user in to OneDrive through the Graph Android adapter and resolves the folder the sync
 * works in. login runs the adapter's sign-in; getClient then builds a Graph client and starts
 * GetSongBookFolderTask, which finds or creates a SongBook folder at the drive root and, when a
 * subdirectory is given, finds or creates that folder inside it. If SongBook is a shared item from
 * another drive, its target id and that drive's id are used instead. The listener receives the
 * result on the UI thread after the OneDriveLoggedIn preference is set; logout removes that
 * preference and isLoggedIn reads it. A single adapter kept in a static field serves all of these
 * calls.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.authentication.MSAAuthAndroidAdapter;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.extensions.Drive;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.Folder;
import com.microsoft.graph.extensions.GraphServiceClient;
import com.microsoft.graph.extensions.IGraphServiceClient;

public class OneDriveClientFactory {
    /**
     * Created on first use by authenticationAdapter(Activity) and then reused, bound to the
     * Application of the first activity passed in.
     */
    static IAuthenticationAdapter authenticationAdapter;

    /**
     * Expects sign-in to have completed already; the client built here authenticates its requests
     * through the shared adapter.
     */
    public static void getClient(final Activity activity, final String subdirectory, final OneDriveClientCompletionListener completion) {
        // Setup our client
        IClientConfig config = DefaultClientConfig.createWithAuthenticationProvider(authenticationAdapter(activity));
        IGraphServiceClient odClient = new GraphServiceClient
                .Builder()
                .fromConfig(config)
                .buildClient();
        if (odClient != null) {
            new GetSongBookFolderTask(activity, subdirectory, odClient, completion).execute();
        } else {
            Log.e("OneDriveClientFactory", "Could not retrieve graph client");
        }
    }

    /**
     * Later calls return the cached adapter whichever activity they pass.
     */
    static IAuthenticationAdapter authenticationAdapter(Activity activity) {
        if (authenticationAdapter != null) return authenticationAdapter;
        authenticationAdapter =
                new MSAAuthAndroidAdapter(activity.getApplication()) {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                // Files.ReadWrite lets the client read and write the user's files; offline_access
                // requests a refresh token so the session can outlast the access token.
                return new String[] {
                        "https://graph.microsoft.com/Files.ReadWrite",
                        "offline_access"
                };
            }
        };
        return authenticationAdapter;
    }

    /**
     * Signs in, showing the prompt if needed, then resolves the folder. A failed sign-in is only
     * logged and the listener is not called; a SongBook folder that can be neither found nor
     * created is passed on as a null id.
     */
    public static void login(final Activity activity, final String subdirectory, final OneDriveClientCompletionListener completion) {
        authenticationAdapter(activity).login(activity, new ICallback<Void>() {
            @Override
            public void success(Void result) {
                getClient(activity, subdirectory, completion);
            }

            @Override
            public void failure(ClientException ex) {
                Log.e("OneDriveClientFactory", "Could not login to OneDrive", ex);
            }
        });
    }

    /**
     * Passes no subdirectory, so the listener receives the SongBook folder itself.
     */
    public static void login(Activity activity, OneDriveClientCompletionListener completion) {
        login(activity, null, completion);
    }

    /**
     * Runs the folder lookup chain. Each Graph callback issues the next request, so doInBackground
     * only starts the first one.
     */
    private static class GetSongBookFolderTask extends AsyncTask<Void, Void, Void> {
        private final Activity activity;
        private final String subdirectory;
        private final IGraphServiceClient odClient;
        private final OneDriveClientCompletionListener completion;

        public GetSongBookFolderTask(Activity activity, String subdirectory, IGraphServiceClient odClient, OneDriveClientCompletionListener completion) {
            this.activity = activity;
            this.subdirectory = subdirectory;
            this.odClient = odClient;
            this.completion = completion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Get remote dir id
            odClient
                    .getDrive()
                    .getRoot()
                    .getItemWithPath("SongBook")
                    .buildRequest()
                    .get(new ICallback<DriveItem>() {
                        @Override
                        public void success(DriveItem driveItem) {
                            Log.d("OneDriveClientFactory", "Got SongBook folder "+driveItem.id);
                            // A remoteItem means the SongBook entry at the root points to a folder
                            // on another drive. The folder id and drive id then come from
                            // remoteItem, and every later request goes through getDrives with that
                            // drive id.
                            if (driveItem.remoteItem != null) {
                                if (subdirectory != null) {
                                    getSubDirectory(driveItem.remoteItem.id, driveItem.remoteItem.parentReference.driveId);
                                } else {
                                    onCompletion(driveItem.remoteItem.id,
                                            driveItem.remoteItem.parentReference.driveId);
                                }
                            } else {
                                if (subdirectory != null) {
                                    getSubDirectory(driveItem.id, null);
                                } else {
                                    onCompletion(driveItem.id, null);
                                }
                            }
                        }

                        // Any lookup failure leads here, and the folder is created on the user's
                        // own drive, so this branch always passes a null remoteDriveId.
                        @Override
                        public void failure(ClientException ex) {
                            Log.v("OneDriveClientFactory", "No remote SongBook folder, creating it", ex);
                            // Create it
                            DriveItem folder = new DriveItem();
                            folder.name = "SongBook";
                            folder.folder = new Folder();
                            odClient
                                    .getDrive()
                                    .getRoot()
                                    .getChildren()
                                    .buildRequest()
                                    .post(folder, new ICallback<DriveItem>() {
                                        @Override
                                        public void success(final DriveItem driveItem) {
                                            if (subdirectory != null) {
                                                getSubDirectory(driveItem.id, null);
                                            } else {
                                                onCompletion(driveItem.id, null);
                                            }
                                        }

                                        @Override
                                        public void failure(ClientException ex) {
                                            Log.e("OneDriveClientFactory", "Could not create SongBook folder", ex);
                                            // The listener still runs: the sync then reports the error.
                                            onCompletion(null, null);
                                        }
                                    });
                        }
                    });
            return null;
        }

        /**
         * Looks up the subfolder by name under parentId and creates it if the lookup fails, on
         * the drive remoteDriveId when it is set. remoteDriveId is passed through unchanged to
         * the listener.
         */
        void getSubDirectory(final String parentId, final String remoteDriveId) {
            // Get remote dir id
            (remoteDriveId != null ? odClient.getDrives(remoteDriveId) : odClient.getDrive())
                    .getItems(parentId)
                    .getItemWithPath(subdirectory)
                    .buildRequest()
                    .get(new ICallback<DriveItem>() {
                        // A subfolder that is found keeps the parent's drive id, so it stays on
                        // the shared drive when SongBook was a shared folder.
                        @Override
                        public void success(DriveItem driveItem) {
                            onCompletion(driveItem.id, remoteDriveId);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            Log.v("OneDriveClientFactory", "No sub folder "+subdirectory+", creating it", ex);
                            // Create it
                            DriveItem folder = new DriveItem();
                            folder.name = subdirectory;
                            folder.folder = new Folder();
                            (remoteDriveId != null ? odClient.getDrives(remoteDriveId) : odClient.getDrive())
                                    .getItems(parentId)
                                    .getChildren()
                                    .buildRequest()
                                    .post(folder, new ICallback<DriveItem>() {
                                        @Override
                                        public void success(final DriveItem driveItem) {
                                            onCompletion(driveItem.id, remoteDriveId);
                                        }

                                        // This failure is only logged and the listener is not
                                        // called, unlike a failure to create SongBook.
                                        @Override
                                        public void failure(ClientException ex) {
                                            Log.e("OneDriveClientFactory", "Could not create sub directory "+subdirectory, ex);
                                        }
                                    });
                        }
                    });
        }
        /**
         * Posts to the activity's UI thread, so the listener runs there whichever thread delivered
         * the Graph callback. commit writes the preference synchronously, so isLoggedIn already
         * returns true inside the listener, even when directoryId is null.
         */
        void onCompletion(final String directoryId, final String remoteDriveId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean("OneDriveLoggedIn", true)
                            .commit();
                    completion.onCompletion(odClient, directoryId, remoteDriveId);
                }
            });
        }
    }

    /**
     * The preference is removed before the adapter signs out, so isLoggedIn returns false at once;
     * both outcomes of the adapter's logout are ignored.
     */
    public static void logout(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("OneDriveLoggedIn").commit();
        authenticationAdapter(activity).logout(new ICallback<Void>() {
            @Override
            public void success(Void result) {
            }

            @Override
            public void failure(ClientException ex) {
            }
        });
    }

    /**
     * Receives the drive owner's display name from getUser.
     */
    public interface UserCompletionHandler {
        void onUser(String user);
    }

    public interface OneDriveClientCompletionListener {
        void onCompletion(IGraphServiceClient odClient, String directoryId, String remoteDriveId);
    }

    /**
     * Signs in, showing the prompt if needed, then reads the owner of the user's drive. The
     * handler runs on the UI thread only when a display name is present; sign-in and request
     * failures are only logged.
     */
    public static void getUser(final Activity activity, final UserCompletionHandler handler) {
        authenticationAdapter(activity).login(activity, new ICallback<Void>() {
            @Override
            public void success(Void result) {
                IClientConfig config = DefaultClientConfig.createWithAuthenticationProvider(authenticationAdapter(activity));
                IGraphServiceClient odClient = new GraphServiceClient
                        .Builder()
                        .fromConfig(config)
                        .buildClient();
                if (odClient != null) {
                    odClient
                            .getDrive()
                            .buildRequest()
                            .get(new ICallback<Drive>() {
                                @Override
                                public void success(Drive drive) {
                                    final String user = drive.owner.user.displayName;
                                    if (user != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                handler.onUser(user);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failure(ClientException ex) {
                                    Log.e("OneDriveClientFactory", "Could not get OneDrive user info", ex);
                                }
                            });
                }
            }

            @Override
            public void failure(ClientException ex) {
                Log.e("OneDriveClientFactory", "Could not login", ex);
            }
        });
    }

    /**
     * Reflects only the stored preference, not whether the adapter still holds a usable session.
     */
    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("OneDriveLoggedIn", false);
    }
}
