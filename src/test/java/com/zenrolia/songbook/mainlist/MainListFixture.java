/*
 * Shared setup for the main-list tests: it writes ChordPro songs into the default song folder,
 * starts SongListActivity and runs the main looper, and reads the list back as titles. Tests call
 * resetStatics before and after each run, then twoCategories or song to fill the folder, start to
 * open the list, and contextItem or titles to act on the list and inspect it. idle runs only
 * queued main-thread work, while settle also gives background threads time to finish and post
 * back.
 */
package com.zenrolia.songbook.mainlist;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Song folders for the main-list tests, and the reset of the static state that outlives
 * Robolectric's fresh application.
 */
final class MainListFixture {

    private MainListFixture() {
    }

    /** Clears Main's static holders and the list's remembered selection. */
    static void resetStatics() throws Exception {
        TestState.reset(com.zenrolia.songbook.RegisterActivity.class);
    }

    /** The app's song folder (the default), created. */
    static File folder() {
        // mkdirs lets callers put files in the folder before the app has ever created it; its
        // false result when the folder already exists is ignored.
        File dir = Prefs.defaultSongBookDirectory();
        dir.mkdirs();
        return dir;
    }

    static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static File song(String category, String title, String key) throws IOException {
        // An empty category means the folder root and any other name a subfolder; for example
        // ("Folk", "Wild Rover", "D") writes Folk/Wild Rover.pro with a title line, a key line and
        // one chord line, and a null key drops the key line.
        File dir = category.isEmpty() ? folder() : new File(folder(), category);
        return write(dir, title + ".pro", "{title: " + title + "}\n" + (key == null ? "" : "{key: " + key + "}\n") + "[C]Some words of " + title + "\n");
    }

    /** Amazing Grace (G) unfiled; Folk: Scarborough Fair (Am), Wild Rover (D). */
    static void twoCategories() throws IOException {
        song("", "Amazing Grace", "G");
        song("Folk", "Wild Rover", "D");
        song("Folk", "Scarborough Fair", "Am");
    }

    static ActivityController<SongListActivity> build(Intent intent) {
        return Robolectric.buildActivity(SongListActivity.class, intent);
    }

    static SongListActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class));
    }

    static SongListActivity start(Intent intent) {
        SongListActivity a = build(intent).setup().get();
        idle();
        return a;
    }

    static void idle() {
        // Runs every task queued on the main looper, but nothing that runs on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's background imports (AsyncTask) and what they post back. */
    static void settle() throws InterruptedException {
        // Fifty rounds of idle plus a 20 ms sleep give background work about a second to post
        // back, and the final idle runs what it posted.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Long-presses the row at this position (the list shows its context menu) and chooses the item
     * with this id in the menu shown. False when the menu has no such item.
     */
    static boolean contextItem(ListView list, int position, int itemId) {
        // Child views exist only for rows on screen, so the child index is the position minus the
        // first visible position.
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (!list.showContextMenuForChild(row))
            return false;
        // The context menu appears as the latest dialog, whose list holds the menu items.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return true;
            }
        }
        // Dismissed so that a missing item leaves no menu open for the next call.
        menu.dismiss();
        return false;
    }

    static ListView songList(SongListActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /** The titles of the rows of the song list. */
    static List<String> titles(SongListActivity a) {
        List<String> out = new ArrayList<>();
        Adapter ad = songList(a).getAdapter();
        // A list with no adapter gives an empty result; rows that are not Song objects are named
        // by their string form.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            out.add(o instanceof Song ? ((Song) o).getTitle() : String.valueOf(o));
        }
        return out;
    }
}
