/*
 * Runs document-folder sync against a temporary folder served through LocalDocumentsProvider and a
 * shadowed content resolver, so the app's document calls read and write real files there. setUp
 * points the songbook.files.root property at that folder, registers the provider and stores the
 * tree permission; tearDown clears the property and the shared statics. syncedList seeds three
 * local songs and one remote song and runs one sync, giving later tests a synced starting point.
 */
package com.zenrolia.songbook.sync;

import static com.zenrolia.songbook.sync.SyncRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.files.FilesLogin;
import com.zenrolia.songbook.stubs.files.LocalDocumentsProvider;
import com.zenrolia.songbook.stubs.files.ShadowDocumentsContentResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Sync with a document folder (J46) and single changes pushed to it (J52). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsContentResolver.class)
public class FilesSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File remote;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        remote = tmp.newFolder("documents");
        // The property is set before the provider is registered.
        System.setProperty("songbook.files.root", remote.getPath());
        LocalDocumentsProvider.register();
        // the folder picker's answer, kept as Settings keeps it
        FilesLogin.storeUriPermission(LocalDocumentsProvider.treeUri(), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("songbook.files.root");
        resetStatics();
    }

    /**
     * Fails the test if the first sync does not end with the done toast, so callers start from a
     * completed sync.
     */
    private SongListActivity syncedList() throws Exception {
        threeLocalSongs();
        write(new File(remote, "Remote Song.pro"), song("Remote Song"));
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncfiles));
        return activity;
    }

    @Test
    public void syncFromTheListMenuGoesBothWays() throws Exception {
        syncedList();
        assertEquals(song("Danny Boy"), read(new File(remote, "Danny Boy.pro")));
        assertTrue(new File(remote, "Amazing Grace.pro").isFile());
        assertEquals(song("Scarborough Fair"), read(new File(remote, "Folk/Scarborough Fair.pro")));
        assertEquals(song("Remote Song"), read(new File(songFolder(), "Remote Song.pro")));
        assertTrue(listShows("Remote Song"));
    }

    @Test
    public void singleChangesReachTheFolder() throws Exception {
        // The state name the single-change helper is given, as the Dropbox test gives its own.
        singleChangesReach(syncedList(), remote, ".filessync");
    }

    @Test
    public void aFailedDownloadIsNotTakenAsSynced() throws Exception {
        threeLocalSongs();
        // a document that cannot be read: its file is gone
        Files.createSymbolicLink(new File(remote, "Broken.pro").toPath(), new File(tmp.getRoot(), "gone.pro").toPath());
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncfiles));
        assertFalse(new File(songFolder(), "Broken.pro").exists());
        // Neither the song nor a leftover temporary file may remain locally after the failed
        // download.
        assertFalse(new File(songFolder(), "Broken.pro.tmp").exists());
        // taken as synced, the next sync would see it as deleted here and delete it there
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncfiles));
        // The second sync must leave the broken link on the remote side.
        assertTrue(Files.isSymbolicLink(new File(remote, "Broken.pro").toPath()));
    }

    @Test
    public void theFirstSyncTakesTheNewerCopyOfEachSide() throws Exception {
        songsOnBothSides(remote);
        SongListActivity activity = startList();
        assertEquals(activity.getString(R.string.SyncDone), syncFromMenu(activity, R.id.syncfiles));
        newerCopiesKept(remote);
    }

    /** A sync that ends after Settings was closed and destroyed leaves the app running. */
    @Test
    public void aSyncEndingAfterSettingsClosed() throws Exception {
        threeLocalSongs();
        SongListActivity list = startList();
        shadowOf(list).clickMenuItem(R.id.prefs);
        // Settings is built from the intent the list started for a result, then taken through
        // pause, stop and destroy before the sync starts.
        Robolectric.buildActivity(PrefsActivity.class, shadowOf(list).getNextStartedActivityForResult().intent)
                .setup().pause().stop().destroy();
        assertEquals(list.getString(R.string.SyncDone), syncFromMenu(list, R.id.syncfiles));
        // Polls until the instrument has loaded, which needs the app still running after the sync
        // has ended.
        waitFor("the instrument", () -> Main.getCurrentInstrument(list).loadFinished());
    }
}
