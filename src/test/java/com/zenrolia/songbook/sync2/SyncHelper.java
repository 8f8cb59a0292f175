/*
 * Gives the sync tests shared Robolectric steps: resetting static state, writing ChordPro files
 * into the song folder taken from Main's preferences, launching the song list, and driving its
 * menus, dialogs and long-press items. It also reads back the list rows and the folder tree. Every
 * step that changes the UI ends by idling the main looper. waitFor keeps idling that looper and
 * polling a condition, so work finished on other threads, such as a sync, becomes visible to the
 * test.
 */
package com.zenrolia.songbook.sync2;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.data.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** What the sync tests share: Main's static state, the song folder, the list screen and waiting. */
final class SyncHelper {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SyncHelper() {
    }

    /** Forgets Main's static objects and the OneDrive sign-in adapter, so no test sees another's. */
    static void resetStatics() throws Exception {
        // The factory class is looked up by name at run time and handed to TestState.reset. The
        // lookup throws ClassNotFoundException if the class is absent, which is why the method
        // declares Exception.
        TestState.reset(Class.forName("com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory"));
    }

    static File songFolder() {
        // The folder follows whatever songBookPath the preferences for the test application hold
        // at the moment of the call.
        return Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
    }

    /** Writes a ChordPro song with the title into the folder (a category folder or the root). */
    static File writeSong(File folder, String title) throws IOException {
        // mkdirs creates a missing category folder and its parents; its result is ignored, so an
        // existing folder is fine.
        folder.mkdirs();
        // The file name is the title plus .pro, e.g. "Amazing Grace" gives "Amazing Grace.pro";
        // Files.write overwrites an existing file of that name.
        File file = new File(folder, title + ".pro");
        // For "Amazing Grace" the body is "{title: Amazing Grace}" followed by "[G]Words of
        // [C]Amazing Grace", one lyric line with two chords.
        Files.write(file.toPath(), ("{title: " + title + "}\n[G]Words of [C]" + title + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Two songs in the root and one in the category Folk. */
    static void writeThreeSongs() throws IOException {
        File songs = songFolder();
        writeSong(songs, "Amazing Grace");
        writeSong(songs, "Down to the River");
        writeSong(new File(songs, "Folk"), "Scarborough Fair");
    }

    /** The song list, started as the launcher starts it. */
    static SongListActivity startList() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's own launch intent makes the activity start as it would from the launcher;
        // setup() then runs it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SongListActivity> controller = Robolectric.buildActivity(SongListActivity.class, launch).setup();
        // Work posted during startup runs before the activity is returned.
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs every task already queued and due on the main looper; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 60 s (the machine may be busy). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            // The condition is tested right after each idle, so results just posted to the main
            // thread are seen.
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition failed, so a condition that holds
            // on the last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** Clicks the sync item and waits until the sync shows its outcome; that toast's text. */
    static String sync(SongListActivity activity, int menuItem) throws InterruptedException {
        // Clearing recorded toasts keeps a toast from an earlier sync from ending this wait at
        // once.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(menuItem);
        String done = activity.getString(R.string.SyncDone);
        // Formatting SyncError with an empty argument gives the error text without its detail; any
        // toast starting with it counts as an error outcome.
        String error = activity.getString(R.string.SyncError, "");
        waitFor("the sync to end", () -> {
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && (toast.equals(done) || toast.startsWith(error));
        });
        // Both outcomes return normally with the toast text, so the caller must check which one it
        // got.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first text field in a view tree, e.g. a dialog's. */
    static EditText editText(View view) {
        // The search is depth-first and visits children in order, so the first field in layout
        // order wins.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Returns null when the tree holds no EditText; answer() would then fail with a
        // NullPointerException.
        return null;
    }

    static boolean menuItemVisible(SongListActivity activity, int id) {
        // A fresh MenuBuilder is inflated and prepared on each call, so visibility reflects what
        // onPrepareOptionsMenu decides right now. findItem returns null for an id not in the menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** The titles the song list shows. */
    static List<String> listedTitles(SongListActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        // The null check on the adapter yields an empty list before the list has an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows whose item is not a Song are skipped, so only song titles are returned, in row
            // order.
            if (item instanceof Song) titles.add(((Song) item).getTitle());
        }
        return titles;
    }

    /** The visible files below a folder, as relative paths. */
    static TreeSet<String> tree(File folder) {
        // The TreeSet sorts the paths and drops duplicates, so two trees compare equal whatever
        // order listFiles returns.
        TreeSet<String> paths = new TreeSet<>();
        collect(folder, "", paths);
        return paths;
    }

    private static void collect(File folder, String prefix, TreeSet<String> out) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder or a plain file, which leaves the set
        // unchanged.
        if (files == null) return;
        for (File f : files) {
            // Names starting with a dot are skipped, and for a hidden folder everything below it
            // is skipped too.
            if (f.getName().startsWith(".")) continue;
            // The prefix grows by the folder name and a slash, e.g. "Folk/Scarborough Fair.pro".
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
    }

    /** Types the text into the dialog's field and presses its positive button. */
    static void answer(AlertDialog dialog, String text) {
        // The field is searched in the dialog's decor view, so the dialog must already be shown.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Chooses an item of a long-press menu on a list row (a category's index in its screen). */
    static void contextItem(Activity activity, int id, int position) {
        // The menu info has no target view and uses the row position as both position and id.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The overridden getMenuInfo hands that info to the activity, as a real long-press on the
        // row would.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    static int categoryIndex(String category) {
        // indexOf gives -1 for a category not in the list.
        return Main.getSongs().getCategoryTitles().indexOf(category);
    }

    /** The row of the song list that shows the song with the title. */
    static int songPosition(SongListActivity activity, String title) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        // Unlike listedTitles, this throws if the list has no adapter yet.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Song && ((Song) item).getTitle().equals(title)) return i;
        }
        // The first row with the title is returned; a title never listed fails the test.
        throw new AssertionError(title + " not listed");
    }
}
