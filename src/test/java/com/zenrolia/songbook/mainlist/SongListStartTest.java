/*
 * Starts SongListActivity under Robolectric against fixture song folders and checks what it lists
 * and how categories, sorting and the sample song behave. It also checks that each menu item
 * launches a screen that starts without finishing. Results are read through the list's titles, the
 * category entries, and the next started intent recorded by the activity shadow. Statics are reset
 * before and after each test, and once more in the test that restarts the list, before the
 * restarted instance is built.
 */
package com.zenrolia.songbook.mainlist;

import static com.zenrolia.songbook.mainlist.MainListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrolia.songbook.ChordListActivity;
import com.zenrolia.songbook.InternetSearchActivity;
import com.zenrolia.songbook.PlaylistActivity;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.RegisterActivity;
import com.zenrolia.songbook.SearchResultsActivity;
import com.zenrolia.songbook.SongEditActivity;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TaglistActivity;
import com.zenrolia.songbook.CategoriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * J01 start, J02 categories, J03 sort, J04 open, J08 sample song, J16 help, and each screen the
 * list's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListStartTest {

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /**
     * Collects the category spinner's entries in display order; under the default configuration
     * the spinner is the action bar's custom view.
     */
    private static List<String> choices(SongListActivity a) {
        Spinner spinner = (Spinner) a.getSupportActionBar().getCustomView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            out.add((String) spinner.getItemAtPosition(i));
        return out;
    }

    @Test
    public void launcherListsTheSongsOfAFolderWithTwoCategories() throws Exception {
        twoCategories();
        Application app = RuntimeEnvironment.getApplication();
        // Starting with the package's launch intent checks that the list is the launcher entry,
        // not only that it starts when built directly.
        SongListActivity a = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(Arrays.asList("Amazing Grace", "Scarborough Fair", "Wild Rover"), titles(a));
        // Each category label carries its song count. With Amazing Grace at the top level and the
        // other two songs under Folk, All shows 3, Unfiled 1 and Folk 2. The last entry is an
        // action, not a category.
        assertEquals(Arrays.asList("All (3)", "Unfiled (1)", "Folk (2)", "Edit categories…"), choices(a));
    }

    @Test
    public void firstStartOnAnEmptyFolderCopiesTheSampleSong() {
        // With no songBookPath set the list uses the default directory. Finding it empty on first
        // start, the list copies Greensleeves there and shows it.
        File dir = com.zenrolia.songbook.util.Prefs.defaultSongBookDirectory();
        SongListActivity a = start();
        assertTrue(new File(dir, "Greensleeves.pro").isFile());
        assertEquals(Arrays.asList("Greensleeves"), titles(a));
    }

    @Test
    public void aSongFolderThatCannotBeWrittenShowsTheNoSongDirectoryAlert() throws Exception {
        // songBookPath points below a plain file, so the song directory cannot be made there. The
        // list shows the NoSongDirectory alert and gets no adapter.
        File notADir = write(folder(), "plain-file", "x");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("songBookPath", new File(notADir, "SongBook").getPath()).commit();
        SongListActivity a = start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.NoSongDirectory), shadowOf(d).getMessage().toString());
        assertNull(songList(a).getAdapter());
    }

    @Test
    public void choosingACategoryListsItsSongs() throws Exception {
        twoCategories();
        SongListActivity a = start();
        Spinner spinner = (Spinner) a.getSupportActionBar().getCustomView();
        // Spinner positions follow the labels: 0 All, 1 Unfiled, 2 Folk, 3 Edit categories.
        spinner.setSelection(2);
        idle();
        assertEquals(Arrays.asList("Scarborough Fair", "Wild Rover"), titles(a));
        // Position 1 is Unfiled, which holds only the song at the folder's top level.
        spinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Amazing Grace"), titles(a));
        // the choice is kept for the next start
        assertEquals("", com.zenrolia.songbook.Main.getPrefs().category);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletListsTheCategoriesBesideTheSongs() throws Exception {
        twoCategories();
        SongListActivity a = start();
        ListView cats = a.findViewById(R.id.categoryList);
        assertEquals("Folk (2)", cats.getAdapter().getItem(2));
        // performItemClick takes a row view, a position and an id; no view is needed for the list
        // to act on position 2, Folk.
        cats.performItemClick(null, 2, 2);
        idle();
        assertEquals(Arrays.asList("Scarborough Fair", "Wild Rover"), titles(a));
        cats.performItemClick(null, 3, 3); // Edit categories
        assertEquals(CategoriesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortByKeyOrdersTheSongsByKey() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // Sorting by key reorders the list in place; the expected order follows the keys written
        // into the fixture songs.
        shadowOf(a).clickMenuItem(R.id.sortByKey);
        idle();
        assertEquals(Arrays.asList("Scarborough Fair", "Wild Rover", "Amazing Grace"), titles(a));
    }

    @Test
    public void sortByDateRestartsTheListNewestFirst() throws Exception {
        twoCategories();
        // Dating Amazing Grace a minute into the future makes it the newest file, whatever the
        // other files' write times are.
        new File(folder(), "Amazing Grace.pro").setLastModified(System.currentTimeMillis() + 60000);
        SongListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.sortByDate);
        // Sorting by date finishes the list and starts it again with the intent read below.
        // Statics are reset before that second start so it begins like a fresh launch.
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        resetStatics();
        SongListActivity b = start(again);
        assertEquals("Amazing Grace", titles(b).get(0));
    }

    @Test
    public void tappingASongOpensItInTheViewer() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // In the default order shown above, position 1 is Scarborough Fair, which lives in the
        // Folk subfolder. The viewer gets its File in the SONGPATH extra.
        songList(a).performItemClick(null, 1, 1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SongViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(new File(folder(), "Folk"), "Scarborough Fair.pro"), open.getSerializableExtra("SONGPATH"));
        // Building the viewer with that intent checks that it can open the song, since setup
        // throws if any lifecycle step fails.
        Robolectric.buildActivity(SongViewActivity.class, open).setup();
    }

    @Test
    public void sampleSongIsCopiedAndOpened() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // The sample song is copied to the folder's top level even when categories exist, and then
        // opened. The chosen category is cleared to null.
        shadowOf(a).clickMenuItem(R.id.samplesong);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(new File(folder(), "Greensleeves.pro"), open.getSerializableExtra("SONGPATH"));
        assertTrue(new File(folder(), "Greensleeves.pro").isFile());
        assertNull(com.zenrolia.songbook.Main.getPrefs().category);
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        SongListActivity a = start();
        // Help opens the help page as an ACTION_VIEW intent on a web address.
        shadowOf(a).clickMenuItem(R.id.help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://songbook.example/songbook/android", help.getDataString());
    }

    @Test
    public void eachScreenOfTheMenuStarts() throws Exception {
        twoCategories();
        // items and screens are parallel arrays: the menu item at each index must start the
        // activity at the same index.
        int[] items = {R.id.newSong, R.id.prefs, R.id.chords, R.id.tags, R.id.playlists, R.id.search,
                R.id.internetSearch, R.id.register};
        Class<?>[] screens = {SongEditActivity.class, PrefsActivity.class, ChordListActivity.class,
                TaglistActivity.class, PlaylistActivity.class, SearchResultsActivity.class,
                InternetSearchActivity.class, RegisterActivity.class};
        SongListActivity a = start();
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            idle();
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }
}
