/*
 * Checks song files, categories, playlists, transposing, timing and search through Song, Playlist,
 * Songs and CategoriesActivity. The helpers write and song are also used by other test classes.
 * write creates parent folders and stores UTF-8 text. song builds an in-memory Song from text with
 * no file behind it. State is reset around each test and the song folder is created.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrolia.songbook.CategoriesActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Slips of the song data model, each run as the app's screens run it. */
@RunWith(RobolectricTestRunner.class)
public class SongDataSlipsTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		Main.getPrefs();
		dir = Songs.getSongBookPath();
		dir.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset();
	}

	/**
	 * Makes the parent folders, so names such as Folk/x.pro work, and overwrites any existing
	 * file.
	 */
	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Sets the text on a new Song directly, so parsing happens with no file path.
	 */
	static Song song(String text) {
		Song s = new Song();
		s.text = text;
		return s;
	}

	/** Categories: deleting a category and moving its songs to Unfiled keeps its PDFs and other files. */
	@Test
	public void moveCategoryToUnfiledKeepsPdf() throws Exception {
		write(dir, "Folk/Scarborough Fair.pro", "{title: Scarborough Fair}\n[Am]Are you going\n");
		write(dir, "Folk/Sheet.pdf", "%PDF-1.4\n%%EOF\n");
		write(dir, "Folk/cover.jpg", "jpeg");
		CategoriesActivity a = Robolectric.buildActivity(CategoriesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class)).setup().get();
		ListView list = a.getListView();
		int pos = -1;
		// Finds the row labelled Folk; if several match, the last one wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Folk".equals(String.valueOf(list.getAdapter().getItem(i))))
				pos = i;
		// The context menu info is built by hand with no target view, since no long press
		// happened.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, list.getAdapter().getItemId(pos));
		a.onContextItemSelected(new RoboMenuItem(R.id.deleteCategory) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// After the neutral button and idle, the song and the PDF must be in the top folder, the
		// image stays in Folk, and the old song path is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir, "Scarborough Fair.pro").isFile());
		assertTrue(new File(dir, "Sheet.pdf").isFile());
		assertTrue(new File(dir, "Folk/cover.jpg").isFile());
		assertFalse(new File(dir, "Folk/Scarborough Fair.pro").exists());
	}

	/** A song folder in folders not yet made is made, with the sample song. */
	@Test
	public void songFolderInNewFolders() {
		// The song book path lies three folders below dir that do not exist yet; refresh must
		// create them and add one sample song.
		Main.getPrefs().songBookPath = new File(dir, "new/folders/SongBook");
		Main.getSongs().refresh(RuntimeEnvironment.getApplication());
		assertEquals(1, Main.getSongs().allCategory.songs.size());
	}

	/** A title with '$' or '\\' is kept as typed; B minor in C is 7m. */
	@Test
	public void titleAndNashville() {
		Song s = song("{title: Old}\n{key: C}\n[Bm]x [C]y\n");
		// The '$' and '\' characters must survive changeTitle exactly as typed.
		s.changeTitle("Pay $1 \\ go");
		assertEquals("Pay $1 \\ go", s.getTitle());
		// In key C, Bm is degree 7 minor, written 7m, and C becomes 1.
		s.convertToNNS();
		assertTrue(s.text, s.text.contains("[7m]x [1]y"));
	}

	/** Playlists: moving the last entry down keeps it last. */
	@Test
	public void playlistMoveLastDown() {
		Playlist p = new Playlist();
		Song last = song("{title: B}\n");
		p.songs.add(song("{title: A}\n"));
		p.songs.add(last);
		// move(1, false) moves the last of two entries down; it must stay at index 1.
		p.move(1, false);
		assertSame(last, p.songs.get(1));
	}

	/** Item 3: the combined ChordPro form gives both the playing time and the beats per bar. */
	@Test
	public void timeWithPlayingTime() {
		Song s = song("{title: T}\n{time: 4/4 6:45}\n[C]x\n");
		// 6:45 gives 6 × 60 + 45 = 405 seconds, and 4/4 gives 4 ticks per bar.
		assertEquals(405, s.getPlayingTime());
		assertEquals(4, s.metronomeTicksPerBar());
	}

	/** Items 4, 5: transposing (as printing does) reaches short grids, each grid at its place, and no words. */
	@Test
	public void transposedGrids() {
		Song s = song("{title: T}\n{key: A}\n{start_of_grid}\n| A |\n{end_of_grid}\n");
		// A one-bar grid moved up 2 semitones: A becomes B.
		s.transpose(2, (char) 0);
		assertTrue(s.text, s.text.contains("| B |"));
		s = song("{title: T}\n{key: A}\n{start_of_grid}\n| A . | D . | Every time\n| E . |\n{end_of_grid}\n");
		s.transpose(2, (char) 0);
		// A to B, D to E and E to F#, with the words "Every time" left as they were.
		assertTrue(s.text, s.text.contains("| B . | E . | Every time\n| F# . |"));
		s = song("{title: T}\n{key: A}\n{sog}\n| A . | Am . |\n{eog}\n{start_of_grid}\n| A . | D . |\n{end_of_grid}\n");
		s.transpose(1, (char) 0);
		// Both the short {sog} form and the long form move up 1: A to Bb, Am to Bbm, D to Eb.
		assertTrue(s.text, s.text.contains("| Bb . | Bbm . |\n{eog}\n{start_of_grid}\n| Bb . | Eb . |"));
	}

	/** Item 14: full-text search finds neither a capo value nor misses words after a '#' in a lyric. */
	@Test
	public void fullTextSearch() throws Exception {
		write(dir, "A.pro", "{title: Alpha}\n{capo: 3}\n{c: Intro}\n[C]Hello world\n");
		write(dir, "B.pro", "{title: Beta}\n# a note\n[C]Song number #1 fans\n");
		// "3" appears only as the capo value, so there are no hits; "intro" is found in the {c:}
		// line, "fans" is found after "#1", and "note" sits only in a line starting with '#'.
		assertEquals(0, Main.getSongs().search(RuntimeEnvironment.getApplication(), "3", false).size());
		assertEquals(1, Main.getSongs().search(RuntimeEnvironment.getApplication(), "intro", false).size());
		assertEquals(1, Main.getSongs().search(RuntimeEnvironment.getApplication(), "fans", false).size());
		assertEquals(0, Main.getSongs().search(RuntimeEnvironment.getApplication(), "note", false).size());
	}
}
