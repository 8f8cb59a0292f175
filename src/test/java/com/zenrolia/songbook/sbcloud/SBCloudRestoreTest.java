/*
 * Tests cloud sync, per-save versions, restoring an older version and restoring a trashed song
 * against the local server. Before each test, Amazing Grace is written into the Folk category of
 * the song folder, a test purchase is set and the user signs in, so the sync menu item can run;
 * after each test Cloud stops the server. Background transfers post back to the main looper, so
 * results are waited for with Cloud.await rather than read at once. Some tests also check that
 * leaving a screen neither blocks nor loses the song's text.
 */
package com.zenrolia.songbook.sbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenrolia.songbook.FileVersionsActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.data.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SBCloudRestoreTest {
    private static final String V1 = "{title:Amazing Grace}\n[G]Amazing grace\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Cloud cloud;
    private File song;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp.newFolder("cloud"));
        // The path is built from the current prefs' songBookPath, so the song lands where the list
        // and the sync look for it.
        song = new File(Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath, "Folk/Amazing Grace.pro");
        Cloud.write(song, V1);
        // The purchase is recorded before signing in, so it is already present when the billing
        // client starts.
        cloud.purchase();
        cloud.signIn();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    private SongListActivity syncedList() throws Exception {
        // Choosing Folk first makes the list show the song's category. The sync counts as done
        // once SyncDone is the latest toast.
        Main.getPrefs().category = "Folk";
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.syncsbcloud);
        Cloud.await("the end of the sync", () -> list.getString(R.string.SyncDone).equals(ShadowToast.getTextOfLatestToast()));
        return list;
    }

    private int versionsOnServer() {
        // Counts the files in the server's version folder for the song. File.list gives null while
        // that folder does not exist, which is counted as 0.
        String[] v = new File(tmp.getRoot(), "cloud/" + Cloud.EMAIL + "/versions/_Folk/Amazing Grace.pro").list();
        return v == null ? 0 : v.length;
    }

    @Test
    public void eachSaveKeepsAVersionAndLeavingTheScreenOnTheFirstBringsItsTextBack() throws Exception {
        syncedList();
        // After the first sync, each of the two edits must add exactly one version, so three
        // versions are listed afterwards.
        for (String text : new String[]{"{title:Amazing Grace}\n[G]How sweet\n", "{title:Amazing Grace}\n[G]That saved\n"}) {
            int before = versionsOnServer();
            Song s = new Song(song);
            s.text = text;
            s.save(RuntimeEnvironment.getApplication());
            Cloud.await("the upload of the edit", () -> versionsOnServer() == before + 1);
        }

        ActivityController<FileVersionsActivity> versions = Robolectric.buildActivity(FileVersionsActivity.class,
                new Intent().putExtra(FileVersionsActivity.SONGPATH, song)).setup();
        ListView rows = versions.get().findViewById(android.R.id.list);
        Cloud.await("the versions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // Position 0 starts checked. Position 2 is the version whose text is V1, as the last
        // assertion shows.
        assertEquals(0, rows.getCheckedItemPosition());
        shadowOf(rows).performItemClick(2);
        // the server is busy for a second: leaving the screen does not wait for the download
        CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (cloud.server) {
                busy.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        // The latch ensures the thread already holds the server's lock before the screen is
        // paused, so the pause is timed while the server is busy.
        busy.await();
        long left = System.currentTimeMillis();
        versions.pause();
        // Pausing must return within 500 ms although the server stays locked for 1000 ms, so
        // leaving the screen does not block on the restore.
        assertTrue(System.currentTimeMillis() - left < 500);

        // Once the server is free, the chosen text is written back to the file and uploaded as a
        // fourth version.
        Cloud.await("the restored text uploaded", () -> versionsOnServer() == 4);
        assertEquals(V1, Cloud.read(song));
    }

    @Test
    public void theVersionsScreenWithoutASongDoesNotCrash() throws Exception {
        // The default handler is swapped so exceptions from threads the screen starts are caught,
        // and it is restored in finally. The 500 ms sleep gives such threads time to fail without
        // a SONGPATH extra.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            Robolectric.buildActivity(FileVersionsActivity.class).setup().pause();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
    }

    @Test
    public void leavingTheVersionsScreenWithNoVersions() throws Exception {
        // A song that was never synced has no versions, and leaving the screen must leave its text
        // unchanged.
        File unsynced = Cloud.write(new File(song.getParentFile(), "New Song.pro"), "{title:New Song}\n");
        ActivityController<FileVersionsActivity> versions = Robolectric.buildActivity(FileVersionsActivity.class,
                new Intent().putExtra(FileVersionsActivity.SONGPATH, unsynced)).setup();
        ListView rows = versions.get().findViewById(android.R.id.list);
        Cloud.await("the empty versions list", () -> rows.getAdapter() != null);
        versions.pause().stop().destroy();
        assertEquals("{title:New Song}\n", Cloud.read(unsynced));
    }

    @Test
    public void leavingTheListDuringASyncClosesItsProgress() throws Exception {
        ActivityController<SongListActivity> list = Robolectric.buildActivity(SongListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.syncsbcloud);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Pausing the list during a sync must close its progress dialog and clear
        // FLAG_KEEP_SCREEN_ON from the window.
        list.pause();
        Cloud.await("the progress closed", () -> !progress.isShowing());
        assertEquals(0, list.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aDeletedSongIsListedInTheTrashAndRestoredToItsCategory() throws Exception {
        SongListActivity list = syncedList();
        File remote = new File(cloud.server.songs(Cloud.EMAIL), "Folk/Amazing Grace.pro");
        assertTrue(remote.exists());
        // The context item carries AdapterContextMenuInfo for position 0, the only song in Folk,
        // because no real long press takes place.
        list.onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // Confirming the delete removes both the server's copy and the local file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Cloud.await("the remote delete", () -> !remote.exists());
        assertFalse(song.exists());

        // The trash list shows one row named by its file name. Its rows offer no context menu
        // items, and a tap restores the song.
        shadowOf(list).clickMenuItem(R.id.restoreTrashedSongs);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Amazing Grace.pro", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
        ContextMenu menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, rows, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(0, menu.size());
        shadowOf(rows).performItemClick(0);

        // The song comes back into Folk with its V1 text, and the server gets its copy back as
        // well.
        assertEquals(V1, Cloud.read(song));
        assertTrue(remote.exists());
    }
}
