/*
 * Exercises SongListActivity's context menus on song rows and, under a large-screen configuration
 * used by the tests that need the category list, on category rows. Each test fills the folder with
 * twoCategories, opens the list and chooses menu items through contextItem, which returns false
 * when an item is absent from the menu. Dialogs that the items raise are answered through
 * ShadowDialog, and each effect is checked both in the song folder and in the list or Main's song
 * data.
 */
package com.zenrolia.songbook.mainlist;

import static com.zenrolia.songbook.mainlist.MainListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.Main;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * J09 song context menu, J10 category context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListMenusTest {

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    @Test
    public void deleteFromTheSongMenuDeletesTheSongAfterConfirming() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // Rows sort by title, so row 2 is Wild Rover, which lives in Folk.
        assertTrue(contextItem(songList(a), 2, R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(new File(folder(), "Folk"), "Wild Rover.pro").exists());
        assertEquals(Arrays.asList("Amazing Grace", "Scarborough Fair"), titles(a));
    }

    @Test
    public void duplicateAddsAnUnfiledCopyWithAUniqueTitle() throws Exception {
        twoCategories();
        SongListActivity a = start();
        assertTrue(contextItem(songList(a), 0, R.id.duplicate));
        assertEquals(4, titles(a).size());
        // Row 0 is Amazing Grace, which is unfiled; its copy is unfiled too, so the unfiled count
        // becomes 2 and the list grows from three rows to four while the original title stays.
        assertEquals(2, Main.getSongs().numberOfSongsInCategory(""));
        assertTrue(titles(a).contains("Amazing Grace"));
    }

    @Test
    public void songMenuOpensTheEditorCategoriesAndPlaylists() throws Exception {
        twoCategories();
        SongListActivity a = start();
        File wild = new File(new File(folder(), "Folk"), "Wild Rover.pro");
        int[] items = {R.id.edit, R.id.changeCategory, R.id.addToPlaylist};
        Class<?>[] screens = {SongEditActivity.class, CategoriesActivity.class, PlaylistsActivity.class};
        // Each item must open its own screen with Wild Rover's file as SONGPATH; building that
        // screen from the intent checks that it starts with it.
        for (int i = 0; i < items.length; i++) {
            assertTrue(contextItem(songList(a), 2, items[i]));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(wild, next.getSerializableExtra("SONGPATH"));
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> c = (Class<? extends android.app.Activity>) screens[i];
            Robolectric.buildActivity(c, next).setup();
            idle();
        }
    }

    @Test
    public void aPdfCannotBeEditedOrDuplicated() throws Exception {
        // Only a PDF header is written; the list names it Sheet after the file.
        write(folder(), "Sheet.pdf", "%PDF-1.4\n");
        SongListActivity a = start();
        assertEquals(Arrays.asList("Sheet"), titles(a));
        // Edit and duplicate are missing from a PDF's menu, so contextItem reports false, while
        // changing its category is still offered.
        assertFalse(contextItem(songList(a), 0, R.id.edit));
        assertFalse(contextItem(songList(a), 0, R.id.duplicate));
        assertTrue(contextItem(songList(a), 0, R.id.changeCategory));
    }

    private static ListView categories(SongListActivity a) {
        return a.findViewById(R.id.categoryList);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void categoryCanBeRenamedAndDeletedMovingItsSongsToUnfiled() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // Category row 2 is Folk here, and the rename dialog's own view is the name field.
        assertTrue(contextItem(categories(a), 2, R.id.renameCateory));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Pop");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Renaming moves the folder's songs: Wild Rover is now under Pop, and the row reads "Pop
        // (2)", matching its two songs.
        assertTrue(new File(new File(folder(), "Pop"), "Wild Rover.pro").isFile());
        assertEquals("Pop (2)", categories(a).getAdapter().getItem(2));

        assertTrue(contextItem(categories(a), 2, R.id.deleteCategory));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(new File(folder(), "Pop").exists());
        assertEquals(3, Main.getSongs().numberOfSongsInCategory(""));
        assertTrue(new File(folder(), "Wild Rover.pro").isFile());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void anEmptyCategoryNameIsRefused() throws Exception {
        twoCategories();
        SongListActivity a = start();
        assertTrue(contextItem(categories(a), 2, R.id.renameCateory));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An empty name is refused with a hint toast, and the Folk folder stays.
        assertEquals(a.getString(R.string.EnterCategoryName), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder(), "Folk").isDirectory());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void playlistFromACategoryHoldsItsSongs() throws Exception {
        twoCategories();
        SongListActivity a = start();
        assertFalse(contextItem(categories(a), 1, R.id.createPlaylistFromCategory)); // Unfiled has no menu
        assertTrue(contextItem(categories(a), 2, R.id.createPlaylistFromCategory));
        // The toast names the new playlist after the category, and Folk's two songs fill it.
        assertEquals(a.getString(R.string.PlaylistCreated, "Folk"), ShadowToast.getTextOfLatestToast());
        Main.getPlaylists().refresh();
        assertEquals(2, Main.getPlaylists().playlistForTitle("Folk").songCount());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void aSecondPlaylistFromACategoryGetsItsOwnTitle() throws Exception {
        twoCategories();
        SongListActivity a = start();
        assertTrue(contextItem(categories(a), 2, R.id.createPlaylistFromCategory));
        // The title Folk is taken by the first playlist, so the second one becomes Folk 1.
        assertTrue(contextItem(categories(a), 2, R.id.createPlaylistFromCategory));
        assertEquals(a.getString(R.string.PlaylistCreated, "Folk 1"), ShadowToast.getTextOfLatestToast());
    }
}
