/*
 * Static helpers shared by the editor and playlist tests. They reset Main, write and read song
 * files below the folder Main's prefs name, drain the main looper, and read list rows by building
 * each row's view from the list's adapter. Nothing is cached here: each call reads Main's prefs or
 * the given list at that moment.
 */
package com.zenrolia.songbook.editor;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.util.Util;

import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the editor and playlist tests: a fresh Main for each test, and song files.
 */
final class EditorTests {

    /**
     * Only static helpers, so there are no instances.
     */
    private EditorTests() {
    }

    /**
     * Main's static fields outlive Robolectric's reset of the app: clear them, and the song the
     * list selects next.
     */
    static void resetMain() throws Exception {
        // All the clearing is done in TestState.reset; this only forwards to it.
        TestState.reset();
    }

    static File songDir() {
        // Read at each call, so files follow whatever song folder the current prefs hold.
        return Main.getPrefs().songBookPath;
    }

    /**
     * Writes a file below the song folder, its folders too.
     */
    static File write(String name, String text) throws Exception {
        File f = new File(songDir(), name);
        // Creating the parent folders lets names like "Folk/Cold Rain.pro" make their category
        // folder. An existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String read(File f) {
        // Read back with the app's own encoding guess, as the app would read the file.
        return Util.readFileWithGuessedEncoding(f);
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, so posted UI work finishes before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first text of each row of a list, trimmed.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A list with no adapter gives no rows rather than failing.
        for (int i = 0; a != null && i < a.getCount(); i++)
            rows.add(((TextView) rowView(list, i).findViewById(android.R.id.text1)).getText().toString().trim());
        return rows;
    }

    /**
     * The second text of a row (subtitle, key, time).
     */
    static String details(ListView list, int position) {
        return ((TextView) rowView(list, position).findViewById(android.R.id.text2)).getText().toString();
    }

    static View rowView(ListView list, int position) {
        // A fresh row view is built with no view to reuse, so rows that are off screen can be read
        // and clicked too.
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    /**
     * A context menu item chosen on a list row.
     */
    static MenuItem contextItem(int id, final int position) {
        // RoboMenuItem carries no menu info by itself. The override supplies the row position as
        // both position and id, with no target view, which is what the activity's
        // onContextItemSelected needs to tell which row was chosen.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }
}
