/*
 * Checks sync cases that went wrong in use. Category names containing a space and '#' must reach
 * the server unchanged through sync, delete, rename, create and remove. A song's versions must be
 * listed and restored. A host that cannot be resolved must give the no-connection message. setUp
 * purchases and signs in before each case, so every sync here is allowed to run. Each case
 * inspects the server's copy of the user's songs directly on disk.
 */
package com.zenrolia.songbook.sbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.directorysync.DirectorySync;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.zenrolia.songbook.FileVersionsActivity;
import org.robolectric.android.controller.ActivityController;

import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;

import java.io.File;
import java.lang.reflect.Field;

/** Slips of sync with the app's cloud seen in a run. */
@RunWith(RobolectricTestRunner.class)
public class SBCloudSlipsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Cloud cloud;
    private File songs;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp.newFolder("cloud"));
        // songs is the local song book folder; the cases compare files written here with files in
        // the server folder.
        songs = Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
        cloud.purchase();
        cloud.signIn();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    /**
     * Builds a fresh song list, clears earlier toasts so an old one cannot end the wait, starts
     * the sync from the menu, and waits for the given toast.
     */
    private SongListActivity sync(String toast) throws Exception {
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        ShadowToast.reset();
        shadowOf(list).clickMenuItem(R.id.syncsbcloud);
        Cloud.await("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return list;
    }

    /** A category named with a space and '#' is synced, renamed and deleted under its own name. */
    @Test
    public void categoryNamesWithSpacesAndHashesReachTheCloud() throws Exception {
        Cloud.write(new File(songs, "Hymns #1/Abide.pro"), "{title:Abide}\n");
        File remote = cloud.server.songs(Cloud.EMAIL);
        Cloud.write(new File(remote, "Hymns #1/Remote.pro"), "{title:Remote}\n");
        sync(RuntimeEnvironment.getApplication().getString(R.string.SyncDone));
        assertEquals("{title:Abide}\n", Cloud.read(new File(remote, "Hymns #1/Abide.pro")));
        File local = new File(songs, "Hymns #1/Remote.pro");
        assertEquals("{title:Remote}\n", Cloud.read(local));
        // The local file is removed before deleteRemoteFile is called. Only the server copy is
        // then waited on.
        assertTrue(local.delete());
        DirectorySync.deleteRemoteFile(songs, local);
        Cloud.await("the song delete", () -> !new File(remote, "Hymns #1/Remote.pro").exists());

        // The local folder is renamed first, then renameDirectory is called. The server ends up
        // holding the song under the new name, and the old folder is gone, which the last
        // assertion checks.
        assertTrue(new File(songs, "Hymns #1").renameTo(new File(songs, "Old Hymns")));
        DirectorySync.renameDirectory(songs, "Hymns #1", "Old Hymns");
        Cloud.await("the rename", () -> new File(remote, "Old Hymns/Abide.pro").isFile());
        DirectorySync.createRemoteDirectory(songs, "New #2");
        Cloud.await("the create", () -> new File(remote, "New #2").isDirectory());
        DirectorySync.deleteRemoteDirectory(songs, "New #2");
        Cloud.await("the delete", () -> !new File(remote, "New #2").exists());
        assertFalse(new File(remote, "Hymns #1").exists());
    }

    /** A song in such a category has its versions listed, and the chosen one brought back. */
    @Test
    public void versionsOfASongInSuchACategory() throws Exception {
        File song = Cloud.write(new File(songs, "Hymns #1/Abide.pro"), "{title:Abide}\n");
        sync(RuntimeEnvironment.getApplication().getString(R.string.SyncDone));
        // The local song changes only after the sync, so the server holds one earlier version,
        // which must appear as the single row.
        Cloud.write(song, "{title:Abide}\nchanged\n");
        ActivityController<FileVersionsActivity> versions = Robolectric.buildActivity(FileVersionsActivity.class,
                new Intent().putExtra(FileVersionsActivity.SONGPATH, song)).setup();
        ListView rows = versions.get().findViewById(android.R.id.list);
        Cloud.await("the version", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        Cloud.idle();
        // Pausing the versions screen leads to the listed version being written back. The wait
        // ends once the file length matches the 14 characters of the original text.
        versions.pause();
        Cloud.await("the version brought back", () -> song.length() == "{title:Abide}\n".length());
        assertEquals("{title:Abide}\n", Cloud.read(song));
    }

    /** Without a network the cloud's host is not found: the sync says there is no connection. */
    @Test
    public void anUnknownHostGivesTheNoConnectionMessage() throws Exception {
        // The static uri field of SBCloudLogin is set by reflection to a host under the reserved
        // .invalid domain, which never resolves.
        Field uri = SBCloudLogin.class.getDeclaredField("uri");
        uri.setAccessible(true);
        uri.set(null, Uri.parse("http://songbook-offline.invalid/"));
        // The expected toast is SyncError formatted with the NoInternetConnection text.
        sync(RuntimeEnvironment.getApplication().getString(R.string.SyncError,
                RuntimeEnvironment.getApplication().getString(R.string.NoInternetConnection)));
    }
}
