/*
 * Exercises the playlist screen and the screens it starts, with Robolectric. Each test writes
 * three songs, one of them in the Folk folder; open then writes Gig.lst, saves it as the current
 * playlist and starts the activity. In a playlist file the first line is the name and each later
 * line is an entry: a song title, optionally followed by a key in brackets, or a note starting
 * with "#". Actions come from menu clicks, from context items built by contextItem, and from item
 * clicks. Results are read both from the list rows and from the file on disk, so each change is
 * checked as saved.
 */
package com.zenrolia.songbook.editor;

import static com.zenrolia.songbook.editor.EditorTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PlaylistActivity;
import com.zenrolia.songbook.PlaylistsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.SongViewActivity;

import androidx.appcompat.view.menu.MenuBuilder;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    /**
     * The Gig.lst path in the song folder. open writes it, and the tests read it back to see what
     * was saved.
     */
    private File gig;

    @Before
    public void setUp() throws Exception {
        resetMain();
        write("Amazing Grace.pro", "{title:Amazing Grace}\n{key:G}\n[G]Amazing [C]grace\n");
        write("Blue Moon.pro", "{title:Blue Moon}\n{key:C}\n[C]Blue [Am]moon\n");
        // This song's folder, Folk, is where the playlist moves when the first category row is
        // chosen.
        write("Folk/Cold Rain.pro", "{title:Cold Rain}\n{key:Em}\n[Em]Cold rain\n");
        gig = new File(songDir(), "Gig.lst");
    }

    @After
    public void tearDown() throws Exception {
        resetMain();
    }

    private ActivityController<PlaylistActivity> open(String playlist) throws Exception {
        write("Gig.lst", playlist);
        // The prefs are saved before the activity is built, so the activity starts on Gig.
        Main.getPrefs().playlist = "Gig";
        Main.getPrefs().save(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(PlaylistActivity.class).setup();
    }

    private static ListView list(ActivityController<PlaylistActivity> c) {
        return c.get().findViewById(android.R.id.list);
    }

    /**
     * J06/J19: a .lst opened with the app becomes the current playlist and its screen opens on it,
     * entries in order with their keys.
     */
    @Test
    public void importedPlaylistOpensOnItsScreen() throws Exception {
        // The file sits in the cache folder, outside the song folder, like a file opened from
        // elsewhere.
        File lst = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Gig.lst");
        try (FileOutputStream out = new FileOutputStream(lst)) {
            out.write("Gig\nAmazing Grace\nBlue Moon [D]\n".getBytes(StandardCharsets.UTF_8));
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(lst));
        ActivityController<SongListActivity> songs = Robolectric.buildActivity(SongListActivity.class, view).setup();
        Intent next = null;
        // Polls up to 500 times at 20 ms, about ten seconds, idling the looper each time so the
        // import's result is delivered. If it never comes, next stays null and the test fails
        // below.
        for (int i = 0; i < 500 && next == null; i++) { // the import runs in the background
            Thread.sleep(20);
            idle();
            next = shadowOf(songs.get()).getNextStartedActivity();
        }
        assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PlaylistActivity> pl = Robolectric.buildActivity(PlaylistActivity.class, next).setup();
        assertEquals("[Amazing Grace, Blue Moon]", rows(list(pl)).toString());
        // Amazing Grace has no key in its entry, so its song's key G shows. Blue Moon shows its
        // entry's D rather than its song's C.
        assertEquals("G", details(list(pl), 0));
        assertEquals("D", details(list(pl), 1));
        Spinner spinner = (Spinner) pl.get().getSupportActionBar().getCustomView();
        // The choice shows the playlist name with its entry count.
        assertEquals("Gig (2)", spinner.getSelectedItem());
    }

    /**
     * J19/J11: "Add songs" opens the list as the ADDTOPLAYLIST picker; a song checked there is in
     * the playlist when the screen shows again.
     */
    @Test
    public void songsAddedThroughPicker() throws Exception {
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\nBlue Moon [D]\n");
        shadowOf(pl.get()).clickMenuItem(R.id.addSongs);
        Intent pick = shadowOf(pl.get()).getNextStartedActivity();
        // The picker's intent carries the playlist name in ADDTOPLAYLIST.
        assertEquals("Gig", pick.getStringExtra("ADDTOPLAYLIST"));
        ActivityController<SongListActivity> picker = Robolectric.buildActivity(SongListActivity.class, pick).setup();
        idle();
        ListView songs = picker.get().findViewById(android.R.id.list);
        // The row is found by its title rather than a fixed position. Clicking it checks Cold Rain
        // in the picker.
        rowView(songs, rows(songs).indexOf("Cold Rain")).performClick();
        // Pausing and resuming makes the screen read the playlist again. Cold Rain is added at the
        // end, with no key.
        pl.pause().resume();
        assertEquals("[Amazing Grace, Blue Moon, Cold Rain]", rows(list(pl)).toString());
        assertEquals("Gig\nAmazing Grace\nBlue Moon [D]\nCold Rain\n", read(gig));
    }

    /**
     * J19/J32/J38: an entry moved up and opened shows in its playlist key, and page-down at its end
     * goes on to the next entry of the playlist.
     */
    @Test
    public void movedEntryOpensInItsKeyAndStepsThroughPlaylist() throws Exception {
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\nBlue Moon [D]\nCold Rain\n");
        // Moving row 1 up swaps it with row 0, and the bracketed key travels with its entry.
        pl.get().onContextItemSelected(contextItem(R.id.moveUp, 1));
        assertEquals("Gig\nBlue Moon [D]\nAmazing Grace\nCold Rain\n", read(gig));
        list(pl).performItemClick(rowView(list(pl), 0), 0, 0);
        Intent open = shadowOf(pl.get()).getNextStartedActivity();
        // The start intent carries the entry's position in the playlist.
        assertEquals(0, open.getIntExtra("PLAYLISTINDEX", -1));

        ActivityController<SongViewActivity> viewer = Robolectric.buildActivity(SongViewActivity.class, open).setup();
        idle();
        assertEquals("Blue Moon", viewer.get().getTitle().toString());
        SongScrollView scroll = viewer.get().findViewById(R.id.songScrollView);
        // Blue Moon's song is in C and its entry says D. C to D is two semitones, so it opens
        // transposed by 2.
        assertEquals(2, scroll.getTransposeStep());
        // Page-down at the end of this short song goes on to the next entry, Amazing Grace, which
        // is now second.
        viewer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        idle();
        assertEquals("Amazing Grace", viewer.get().getTitle().toString());
    }

    /**
     * J19: sort by title, key (the entry's key first; entries without a library song first) and
     * shuffle, each undone once; each change is saved.
     */
    @Test
    public void sortShuffleAndUndo() throws Exception {
        // "Gone" names no song in the library.
        String original = "Gig\nCold Rain\nAmazing Grace\nBlue Moon [D]\nGone\n";
        ActivityController<PlaylistActivity> pl = open(original);
        shadowOf(pl.get()).clickMenuItem(R.id.sortByTitle);
        assertEquals("[Amazing Grace, Blue Moon, Cold Rain, Gone]", rows(list(pl)).toString());
        // The title sort gives A, B, C, G.
        assertEquals("Gig\nAmazing Grace\nBlue Moon [D]\nCold Rain\nGone\n", read(gig));
        shadowOf(pl.get()).clickMenuItem(R.id.undoSort);
        assertEquals(original, read(gig));
        shadowOf(pl.get()).clickMenuItem(R.id.sortByKey);
        // The key sort puts Gone first because it has no song, then the keys D, Em and G. Blue
        // Moon sorts by its entry's D, not its song's C.
        assertEquals("Gig\nGone\nBlue Moon [D]\nCold Rain\nAmazing Grace\n", read(gig));
        // This undo brings back the original, so the shuffle starts from it. The next undo returns
        // to that same original.
        shadowOf(pl.get()).clickMenuItem(R.id.undoSort);
        shadowOf(pl.get()).clickMenuItem(R.id.shuffle);
        // The shuffle's order is random, so only which rows are present is checked.
        assertEquals(4, rows(list(pl)).size());
        assertTrue(rows(list(pl)).containsAll(java.util.Arrays.asList("Amazing Grace", "Blue Moon", "Cold Rain", "Gone")));
        shadowOf(pl.get()).clickMenuItem(R.id.undoSort);
        assertEquals(original, read(gig));
    }

    /**
     * J19: move down, remove one, remove all after confirming; the last entry cannot move down.
     */
    @Test
    public void moveDownRemoveAndRemoveAll() throws Exception {
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\nBlue Moon [D]\n# Break\nCold Rain\n");
        pl.get().onContextItemSelected(contextItem(R.id.moveDown, 0));
        // Row 3 is the last entry, Cold Rain, so moving it down leaves the file as the first move
        // made it.
        pl.get().onContextItemSelected(contextItem(R.id.moveDown, 3));
        assertEquals("Gig\nBlue Moon [D]\nAmazing Grace\n# Break\nCold Rain\n", read(gig));
        pl.get().onContextItemSelected(contextItem(R.id.remove, 1));
        // The note "# Break" shows as "Break".
        assertEquals("[Blue Moon, Break, Cold Rain]", rows(list(pl)).toString());
        assertEquals("Gig\nBlue Moon [D]\n# Break\nCold Rain\n", read(gig));
        shadowOf(pl.get()).clickMenuItem(R.id.removeAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list(pl).getAdapter().getCount());
        assertEquals("Gig\n", read(gig));
    }

    /**
     * J19: with prefs.numberPlaylists songs are numbered and notes are not; the choice shows the
     * song count and total playing time. A read-only (automatic) playlist offers no changes.
     */
    @Test
    public void numbersPlayingTimeAndReadOnly() throws Exception {
        // These rewrites drop the keys, so a row's details hold only the time.
        write("Amazing Grace.pro", "{title:Amazing Grace}\n{time:3:10}\n");
        write("Blue Moon.pro", "{title:Blue Moon}\n{time:2:20}\n");
        Main.getPrefs().numberPlaylists = true;
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\n# Break\nBlue Moon\n");
        // Only songs are numbered, so the note is skipped and Blue Moon is 2.
        assertEquals("[1 Amazing Grace, Break, 2 Blue Moon]", rows(list(pl)).toString());
        // With no key, only the time is left once the " - " separator is removed.
        assertEquals("3:10", details(list(pl), 0).replace(" - ", ""));
        Spinner spinner = (Spinner) pl.get().getSupportActionBar().getCustomView();
        // Two songs, and 3:10 plus 2:20 is 5:30.
        assertEquals("Gig (2, 5:30)", spinner.getSelectedItem());
        assertTrue(menu(pl).findItem(R.id.sort).isVisible());

        // The limit is held as a string. The automatic playlist then lists the three songs
        // written, below the limit of 5.
        Main.getPrefs().maxAutomaticPlaylistCount = "5";
        Main.getPrefs().playlist = RuntimeEnvironment.getApplication().getString(R.string.LastModifiedSongs);
        Main.getSongs().refresh(RuntimeEnvironment.getApplication());
        pl = Robolectric.buildActivity(PlaylistActivity.class).setup();
        assertEquals(3, list(pl).getAdapter().getCount());
        Menu menu = menu(pl);
        // None of the items that change a playlist show for the automatic one.
        for (int id : new int[] { R.id.addSongs, R.id.sort, R.id.undoSort, R.id.removeAll, R.id.changeCategory })
            assertFalse(menu.findItem(id).isVisible());
    }

    /**
     * J19: the action bar's choice switches the current playlist; share sends the entries with
     * their keys and times; "Edit playlists" opens the playlists list.
     */
    @Test
    public void switchShareAndEditPlaylists() throws Exception {
        write("Set 2.lst", "Set 2\nCold Rain\nBlue Moon [D]\n");
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\n");
        Spinner spinner = (Spinner) pl.get().getSupportActionBar().getCustomView();
        // Selection 1 is Set 2, as the assertions show.
        spinner.setSelection(1);
        idle();
        assertEquals("Set 2", Main.getPrefs().playlist);
        assertEquals("[Cold Rain, Blue Moon]", rows(list(pl)).toString());

        shadowOf(pl.get()).clickMenuItem(R.id.share);
        // Share starts a chooser, and the send intent it wraps is in EXTRA_INTENT.
        Intent share = shadowOf(pl.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Cold Rain has no entry key, so its song's Em is filled in. Blue Moon keeps its entry's
        // D. No times are set here, so none appear.
        assertEquals("Set 2\nCold Rain [Em]\nBlue Moon [D]\n", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(pl.get()).clickMenuItem(R.id.editPlaylists);
        assertEquals(PlaylistsActivity.class.getName(), shadowOf(pl.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The menu is built by hand and run through both the create and prepare steps, so visibility
     * reflects what prepare sets.
     */
    private static Menu menu(ActivityController<PlaylistActivity> pl) {
        MenuBuilder menu = new MenuBuilder(pl.get());
        pl.get().onCreateOptionsMenu(menu);
        pl.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * An entry whose song is gone is marked and not opened; print leaves it out.
     */
    @Test
    public void entryWithoutSong() throws Exception {
        ActivityController<PlaylistActivity> pl = open("Gig\nGone\nBlue Moon\n");
        // The row of a missing song shows the not-found text in place of its details.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CurrentPlaylistSongNotFound), details(list(pl), 0));
        list(pl).performItemClick(rowView(list(pl), 0), 0, 0);
        // Clicking that row starts nothing; a toast naming the entry shows instead.
        assertNull(shadowOf(pl.get()).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": Gone"));
    }

    /**
     * J19/J17: the playlist's category is chosen on the categories screen (PLAYLISTPATH); the
     * playlist moves there and stays current.
     */
    @Test
    public void categoryChosenThroughCategoriesScreen() throws Exception {
        ActivityController<PlaylistActivity> pl = open("Gig\nAmazing Grace\n");
        shadowOf(pl.get()).clickMenuItem(R.id.changeCategory);
        Intent choose = shadowOf(pl.get()).getNextStartedActivity();
        // PLAYLISTPATH carries the playlist's file to the categories screen.
        assertEquals(gig, choose.getSerializableExtra("PLAYLISTPATH"));
        ActivityController<CategoriesActivity> categories = Robolectric.buildActivity(CategoriesActivity.class, choose).setup();
        ListView cats = categories.get().findViewById(android.R.id.list);
        cats.performItemClick(rowView(cats, 0), 0, 0);
        categories.pause();
        // After the categories screen pauses, resuming the playlist screen shows the move: the old
        // file is gone, and the same text sits in Folk.
        pl.pause().resume();
        assertFalse(gig.exists());
        assertEquals("Gig\nAmazing Grace\n", read(new File(songDir(), "Folk/Gig.lst")));
        assertEquals("[Amazing Grace]", rows(list(pl)).toString());
    }

    /**
     * J19/J41: print joins the playlist's songs, in order, into one PDF for the print service;
     * notes and entries whose song is gone are left out. (PDF songs: drawing text songs into a PDF
     * needs the native graphics library.)
     */
    @Test
    public void printJoinsPlaylistSongs() throws Exception {
        // PDFBox must load its resources before it is used on Android.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // Writes Score 1.pdf with one page and Score 2.pdf with two.
        for (int pages = 1; pages <= 2; pages++) {
            try (PDDocument doc = new PDDocument()) {
                for (int i = 0; i < pages; i++)
                    doc.addPage(new PDPage());
                doc.save(new File(songDir(), "Score " + pages + ".pdf"));
            }
        }
        // Only the two PDF songs print, giving 2 plus 1 is 3 pages. The note and Gone add nothing.
        ActivityController<PlaylistActivity> pl = open("Gig\nScore 2\n# Break\nGone\nScore 1\n");
        shadowOf(pl.get()).clickMenuItem(R.id.print);
        // Print writes Gig.pdf, named after the playlist, in the external cache folder.
        try (PDDocument printed = PDDocument.load(new File(pl.get().getExternalCacheDir(), "Gig.pdf"))) {
            assertEquals(3, printed.getNumberOfPages());
        }
    }
}
