/*
 * Tests Nextcloud linking and syncing against a local WebDAV server for one user, with its files
 * in a temporary folder and the login-flow web view replaced by a shadow. Most tests link by
 * writing the server address, user and a fresh app password into the default preferences, the same
 * values login leaves behind. One test instead goes through the Settings chooser and the
 * Categories screen. The server records the requests it gets and the app passwords it has revoked.
 * This lets the tests prove that unchanged songs are not uploaded again and that unlinking revokes
 * the password.
 */
package com.zenrolia.songbook.sync2;

import static com.zenrolia.songbook.sync2.SyncHelper.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.stubs.NextcloudServer;
import com.zenrolia.songbook.stubs.ShadowLoginFlowWebView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** J50 Nextcloud and J52 through it, against the WebDAV replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoginFlowWebView.class)
public class NextcloudSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NextcloudServer server;
    private File files;

    @Before
    public void setUp() throws Exception {
        SyncHelper.resetStatics();
        files = tmp.newFolder("nextcloud");
        server = new NextcloudServer(files, 0, "alice");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        SyncHelper.resetStatics();
    }

    /** Linked as the login flow leaves it. */
    private void linked() {
        // commit writes the values before the list starts, so the list's menu already offers the
        // Nextcloud sync.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nextCloudServer", server.url())
                .putString("nextCloudUser", server.user())
                .putString("nextCloudPassword", server.newAppPassword())
                .commit();
    }

    @Test
    public void syncBothWaysCreatesTheMissingFolderAndFetchesNewSongs() throws Exception {
        linked();
        SyncHelper.writeThreeSongs();
        SongListActivity list = SyncHelper.startList();

        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.syncowncloud));
        File songBook = new File(files, "SongBook");
        // After the first sync, the server's SongBook tree must match the local one path for path,
        // including the Folk subfolder.
        assertEquals(tree(SyncHelper.songFolder()), tree(songBook));
        assertTrue(tree(songBook).containsAll(Arrays.asList("Amazing Grace.pro", "Down to the River.pro", "Folk/Scarborough Fair.pro")));

        // A new song appears on the server inside an existing category folder and must come down
        // on the next sync.
        SyncHelper.writeSong(new File(songBook, "Folk"), "Wild Rover");
        // Clearing the log leaves only the second sync's requests to check for uploads.
        server.requests.clear();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.syncowncloud));
        assertTrue(SyncHelper.listedTitles(list).contains("Wild Rover"));
        assertEquals(tree(songBook), tree(SyncHelper.songFolder()));
        // Nothing unchanged goes up again.
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("PUT")));
    }

    @Test
    public void serverDownGivesTheSyncErrorAndKeepsTheSyncState() throws Exception {
        linked();
        SyncHelper.writeThreeSongs();
        SongListActivity list = SyncHelper.startList();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.syncowncloud));
        // ".owncloudsync" holds the state of the first sync. It must survive a failed sync, or the
        // next sync would lose track of what was already matched.
        File state = new File(SyncHelper.songFolder(), ".owncloudsync");
        assertTrue(state.isFile());
        server.stop();

        String toast = SyncHelper.sync(list, R.id.syncowncloud);

        assertTrue(toast, toast.startsWith(list.getString(R.string.SyncError, "")));
        assertTrue(state.isFile());
        // Even on error, the progress dialog must close.
        SyncHelper.waitFor("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A song the server lists but cannot give (its file is gone) fails alone: the sync still ends. */
    @Test
    public void aSongTheServerCannotGiveStillEndsTheSync() throws Exception {
        linked();
        File songBook = new File(files, "SongBook");
        assertTrue(songBook.mkdir());
        // A symbolic link to a file that does not exist: the server lists "Lost.pro", but reading
        // it fails.
        Files.createSymbolicLink(new File(songBook, "Lost.pro").toPath(), new File(files, "gone.pro").toPath());
        SongListActivity list = SyncHelper.startList();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.syncowncloud));
        // The failing song is simply not created, and the sync still ends with SyncDone.
        assertFalse(new File(SyncHelper.songFolder(), "Lost.pro").exists());
    }

    @Test
    public void linkInSettingsPushChangesAndUnlink() throws Exception {
        SyncHelper.writeThreeSongs();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        // Taps the cloud row, which opens the list of services.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("cloudSync"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Nextcloud
        // Answers the address prompt with the server's URL. Linking then goes on in the background
        // until the CloudConnected message shows.
        SyncHelper.answer(ShadowAlertDialog.getLatestAlertDialog(), server.url());
        SyncHelper.waitFor("the connected dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prefs.getString(R.string.CloudConnected).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(prefs);
        // The password is saved now because unlinking removes it from the preferences; it is
        // needed to check the revocation.
        String password = sp.getString("nextCloudPassword", null);
        // The row's summary reads the user, then the server URL in parentheses.
        assertEquals(server.user() + " (" + server.url() + ")", fragment.findPreference("cloudSync").getSummary().toString());

        SongListActivity list = SyncHelper.startList();
        assertEquals(list.getString(R.string.SyncDone), SyncHelper.sync(list, R.id.syncowncloud));
        assertTrue(new File(files, "SongBook/Folk/Scarborough Fair.pro").isFile());

        // Categories screen: add, rename and delete a category.
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        shadowOf(categories).clickMenuItem(R.id.addCategory);
        // Adding a category in the Categories screen must create its folder on the server.
        SyncHelper.answer(ShadowAlertDialog.getLatestAlertDialog(), "Gospel");
        File gospel = new File(files, "SongBook/Gospel");
        SyncHelper.waitFor("Gospel on the server", gospel::isDirectory);

        // Renames the Folk category through the context menu at Folk's index. The server folder
        // must move together with its song, and the old folder must go.
        SyncHelper.contextItem(categories, R.id.renameCateory, SyncHelper.categoryIndex("Folk"));
        SyncHelper.answer(ShadowAlertDialog.getLatestAlertDialog(), "Ballads");
        SyncHelper.waitFor("Folk renamed on the server", () -> new File(files, "SongBook/Ballads/Scarborough Fair.pro").isFile());
        assertFalse(new File(files, "SongBook/Folk").exists());

        // Deleting the renamed category and confirming must remove its folder from the server.
        SyncHelper.contextItem(categories, R.id.deleteCategory, SyncHelper.categoryIndex("Ballads"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncHelper.waitFor("Ballads deleted on the server", () -> !new File(files, "SongBook/Ballads").exists());

        // Settings again: the click unlinks and revokes the app password.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("cloudSync"));
        SyncHelper.waitFor("the app password revoked", () -> server.revoked.contains(password));
        assertFalse(SyncHelper.menuItemVisible(list, R.id.syncowncloud));
    }
}
