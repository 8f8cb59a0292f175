/*
 * Runs Dropbox sync end to end against a local DropboxServer that keeps each account's files in a
 * folder under a temporary directory, using the shared SyncRun helpers to seed songs, start the
 * song list, click sync menu items and wait for the toast that ends a sync. Each test starts a
 * fresh server with one account, whose SongBook folder is the remote side the assertions read, and
 * pre-sets AuthActivity.result so the app finds a token as if sign-in had answered. The cases
 * cover two-way transfer, first-sync choice of newer copies, single changes, linking and unlinking
 * from Settings, switching accounts, a stopped server, a removed remote folder, the mass-deletion
 * question and a download that cannot be put in place.
 */
package com.zenrolia.songbook.sync;

import static com.zenrolia.songbook.sync.SyncRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.dropbox.DropboxTaskFactory;
import com.zenrolia.songbook.stubs.dropbox.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sync with Dropbox (J47) through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File remote;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server = new DropboxServer(tmp.newFolder("dropbox"), 0);
        // remote is the SongBook folder inside the new account's folder; every remote check reads
        // files there.
        remote = new File(server.addAccount("token-ann", "Ann", "ann@example.com"), "SongBook");
        server.start();
        signIn("token-ann");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The server's system properties are cleared so no later test sees this run's values.
        System.clearProperty(DropboxServer.SERVER_PROPERTY);
        System.clearProperty(DropboxServer.KEYSTORE_PROPERTY);
        resetStatics();
    }

    /** The token the browser sign-in hands back, picked up when the list resumes. */
    private static void signIn(String token) {
        // The token goes in as the secret, with "oauth2:" as the access token and UID "1";
        // AuthActivity.result is static, so it lasts until replaced or set to null.
        Intent result = new Intent();
        result.putExtra("ACCESS_TOKEN", "oauth2:");
        result.putExtra("ACCESS_SECRET", token);
        result.putExtra("UID", "1");
        AuthActivity.result = result;
    }

    @Test
    public void syncFromTheListMenuGoesBothWays() throws Exception {
        threeLocalSongs();
        write(new File(remote, "Remote Song.pro"), song("Remote Song"));
        SongListActivity activity = startList();
        // syncFromMenu returns the text of the toast the sync ended with.
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        assertEquals(song("Danny Boy"), read(new File(remote, "Danny Boy.pro")));
        assertTrue(new File(remote, "Amazing Grace.pro").isFile());
        assertEquals(song("Scarborough Fair"), read(new File(remote, "Folk/Scarborough Fair.pro")));
        assertEquals(song("Remote Song"), read(new File(songFolder(), "Remote Song.pro")));
        assertTrue(listShows("Remote Song"));
    }

    @Test
    public void theFirstSyncTakesTheNewerCopyOfEachSide() throws Exception {
        songsOnBothSides(remote);
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        newerCopiesKept(remote);
    }

    @Test
    public void singleChangesReachTheServer() throws Exception {
        threeLocalSongs();
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        singleChangesReach(activity, remote, ".dropboxsync2");
    }

    @Test
    public void linkInSettingsSyncNowAndUnlink() throws Exception {
        AuthActivity.result = null; // not signed in yet
        threeLocalSongs();
        SongListActivity list = startList();
        ActivityController<PrefsActivity> prefs = settingsCloudClick(list);
        // Item 1 of the cloud-service list opens the Dropbox sign-in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Dropbox
        assertEquals(AuthActivity.class.getName(), shadowOf(prefs.get()).getNextStartedActivity().getComponent().getClassName());
        signIn("token-ann"); // the browser's answer, back in Settings
        // Pausing and resuming Settings makes it pick up the sign-in result set just before.
        prefs.pause().resume();
        syncNowThenUnlink(list, prefs.get(), R.string.DropboxConnectedTitle, R.id.syncdropbox, "Ann (ann@example.com)", remote);
    }

    @Test
    public void afterSwitchingAccountsTheNewOneIsSynced() throws Exception {
        threeLocalSongs();
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        // unlinked in Settings, then linked with another account
        DirectorySync.clearSyncStates(songFolder());
        // Logging out drops the first account's token, so the next list start takes the second
        // one.
        DropboxTaskFactory.logout(activity);
        File bob = new File(server.addAccount("token-bob", "Bob", "bob@example.com"), "SongBook");
        signIn("token-bob");
        // A new list is started so the second account's token is read on resume.
        activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        assertTrue(new File(bob, "Danny Boy.pro").isFile());
        assertTrue(new File(bob, "Folk/Scarborough Fair.pro").isFile());
    }

    @Test
    public void serverDownGivesTheSyncErrorAndKeepsTheSongs() throws Exception {
        threeLocalSongs();
        SongListActivity activity = startList();
        // The server is stopped after the list has started, so the failure comes from the sync
        // itself.
        server.stop();
        String toast = syncFromMenu(activity, R.id.syncdropbox);
        // The toast need only start with the sync-error text built with an empty detail, whatever
        // the detail is.
        assertTrue(toast, toast.startsWith(syncError(activity, "")));
        assertTrue(new File(songFolder(), "Danny Boy.pro").isFile());
    }

    @Test
    public void aFolderMissingOnTheServerIsMadeAgain() throws Exception {
        threeLocalSongs();
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        // Removes the SongBook folder itself, not just its files.
        deleteAll(remote);
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        assertTrue(new File(songFolder(), "Danny Boy.pro").isFile());
        assertTrue(new File(remote, "Danny Boy.pro").isFile());
        assertTrue(new File(remote, "Folk/Scarborough Fair.pro").isFile());
    }

    @Test
    public void tenDeletionsOnTheServerAskFirst() throws Exception {
        // eleven songs: an empty server folder would count as a fresh start
        for (int i = 0; i <= 10; i++)
            write(new File(songFolder(), "Song " + i + ".pro"), song("Song " + i));
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        // Song 0 stays on the server, so ten deletions are seen rather than an empty folder.
        for (int i = 1; i <= 10; i++)
            assertTrue(new File(remote, "Song " + i + ".pro").delete());

        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.syncdropbox);
        // Answering no must keep the local copies.
        waitForMassDeleteQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForSyncEnd(activity);
        assertTrue(new File(songFolder(), "Song 1.pro").isFile());

        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.syncdropbox);
        // Answering yes deletes the ten locally while Song 0 remains.
        waitForMassDeleteQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.SyncDone), waitForSyncEnd(activity));
        assertFalse(new File(songFolder(), "Song 1.pro").exists());
        assertFalse(new File(songFolder(), "Song 10.pro").exists());
        assertTrue(new File(songFolder(), "Song 0.pro").exists());
    }

    /** A download that cannot be put in place (an empty category of its name) is not taken as synced. */
    @Test
    public void aDownloadNotPutInPlaceIsNotTakenAsSynced() throws Exception {
        threeLocalSongs();
        // A local empty folder Notes stands where the remote file Notes would be downloaded to.
        assertTrue(new File(songFolder(), "Notes").mkdir());
        write(new File(remote, "Notes"), "notes\n");
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        // taken as synced, the next sync would see it as deleted here and delete it there
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncdropbox));
        // After the second sync the remote file must still exist.
        assertTrue(new File(remote, "Notes").isFile());
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty;
     * failures are ignored.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }
}
