/*
 * Drives the song editor through Robolectric the way users reach it: from the song list's menus,
 * from the internet search screen's import, and directly by intent. Each test writes song files
 * through the EditorTests helpers, builds the calling activity, takes the intent it started and
 * builds SongEditActivity from that intent, so the editor sees exactly the extras the caller set.
 * Results come back through the shadow's result code and result intent, and the list is paused and
 * resumed so that it reloads. resetMain runs before and after every test so state from one test
 * cannot reach the next.
 */
package com.zenrolia.songbook.editor;

import static com.zenrolia.songbook.editor.EditorTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.songbook.InternetSearchActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PlaylistActivity;
import com.zenrolia.songbook.PlaylistsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongEditActivity;
import com.zenrolia.songbook.SongListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongEditActivityTest {

    @Before
    public void setUp() throws Exception {
        resetMain();
    }

    @After
    public void tearDown() throws Exception {
        resetMain();
    }

    /**
     * J45/J05: the list's new-song menu opens the editor in the list's category; the saved song is
     * selected in the list.
     */
    @Test
    public void newSongFromListIsSavedInItsCategoryAndSelected() throws Exception {
        write("Folk/Amazing Grace.pro", "{title:Amazing Grace}\n[G]Amazing grace\n");
        Main.getPrefs().category = "Folk";
        // The category is saved as well as set before the list is built, because the list must
        // hand Folk on as DEFAULTCATEGORY, which is checked below.
        Main.getPrefs().save(RuntimeEnvironment.getApplication());
        ActivityController<SongListActivity> list = Robolectric.buildActivity(SongListActivity.class).setup();
        idle();
        ShadowActivity shadowList = shadowOf(list.get());
        shadowList.clickMenuItem(R.id.newSong);
        // The list starts the editor for a result, so the intent is taken from the
        // started-for-result queue and handed back later with receiveResult.
        Intent editIntent = shadowList.getNextStartedActivityForResult().intent;
        assertEquals("Folk", editIntent.getStringExtra("DEFAULTCATEGORY"));

        String text = "{title:Test}\n[G]Two lines [C]with chords\n[D]and a [G]second\n";
        // Built from the list's own intent, so the editor runs with the DEFAULTCATEGORY extra
        // exactly as the list set it.
        ActivityController<SongEditActivity> edit = Robolectric.buildActivity(SongEditActivity.class, editIntent).setup();
        ((EditText) edit.get().findViewById(R.id.songEditText)).setText(text);
        shadowOf(edit.get()).clickMenuItem(R.id.save);

        // The file name follows the title in the text: {title:Test} in category Folk gives
        // Folk/Test.pro.
        File saved = new File(songDir(), "Folk/Test.pro");
        assertTrue(edit.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());
        Intent result = shadowOf(edit.get()).getResultIntent();
        assertEquals(saved, result.getSerializableExtra("SONGPATH"));
        // The saved file must hold the typed text unchanged.
        assertEquals(text, read(saved));

        // Handing the result back and then pausing and resuming the list lets it reload the folder
        // and select the returned song.
        shadowList.receiveResult(editIntent, Activity.RESULT_OK, result);
        list.pause().resume();
        idle();
        ListView songs = list.get().findViewById(android.R.id.list);
        int pos = rows(songs).indexOf("Test");
        assertTrue(rows(songs).toString(), pos >= 0);
        // The new song's row must be the selected row, not merely present.
        assertEquals(pos, songs.getSelectedItemPosition());
    }

    /**
     * J45 edit: a song added to a playlist and retitled in the editor (from the list's context
     * menu) shows its new title in the list, in the playlist file and on the playlist screen.
     */
    @Test
    public void retitledSongIsRenamedInListAndPlaylist() throws Exception {
        File song = write("Folk/Test.pro", "{title:Test}\n[G]Two lines [C]with chords\n[D]and a [G]second\n");
        File gig = write("Gig.lst", "Gig\n");
        ActivityController<SongListActivity> list = Robolectric.buildActivity(SongListActivity.class).setup();
        idle();
        ListView songs = list.get().findViewById(android.R.id.list);
        // The position comes from the row's title, so the test does not depend on the list's
        // order.
        list.get().onContextItemSelected(contextItem(R.id.addToPlaylist, rows(songs).indexOf("Test")));
        ActivityController<PlaylistsActivity> playlists = Robolectric.buildActivity(PlaylistsActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        ListView pls = playlists.get().findViewById(android.R.id.list);
        // Row 0 is the only playlist, Gig, and the click appends the song's title below the file's
        // first line, the playlist title.
        pls.performItemClick(rowView(pls, 0), 0, 0);
        assertEquals("Gig\nTest\n", read(gig));

        list.get().onContextItemSelected(contextItem(R.id.edit, rows(songs).indexOf("Test")));
        Intent editIntent = shadowOf(list.get()).getNextStartedActivity();
        // The edit intent carries the song's file, so the editor opens that song rather than a new
        // one.
        assertEquals(song, editIntent.getSerializableExtra("SONGPATH"));
        ActivityController<SongEditActivity> edit = Robolectric.buildActivity(SongEditActivity.class, editIntent).setup();
        EditText text = edit.get().findViewById(R.id.songEditText);
        text.setText(text.getText().toString().replace("{title:Test}", "{title:Test 2}"));
        shadowOf(edit.get()).clickMenuItem(R.id.save);
        assertTrue(edit.get().isFinishing());
        // Retitling rewrites the same file: the path stays Folk/Test.pro while its first line
        // becomes the new title.
        assertTrue(read(song).startsWith("{title:Test 2}\n"));

        list.pause().resume();
        idle();
        assertTrue(rows(songs).toString(), rows(songs).contains("Test 2"));
        // Gig.lst names its songs by title, so the retitle must also change Test to Test 2 in the
        // playlist file.
        assertEquals("Gig\nTest 2\n", read(gig));
        // PlaylistActivity built without extras shows the playlist named in the prefs.
        Main.getPrefs().playlist = "Gig";
        ActivityController<PlaylistActivity> current = Robolectric.buildActivity(PlaylistActivity.class).setup();
        assertEquals("[Test 2]", rows((ListView) current.get().findViewById(android.R.id.list)).toString());
    }

    /**
     * J45/J22: text a page hands to InternetSearchActivity's import is saved in the current
     * category, titled with the search text, and answered with RESULT_OK.
     */
    @Test
    public void importFromInternetSearchIsSavedWithTitleSuggestion() throws Exception {
        write("Folk/Amazing Grace.pro", "{title:Amazing Grace}\n");
        Main.getPrefs().category = "Folk";
        ActivityController<InternetSearchActivity> search = Robolectric.buildActivity(InternetSearchActivity.class).setup();
        ((EditText) search.get().findViewById(R.id.search)).setText("Moonlight");
        WebView web = search.get().findViewById(R.id.webView);
        // The page's text reaches the activity through this JavaScript interface, called by
        // reflection because only the registered object, not its type, is reachable from here.
        Object extractor = shadowOf(web).getJavascriptInterface("SBTextExtractor");
        extractor.getClass().getMethod("setSongText", String.class).invoke(extractor, "[C]Moon[G]light\n");
        // Lets whatever setSongText posted to the main thread run before the import is chosen.
        idle();
        shadowOf(search.get()).clickMenuItem(R.id.importSong);
        Intent importIntent = shadowOf(search.get()).getNextStartedActivityForResult().intent;

        ActivityController<SongEditActivity> edit = Robolectric.buildActivity(SongEditActivity.class, importIntent).setup();
        // Saved unedited: the editor holds the page text under a title line built from the search
        // text, so the file is Folk/Moonlight.pro.
        shadowOf(edit.get()).clickMenuItem(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());
        assertEquals("{title:Moonlight}\n[C]Moon[G]light\n", read(new File(songDir(), "Folk/Moonlight.pro")));
    }

    /**
     * A song without a title is refused with a hint and stays open, also when leaving with back;
     * a new song with a title already in the library gets a numbered one.
     */
    @Test
    public void emptyTitleIsRefusedAndTakenTitleMadeUnique() throws Exception {
        write("Test.pro", "{title:Test}\n");
        // The extra is present but null, so the editor starts with no default category.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongEditActivity.class).putExtra("DEFAULTCATEGORY", (String) null);
        ActivityController<SongEditActivity> edit = Robolectric.buildActivity(SongEditActivity.class, intent).setup();
        EditText text = edit.get().findViewById(R.id.songEditText);
        text.setText("{title:}\n[G]No title\n");
        shadowOf(edit.get()).clickMenuItem(R.id.save);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SongEditEnterTitle), ShadowToast.getTextOfLatestToast());
        // Back does not finish the editor while the title is empty, and nothing is written: the
        // folder still holds only Test.pro.
        edit.get().onBackPressed();
        assertFalse(edit.get().isFinishing());
        assertEquals(1, songDir().list().length);

        text.setText("{title:Test}\n[G]Another\n");
        shadowOf(edit.get()).clickMenuItem(R.id.save);
        // Test is already taken by the file written first, so the title inside the saved text
        // becomes Test (1).
        assertEquals("{title:Test (1)}\n[G]Another\n", read((File) shadowOf(edit.get()).getResultIntent().getSerializableExtra("SONGPATH")));
    }

    /**
     * Prefs.scaleEdit zooms the text (kept within SongScrollView's bounds); ChordPro tokens are
     * coloured unless syntax highlighting is off.
     */
    @Test
    public void zoomAndSyntaxHighlighting() throws Exception {
        File song = write("Test.pro", "{title:Test}\n[G]Hello\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongEditActivity.class).putExtra("SONGPATH", song);
        ActivityController<SongEditActivity> edit = Robolectric.buildActivity(SongEditActivity.class, intent).setup();
        EditText text = edit.get().findViewById(R.id.songEditText);
        // The base size before zooming; one step must scale it by the same factor as scaleEdit.
        float size = text.getTextSize();
        shadowOf(edit.get()).clickMenuItem(R.id.zoomIn);
        assertEquals(1.1f, Main.getPrefs().scaleEdit, 1e-4);
        assertEquals(size * 1.1f, text.getTextSize(), 0.01);
        // From 99 a further step would pass the upper bound, so scaleEdit is held at 100.
        Main.getPrefs().scaleEdit = 99f;
        shadowOf(edit.get()).clickMenuItem(R.id.zoomIn);
        assertEquals(100f, Main.getPrefs().scaleEdit, 1e-4);
        // With highlighting on, ChordPro tokens such as [G] and {title:Test} carry
        // ForegroundColorSpans.
        assertTrue(text.getText().getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);

        Main.getPrefs().noSyntaxHighlighting = true;
        // The preference takes effect on the next change to the text, so appending text re-styles
        // it without any colour spans.
        text.append("[C]more\n");
        assertEquals(0, text.getText().getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }
}
