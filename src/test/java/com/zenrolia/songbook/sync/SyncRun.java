/*
 * Static helpers shared by the sync tests, all working on the app's real song folder under
 * Robolectric. Songs are written as UTF-8 text files and compared byte for byte. waitFor polls a
 * condition while running the main looper, so replies from background sync threads reach the UI,
 * and fails after 20 seconds. A sync's end is recognised only by its closing toast, so every start
 * of a sync resets ShadowToast first. Further helpers push single changes through DirectorySync
 * the way the app does, drive the Settings cloud row, and test menu visibility on a freshly built
 * menu.
 */
package com.zenrolia.songbook.sync;

import com.zenrolia.songbook.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.view.menu.MenuBuilder;

import com.dropbox.core.android.AuthActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.data.Category;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.dropbox.DropboxClientFactory;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the sync tests share: fresh static state, a song folder, the list screen, a sync started
 * from its menu and waited for.
 */
class SyncRun {

    /** Main and the sign-in holders keep static fields across tests: clear them. */
    static void resetStatics() throws Exception {
        // Resets the static fields of both sign-in factories, so a linked account from one test
        // does not carry into the next.
        TestState.reset(DropboxClientFactory.class, GoogleDriveClientFactory.class);
        // A leftover Dropbox sign-in answer would make the next Dropbox sign-in finish at once.
        AuthActivity.result = null;
    }

    static File songFolder() {
        // The folder comes from the app's preferences. mkdirs makes it exist before songs are
        // written and does nothing when it is already there.
        File dir = Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
        dir.mkdirs();
        return dir;
    }

    static File write(File file, String text) throws IOException {
        // Creates the parent folders first, so paths such as "Folk/Scarborough Fair.pro" put the
        // song into a category folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String song(String title) {
        // Gives a fixed song text per title. For example, song("Danny Boy") is "{title: Danny
        // Boy}\n[C]Some [G]words\n", so two sides holding the same title compare equal.
        return "{title: " + title + "}\n[C]Some [G]words\n";
    }

    /** Two songs in the root and one in the category Folk. */
    static void threeLocalSongs() throws IOException {
        File dir = songFolder();
        write(new File(dir, "Amazing Grace.pro"), song("Amazing Grace"));
        write(new File(dir, "Danny Boy.pro"), song("Danny Boy"));
        write(new File(dir, "Folk/Scarborough Fair.pro"), song("Scarborough Fair"));
    }

    /** Before a first sync: "Shared Tune" is newer in the cloud, "Local Wins" newer here. */
    static void songsOnBothSides(File remote) throws IOException {
        // The ages set here make one side clearly newer for each song. "Shared Tune" is 3 days old
        // locally and 1 day old remotely, so the remote copy wins. "Local Wins" is 1 minute (60000
        // ms) old locally and 5 days old remotely, so the local copy wins.
        long now = System.currentTimeMillis(), day = 86400000L;
        File dir = songFolder();
        write(new File(dir, "Shared Tune.pro"), song("Shared Tune")).setLastModified(now - 3 * day);
        write(new File(dir, "Local Wins.pro"), song("Local Wins") + "Second verse\n").setLastModified(now - 60000);
        write(new File(remote, "Shared Tune.pro"), song("Shared Tune") + "New verse\n").setLastModified(now - day);
        write(new File(remote, "Local Wins.pro"), song("Local Wins")).setLastModified(now - 5 * day);
    }

    /** After it, each side holds the newer copy, and no song is doubled in the cloud. */
    static void newerCopiesKept(File remote) throws IOException {
        assertEquals(song("Shared Tune") + "New verse\n", read(new File(songFolder(), "Shared Tune.pro")));
        assertEquals(song("Local Wins") + "Second verse\n", read(new File(remote, "Local Wins.pro")));
        // Exactly two remote entries means neither song was uploaded a second time under another
        // name.
        assertEquals(2, remote.list().length);
    }

    static SongListActivity startList() {
        // setup takes the activity through create, start and resume. The idle then runs whatever
        // those steps posted, such as loading the song list.
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds from now. The assertion only fails once the condition has
        // stayed false past it, and the message names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each turn runs the main looper so callbacks posted by sync threads take effect, then
            // sleeps 20 ms to let the background work go on.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs anything that was posted just as the condition turned true.
        idle();
    }

    /** Clicks the list's sync item and waits for the sync to end; returns its closing toast. */
    static String syncFromMenu(SongListActivity activity, int itemId) {
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(itemId);
        return waitForSyncEnd(activity);
    }

    static String waitForSyncEnd(SongListActivity activity) {
        String done = activity.getString(R.string.SyncDone);
        // With an empty argument, SyncError gives just the text before the error detail, so
        // startsWith accepts any error message.
        String error = activity.getString(R.string.SyncError, "");
        waitFor("the end of the sync", () -> {
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && (toast.equals(done) || toast.startsWith(error));
        });
        return ShadowToast.getTextOfLatestToast();
    }

    static String syncError(SongListActivity activity, String error) {
        return activity.getString(R.string.SyncError, error);
    }

