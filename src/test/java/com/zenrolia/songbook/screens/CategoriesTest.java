/*
 * Drives the categories screen in its two modes. Opened plainly, it manages categories. Opened
 * with a SONGPATH extra, it is a chooser that moves that song into the tapped category. Each case
 * starts from a song folder with one root song and one song in "Folk". resetStatics runs before
 * and after each case so app-wide state held through Main does not carry over. The Screens helpers
 * (ok, position, rowItem, latestAlert, idle) stand for the user's dialog and list actions.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		dir = songFolder();
		write(dir, "Amazing Grace.pro", song("Amazing Grace", "G", "[G]Amazing grace"));
		write(dir, "Folk/Scarborough Fair.pro", song("Scarborough Fair", "Am", "[Am]Are you going"));
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	/**
	 * Opens the screen without a song, for managing categories.
	 */
	private ActivityController<CategoriesActivity> manage() {
		return Robolectric.buildActivity(CategoriesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class)).setup();
	}

	/**
	 * Opens the chooser for one song and taps the row named category. It then tears the activity
	 * down and idles, so the move is done before the caller checks files.
	 */
	private void choose(File song, String category) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
		i.putExtra("SONGPATH", song);
		ActivityController<CategoriesActivity> c = Robolectric.buildActivity(CategoriesActivity.class, i).setup();
		ListView list = c.get().getListView();
		int pos = position(list, category);
		// The same index serves as both position and id for the click.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		c.pause().stop().destroy();
		idle();
	}

	/** J17: add "Rock", move a song into it, rename it "Pop", delete it moving its songs to Unfiled. */
	@Test
	public void manageCategoriesAndMoveSong() throws Exception {
		ActivityController<CategoriesActivity> c = manage();
		CategoriesActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.addCategory);
		ok("Rock");
		assertTrue(new File(dir, "Rock").isDirectory());
		assertTrue(position(a.getListView(), "Rock") >= 0);

		// The managing screen is paused while the chooser runs and resumed afterwards, as it would
		// be when another screen is on top.
		c.pause();
		choose(new File(dir, "Amazing Grace.pro"), "Rock");
		assertTrue(new File(dir, "Rock/Amazing Grace.pro").isFile());
		assertFalse(new File(dir, "Amazing Grace.pro").exists());
		c.resume();

		ListView list = a.getListView();
		a.onContextItemSelected(rowItem(R.id.renameCateory, list, position(list, "Rock")));
		ok("Pop");
		assertTrue(new File(dir, "Pop/Amazing Grace.pro").isFile());
		assertEquals(-1, position(list, "Rock"));

		a.onContextItemSelected(rowItem(R.id.deleteCategory, list, position(list, "Pop")));
		// The neutral button deletes the category and moves its songs to the root. The file check
		// and a count of one song in the empty-named category confirm this.
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(new File(dir, "Pop").exists());
		assertTrue(new File(dir, "Amazing Grace.pro").isFile());
		assertEquals(-1, position(list, "Pop"));
		assertEquals(1, Main.getSongs().numberOfSongsInCategory(""));
	}

	@Test
	public void emptyCategoryNameCreatesNothing() throws Exception {
		CategoriesActivity a = manage().get();
		int before = a.getListView().getAdapter().getCount();
		shadowOf(a).clickMenuItem(R.id.addCategory);
		// With an empty name, a toast asks for a name and the row count stays the same.
		ok("");
		assertEquals(a.getString(R.string.EnterCategoryName), ShadowToast.getTextOfLatestToast());
		assertEquals(before, a.getListView().getAdapter().getCount());
	}

	/** Long-pressing the last row, "Unfiled", in the chooser must not crash. */
	@Test
	public void longPressUnfiledInChooser() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
		i.putExtra("SONGPATH", new File(dir, "Folk/Scarborough Fair.pro"));
		ListView list = Robolectric.buildActivity(CategoriesActivity.class, i).setup().get().getListView();
		// Unfiled is the last row, so count minus 1 finds it. The case passes if the long click
		// throws nothing.
		int last = list.getAdapter().getCount() - 1;
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.UnfiledCategory), list.getAdapter().getItem(last));
		list.getChildAt(last).performLongClick();
		idle();
	}

	/** A PDF moved to Unfiled lands in the song book root. */
	@Test
	public void pdfToUnfiled() throws Exception {
		// A minimal PDF under Folk; choosing Unfiled must put it directly in the song book root.
		File pdf = write(dir, "Folk/Sheet.pdf", "%PDF-1.4\n%%EOF\n");
		choose(pdf, RuntimeEnvironment.getApplication().getString(R.string.UnfiledCategory));
		assertTrue(new File(dir, "Sheet.pdf").isFile());
		assertFalse(pdf.exists());
	}

	/** A playlist made twice from one category gets two titles. */
	@Test
	public void playlistFromCategoryTwice() throws Exception {
		CategoriesActivity a = manage().get();
		ListView list = a.getListView();
		// The same action runs twice on Folk. Titles are collected into a set, so a size of two
		// proves the second playlist got a different title.
		a.onContextItemSelected(rowItem(R.id.createPlaylistFromCategory, list, position(list, "Folk")));
		a.onContextItemSelected(rowItem(R.id.createPlaylistFromCategory, list, position(list, "Folk")));
		// refresh reloads the playlists before they are read.
		Main.getPlaylists().refresh();
		java.util.Set<String> titles = new java.util.HashSet<>();
		for (com.zenrolia.songbook.data.Playlist p : Main.getPlaylists().playlists)
			if (p.title.startsWith("Folk"))
				titles.add(p.title);
		assertEquals(2, titles.size());
	}
}
