/*
 * Runs Google Drive sync end to end against a local Drive server whose files live under a
 * temporary folder, so each test checks the cloud side by reading plain files. Every test starts
 * from cleared static state and a freshly started server. It then links an account by handing an
 * account-picker result straight to GoogleDriveClientFactory and waits until linking has made the
 * SongBook folder. Syncs are driven through the list menu and its confirmation dialog, and are
 * judged by the closing toast that the SyncRun helpers wait for. Teardown stops the server, clears
 * its system property and resets the statics again.
 */
package com.zenrolia.songbook.sync;

import static com.zenrolia.songbook.sync.SyncRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.stubs.googledrive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sync with Google Drive (J48) through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    /**
     * drive is the server's root on disk, and remote is the SongBook folder inside it where synced
     * songs and categories appear.
     */
    private File drive;
    private File remote;

    @Before
    public void setUp() throws Exception {
        // Clears state an earlier test may have left in static holders, so linking and syncing
        // start from nothing.
        resetStatics();
        drive = tmp.newFolder("drive");
        remote = new File(drive, "SongBook");
        server = new DriveServer(drive, 0);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the property naming this server's address, so a later test cannot pick up an
        // address whose server is already stopped.
        System.clearProperty(DriveServer.SERVER_PROPERTY);
        resetStatics();
    }

    /** The list, linked with the account the account picker answers. */
    private SongListActivity linkedList() {
        SongListActivity activity = startList();
        // Skips the real picker UI: the account arrives as if the picker had answered OK. The
        // SongBook folder appears only after linking has run in the background, hence the polling
        // wait.
        GoogleDriveClientFactory.onActivityResult(activity, GoogleDriveClientFactory.REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK, picked());
        waitFor("the SongBook folder", () -> remote.isDirectory());
        return activity;
    }

    /**
     * The picker's answer: an account name and the account type, under the AccountManager keys the
     * factory reads.
     */
    private static Intent picked() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    /** The Drive menu item asks first; its OK starts the sync. */
    private static String sync(SongListActivity activity) {
        // Without this reset, waitForSyncEnd could take an older SyncDone toast as the end of this
        // sync.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.syncgoogledrive);
        // Runs the posted work so the confirmation dialog exists before its OK button is clicked.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return waitForSyncEnd(activity);
    }

    @Test
    public void syncFromTheListMenuGoesBothWays() throws Exception {
        threeLocalSongs();
        SongListActivity activity = linkedList();
        // A song that exists only on the server, so the sync must also download.
        write(new File(remote, "Remote Song.pro"), song("Remote Song"));
        assertEquals(activity.getString(R.string.SyncDone), sync(activity));
        // Local songs must arrive with their exact text, and a category song must land in the
        // matching server subfolder.
        assertEquals(song("Danny Boy"), read(new File(remote, "Danny Boy.pro")));
        assertTrue(new File(remote, "Amazing Grace.pro").isFile());
        assertEquals(song("Scarborough Fair"), read(new File(remote, "Folk/Scarborough Fair.pro")));
        // The downloaded song must be written into the song folder and must also appear in the
        // list's data.
        assertEquals(song("Remote Song"), read(new File(songFolder(), "Remote Song.pro")));
        assertTrue(listShows("Remote Song"));
    }

    @Test
    public void singleChangesReachTheServer() throws Exception {
        threeLocalSongs();
        SongListActivity activity = linkedList();
        assertEquals(activity.getString(R.string.SyncDone), sync(activity));
        // The helper reads ".googledrivesync" in the song folder to see when an upload has been
        // recorded.
        singleChangesReach(activity, remote, ".googledrivesync");
    }

    @Test
    public void linkInSettingsSyncNowAndUnlink() throws Exception {
        threeLocalSongs();
        SongListActivity list = startList();
        PrefsActivity prefs = settingsCloudClick(list).get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // Google Drive
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The Settings screen started the account chooser for a result. Answering it with the same
        // picked account links Drive from Settings.
        Intent chooser = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK, picked());
        syncNowThenUnlink(list, prefs, R.string.GoogleDriveConnectedTitle, R.id.syncgoogledrive, "Drive User (user@example.com)", remote);
    }

    @Test
    public void serverDownGivesTheSyncErrorAndKeepsTheSongs() throws Exception {
        threeLocalSongs();
        SongListActivity activity = linkedList();
        // The server is stopped after linking, so only the sync itself meets the dead connection.
        server.stop();
        String toast = sync(activity);
        // The error toast is the error text followed by details, so only its prefix is compared.
        assertTrue(toast, toast.startsWith(syncError(activity, "")));
        assertTrue(new File(songFolder(), "Danny Boy.pro").isFile());
    }

    @Test
    public void aFolderMissingOnTheServerIsMadeAgain() throws Exception {
        threeLocalSongs();
        SongListActivity activity = linkedList();
        assertEquals(activity.getString(R.string.SyncDone), sync(activity));
        // moved to the trash on the Drive
        deleteAll(remote);
        // The second sync must notice that the remote folder is gone and upload everything again,
        // not treat the local songs as deleted.
        assertEquals(activity.getString(R.string.SyncDone), sync(activity));
        assertTrue(new File(songFolder(), "Danny Boy.pro").isFile());
        assertTrue(new File(remote, "Danny Boy.pro").isFile());
        assertTrue(new File(remote, "Folk/Scarborough Fair.pro").isFile());
    }

    /**
     * Deletes depth first. listFiles returns null for a plain file, which ends the recursion, and
     * each folder is emptied before it is deleted.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }
}