    /** The mass-deletion question, once it shows. */
    static AlertDialog waitForMassDeleteQuestion() {
        waitFor("the mass deletion question", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The mass-deletion question is recognised as a showing alert whose title mentions
            // "/SongBook". Any other dialog keeps the wait going.
            return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
                    && shadowOf((AlertDialog) d).getTitle().toString().contains("/SongBook");
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * J52 after a first sync: a song edit, a song uploaded and deleted, a category created, renamed
     * and deleted, each pushed as the app pushes it, reach the server's folder remote.
     */
    static void singleChangesReach(SongListActivity activity, File remote, String stateFile) throws IOException {
        File dir = songFolder();
        Song edited = new Song(new File(dir, "Danny Boy.pro"));
        // refresh loads the song from its file before the text is replaced and saved. Saving is
        // what pushes the edit.
        edited.refresh();
        edited.text = song("Danny Boy") + "Second verse\n";
        edited.save(activity);
        // The length comparison shows that the new text has reached the server. The text is ASCII,
        // so its character count equals the file's byte count.
        waitFor("the edit", () -> new File(remote, "Danny Boy.pro").length() == edited.text.length());

        // a song uploaded just now, then deleted as the list deletes it
        File fresh = write(new File(dir, "Fresh.pro"), song("Fresh"));
        DirectorySync.uploadFile(dir, fresh);
        waitFor("the upload", () -> new File(remote, "Fresh.pro").isFile());
        // The delete must follow an upload the sync state has recorded. An IOException while the
        // state file does not yet exist counts as "not yet".
        waitFor("the upload's state", () -> {
            try {
                return read(new File(dir, stateFile)).contains("Fresh.pro");
            } catch (IOException e) {
                return false;
            }
        });
        // The local file goes first and the remote delete second, as the list deletes a song.
        fresh.delete();
        DirectorySync.deleteRemoteFile(dir, fresh);
        waitFor("the delete", () -> !new File(remote, "Fresh.pro").exists());

        // The category is made locally first, then its folder on the server, which is the same
        // local-then-remote order as the other steps.
        Category.create("Hymns");
        DirectorySync.createRemoteDirectory(dir, "Hymns");
        waitFor("the category create", () -> new File(remote, "Hymns").isDirectory());

        Main.getSongs().categoryForTitle("Folk").renameTo("Ballads");
        DirectorySync.renameDirectory(dir, "Folk", "Ballads");
        waitFor("the rename", () -> new File(remote, "Ballads/Scarborough Fair.pro").isFile());

        // Reloads the songs so the list's data knows the category under its new name "Ballads"
        // before it is deleted.
        Main.getSongs().refresh(activity);
        Main.getSongs().categoryForTitle("Ballads").delete();
        DirectorySync.deleteRemoteDirectory(dir, "Ballads");
        waitFor("the category delete", () -> !new File(remote, "Ballads").exists());
    }

    /** Settings, opened from the list's menu, with its cloud row clicked. */
    static ActivityController<PrefsActivity> settingsCloudClick(SongListActivity list) {
        // The menu click only records a started activity. Building PrefsActivity from that intent
        // stands in for Android starting it, so its result can later be sent back to the list.
        shadowOf(list).clickMenuItem(R.id.prefs);
        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup();
        clickCloudRow(prefs.get());
        return prefs;
    }

    static Preference cloudRow(PrefsActivity prefs) {
        // The preferences live in a PreferenceFragment placed in android.R.id.content. "cloudSync"
        // is the key of the cloud row.
        return ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("cloudSync");
    }

    static void clickCloudRow(PrefsActivity prefs) {
        PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        // Calls the same handler a tap on the row reaches, then idles so the dialog it opens is
        // shown.
        f.onPreferenceTreeClick(f.getPreferenceScreen(), cloudRow(prefs));
        idle();
    }

    /**
     * Linked in Settings: the row names the account, "Sync now" syncs the list, whose menu offers
     * the service; the row clicked in Settings again unlinks it and the menu item goes.
     */
    static void syncNowThenUnlink(SongListActivity list, PrefsActivity prefs, int connectedTitle, int itemId,
            String account, File remote) {
        // String.valueOf turns a missing title into "null", so the comparison fails quietly
        // instead of throwing while the dialog is not up yet.
        waitFor("the connected dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prefs.getString(connectedTitle).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        waitFor("the account", () -> account.equals(String.valueOf(cloudRow(prefs).getSummary())));
        ShadowToast.reset();
        // The positive button of the connected dialog is "Sync now". It finishes Settings, and the
        // result must be handed to the list by hand because Robolectric does not pass results
        // between activities.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.isFinishing());
        shadowOf(list).receiveResult(prefs.getIntent(), shadowOf(prefs).getResultCode(), null);
        assertEquals(list.getString(R.string.SyncDone), waitForSyncEnd(list));
        assertTrue(new File(remote, "Folk/Scarborough Fair.pro").isFile());
        assertTrue(menuItemVisible(list, itemId));
        PrefsActivity again = settingsCloudClick(list).get();
        // Once the row is clicked again, its title returns to the plain CloudSync text, which
        // shows the account is unlinked.
        assertEquals(prefs.getString(R.string.CloudSync), cloudRow(again).getTitle().toString());
        assertFalse(menuItemVisible(list, itemId));
    }

    static boolean menuItemVisible(SongListActivity list, int id) {
        // Visibility is set while the menu is prepared, so a fresh menu is created and prepared in
        // turn. findItem would return null if the id were not in the menu.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    static boolean listShows(String title) {
        // Searches every song of allCategory, so a title is found whatever category it is in.
        for (Song s : Main.getSongs().allCategory.songs)
            if (s.getTitle().equals(title))
                return true;
        return false;
    }
}
