/*
 * Checks sync cases with awkward timing or unexpected server content, using local Dropbox and
 * Drive servers. setUp starts a Dropbox server with one account and presets the Dropbox sign-in
 * answer, so the Dropbox sync needs no sign-in screen. Teardown stops the server and clears both
 * of its system properties. The Drive case clears that answer, runs its own server and stops it in
 * a finally block.
 */
package com.zenrolia.songbook.sync;

import static com.zenrolia.songbook.sync.SyncRun.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.stubs.dropbox.DropboxServer;
import com.zenrolia.songbook.stubs.googledrive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Slips of the sync core seen in a run: a sync cancelled from its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class SyncSlipsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server = new DropboxServer(tmp.newFolder("dropbox"), 0);
        server.addAccount("token-ann", "Ann", "ann@example.com");
        server.start();
        // The sign-in answer the Dropbox sign-in activity will return. Its secret matches the
        // account token added to the server.
        Intent result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token-ann").putExtra("UID", "1");
        AuthActivity.result = result;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(DropboxServer.SERVER_PROPERTY);
        System.clearProperty(DropboxServer.KEYSTORE_PROPERTY);
        resetStatics();
    }

    /** The listing that was under way when the user cancelled still answers: no crash then. */
    @Test
    public void aSyncCancelledFromItsDialogIgnoresLateAnswers() throws Exception {
        threeLocalSongs();
        SongListActivity activity = startList();
        // Starting the sync shows a progress dialog at once. The cast relies on that dialog being
        // the latest.
        shadowOf(activity).clickMenuItem(R.id.syncdropbox);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The sync is cancelled while its first listing is still under way, so the listing's
        // answer arrives after the cancel.
        dialog.cancel();
        // There is no event to wait for here. The looper is spun for a fixed 1.5 seconds so late
        // answers reach the main thread and can do their harm.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Passes only if the dialog stayed closed and the late answer did not end the activity.
        assertTrue(!dialog.isShowing() && !activity.isFinishing());
    }

    /** Google Drive: a song of a category goes into the category's folder, not a file of its name. */
    @Test
    public void aFileNamedAsTheCategoryIsNoFolder() throws Exception {
        // This test links Drive, not Dropbox, so the preset Dropbox answer is cleared.
        AuthActivity.result = null;
        File drive = tmp.newFolder("drive");
        File remote = new File(drive, "SongBook");
        // A plain file named like the category sits in the remote root, where the category folder
        // would go.
        write(new File(remote, "Folk"), "notes");
        DriveServer drives = new DriveServer(drive, 0);
        drives.start();
        try {
            SongListActivity activity = startList();
            GoogleDriveClientFactory.onActivityResult(activity, GoogleDriveClientFactory.REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
            File song = write(new File(songFolder(), "Folk/Ballad.pro"), song("Ballad"));
            // Pushes the single upload directly, which must make the category folder on the
            // server.
            DirectorySync.uploadFile(songFolder(), song);
            // the server keeps the file's name, so the new folder beside it is "Folk (1)"
            waitFor("the upload", () -> new File(remote, "Folk (1)/Ballad.pro").isFile());
        } finally {
            // Stops the server and clears its property even when the wait times out.
            drives.stop();
            System.clearProperty(DriveServer.SERVER_PROPERTY);
        }
    }
}
