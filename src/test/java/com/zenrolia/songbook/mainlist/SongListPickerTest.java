/*
 * Runs SongListActivity in its picker modes, reached from the playlist screen or with an extra
 * naming a tag, where tapping a row adds or removes a song instead of opening it. It also checks
 * the in-place search in the toolbar and the hand-off of a system search to the results screen.
 * Rows are tapped through their views so the list's own click handling runs, and Main's playlists
 * or songs are refreshed from disk before counting.
 */
package com.zenrolia.songbook.mainlist;

import static com.zenrolia.songbook.mainlist.MainListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SearchResultsActivity;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * J11: the playlist and tag pickers with their in-place search; the system search reaching the
 * results screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListPickerTest {

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /**
     * Opens the list with one string extra, such as ADDTAG with a tag name, which puts it in
     * picker mode.
     */
    private static SongListActivity picker(String extra, String value) {
        return start(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class).putExtra(extra, value));
    }

    private static void tapRow(SongListActivity a, int position) {
        ListView list = songList(a);
        // Clicks the row's view like a user's tap; the same position rule as in contextItem
        // applies, so the row must be on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        idle();
    }

    private static Menu menu(SongListActivity a) {
        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    @Test
    public void tappingSongsInThePlaylistPickerAddsThemToThePlaylist() throws Exception {
        twoCategories();
        // The playlist screen built without extras shows the playlist named in the prefs, and an
        // empty Gig is saved first so that it exists.
        Main.getPrefs(RuntimeEnvironment.getApplication()).playlist = "Gig"; // the current playlist
        Playlist gig = new Playlist();
        gig.title = "Gig";
        gig.save(RuntimeEnvironment.getApplication());
        com.zenrolia.songbook.PlaylistActivity current = Robolectric.buildActivity(com.zenrolia.songbook.PlaylistActivity.class).setup().get();
        shadowOf(current).clickMenuItem(R.id.addSongs);
        // The playlist's add-songs item starts the list as a picker, and building it from that
        // intent makes taps add to Gig.
        SongListActivity a = start(shadowOf(current).getNextStartedActivity());
        tapRow(a, 0);
        tapRow(a, 2);
        Main.getPlaylists().refresh();
        // Rows 0 and 2 are Amazing Grace and Wild Rover, so Gig holds two songs.
        assertEquals(2, Main.getPlaylists().playlistForTitle("Gig").songCount());
        tapRow(a, 0);
        Main.getPlaylists().refresh();
        // Tapping a song already in the playlist takes it out again, leaving one.
        assertEquals(1, Main.getPlaylists().playlistForTitle("Gig").songCount());
    }

    @Test
    public void tappingSongsInTheTagPickerTagsThem() throws Exception {
        twoCategories();
        SongListActivity a = picker(SongListActivity.ADDTAG, "xmas");
        tapRow(a, 0);
        tapRow(a, 1);
        Main.getSongs().refresh(a);
        // Rows 0 and 1 are tagged xmas, and Amazing Grace.pro still exists under its own name
        // after tagging.
        assertEquals(2, Main.getSongs().songsForTag("xmas", false).size());
        assertTrue(new File(folder(), "Amazing Grace.pro").exists());
    }

    @Test
    public void tagPickerHidesPdfsWithoutDroppingThemFromTheList() throws Exception {
        twoCategories();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(new File(new File(folder(), "Folk"), "Sheet.pdf"));
        }
        Main.getPrefs(RuntimeEnvironment.getApplication()).category = "Folk";
        ActivityController<SongListActivity> tags = build(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putExtra(SongListActivity.ADDTAG, "xmas")).setup();
        idle();
        // PDFs are left out of the tag picker's rows only.
        assertFalse(titles(tags.get()).contains("Sheet"));
        tags.pause().stop().destroy();
        SongListActivity a = start();
        assertTrue(titles(a).contains("Sheet"));
        // The plain list shows Sheet, and Folk counts three: its two songs plus the PDF.
        assertEquals(3, Main.getSongs().numberOfSongsInCategory("Folk"));
    }

    @Test
    public void inPlaceSearchFiltersThePickerAndStaysInIt() throws Exception {
        twoCategories();
        SongListActivity a = picker(SongListActivity.ADDTAG, "xmas");
        Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.searchInPlace).isVisible());
        // In the picker the in-place search item shows and the add item is hidden.
        assertFalse(menu.findItem(R.id.add).isVisible());
        SearchView search = (SearchView) menu.findItem(R.id.searchInPlace).getActionView();
        // Typing without submitting filters the rows at once, here to the one title containing
        // rover.
        search.setQuery("rover", false);
        idle();
        assertEquals(Arrays.asList("Wild Rover"), titles(a));
        // Submitting keeps the search inside the picker and filters again.
        search.setQuery("scarb", true);
        idle();
        assertEquals(Arrays.asList("Scarborough Fair"), titles(a));
    }

    @Test
    public void systemSearchShowsTheSongsFound() throws Exception {
        twoCategories();
        ActivityController<SongListActivity> list = build(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)).setup();
        // Delivered as a new intent to the running list, the query is passed on to
        // SearchResultsActivity.
        list.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "words of Wild"));
        Intent search = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        // settle gives the results screen time to post its hits; the query matches the body line
        // "Some words of Wild Rover" that song writes.
        settle();
        ListView hits = results.findViewById(android.R.id.list);
        assertTrue(hits.getAdapter().getCount() > 0);
        assertTrue(hits.getAdapter().getItem(0).toString().contains("Wild Rover"));
    }
}
