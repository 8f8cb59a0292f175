/*
 * Tests OneDrive linking and syncing against a local Graph-style server with its drive in a
 * temporary folder. The server is made to page listings at two items, so paging is used as soon as
 * a folder holds more than two items. The app reaches the server through the "songbook.graph.url"
 * system property, set before each test and cleared after. Tests link with a single preference
 * flag or through the Settings chooser with GET_ACCOUNTS granted. They then check that trees
 * match, that nothing unchanged is uploaded again, that a dead server ends with the error toast,
 * and that deletions and category changes reach the drive.
 */
package com.zenrolia.songbook.sync2;

import static com.zenrolia.songbook.sync2.SyncHelper.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.stubs.OneDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** J49 OneDrive and J52 through it, against the Graph replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OneDriveServer server;
    private File drive;

    @Before
    public void setUp() throws Exception {
        SyncHelper.resetStatics();
        drive = tmp.newFolder("onedrive");
        // Two items a page, so listings of more than two items take several pages.
        server = new OneDriveServer(drive, 0, 2);
        // Set before any activity starts, so every Graph request in the test goes to this server.
        System.setProperty("songbook.graph.url", server.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("songbook.graph.url");
        SyncHelper.resetStatics();
    }

    private void linked() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("OneDriveLoggedIn", true).commit();
    }

    @Test
    public void syncBothWaysCreatesTheMissingFoldersAndFetchesNewSongs() throws Exception {
        linked();
        SyncHelper.writeThreeSongs();
        SongListActivity list = SyncHelper.startList();

        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.synconedrive));
        File songBook = new File(drive, "SongBook");
        assertEquals(tree(SyncHelper.songFolder()), tree(songBook));
        // The first sync creates SongBook and Folk on the drive and uploads all three songs.
        assertTrue(tree(songBook).containsAll(Arrays.asList("Amazing Grace.pro", "Down to the River.pro", "Folk/Scarborough Fair.pro")));

        // With these two songs the root holds four items (Amazing Grace, Down to the River, Folk
        // and Whiskey in the Jar). At two a page, its listing takes two pages, and both new songs
        // must still be found.
        SyncHelper.writeSong(new File(songBook, "Folk"), "Wild Rover");
        SyncHelper.writeSong(songBook, "Whiskey in the Jar");
        server.requests.clear();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.synconedrive));
        assertTrue(SyncHelper.listedTitles(list).containsAll(Arrays.asList("Wild Rover", "Whiskey in the Jar")));
        assertEquals(tree(songBook), tree(SyncHelper.songFolder()));
        // Nothing unchanged goes up again.
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("createUploadSession")));
    }

    @Test
    public void serverDownEndsTheSyncWithItsError() throws Exception {
        linked();
        SyncHelper.writeThreeSongs();
        SongListActivity list = SyncHelper.startList();
        // The server stops before any sync, so even the first request fails.
        server.stop();

        String toast = SyncHelper.sync(list, R.id.synconedrive);

        assertTrue(toast, toast.startsWith(list.getString(R.string.SyncError, "")));
        // The progress dialog must close on the error path as well.
        SyncHelper.waitFor("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linkInSettingsPushChangesAndUnlink() throws Exception {
        SyncHelper.writeThreeSongs();
        // The OneDrive choice in Settings needs this permission to go on to linking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("cloudSync"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // OneDrive
        SyncHelper.waitFor("the connected dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prefs.getString(R.string.OneDriveConnectedTitle).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Linking from Settings already makes the SongBook folder on the drive.
        assertTrue(new File(drive, "SongBook").isDirectory());

        SongListActivity list = SyncHelper.startList();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.synconedrive));

        // A song deleted in the list goes from the drive too.
        SyncHelper.contextItem(list, R.id.delete, SyncHelper.songPosition(list, "Amazing Grace"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncHelper.waitFor("the song deleted on the drive", () -> !new File(drive, "SongBook/Amazing Grace.pro").exists());

        // Categories screen: add, rename and delete a category.
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        shadowOf(categories).clickMenuItem(R.id.addCategory);
        SyncHelper.answer(ShadowAlertDialog.getLatestAlertDialog(), "Gospel");
        File gospel = new File(drive, "SongBook/Gospel");
        // The new category must show up on the drive as a folder.
        SyncHelper.waitFor("Gospel on the drive", gospel::isDirectory);

        SyncHelper.contextItem(categories, R.id.renameCateory, SyncHelper.categoryIndex("Folk"));
        SyncHelper.answer(ShadowAlertDialog.getLatestAlertDialog(), "Ballads");
        // The rename must move the folder with its song and leave no Folk folder behind.
        SyncHelper.waitFor("Folk renamed on the drive", () -> new File(drive, "SongBook/Ballads/Scarborough Fair.pro").isFile());
        assertFalse(new File(drive, "SongBook/Folk").exists());

        SyncHelper.contextItem(categories, R.id.deleteCategory, SyncHelper.categoryIndex("Ballads"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncHelper.waitFor("Ballads deleted on the drive", () -> !new File(drive, "SongBook/Ballads").exists());

        // Settings again: the click unlinks, and the list offers no OneDrive sync.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("cloudSync"));
        // Clicking the row while linked unlinks. The idle runs the posted work before the list's
        // menu is checked.
        SyncHelper.idle();
        assertFalse(SyncHelper.menuItemVisible(list, R.id.synconedrive));
    }

}
