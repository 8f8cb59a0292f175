/*
 * Exercises the playlists screen through its options menu, its context menu and its text dialogs,
 * then checks the playlists that were saved. The same activity runs in two modes: with no extra it
 * manages playlists, and with a SONGPATH extra, clicking a row adds that song and closes the
 * screen. Every dialog is answered through Screens.ok, which types a name and presses the positive
 * button.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PlaylistsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		dir = songFolder();
		write(dir, "Amazing Grace.pro", song("Amazing Grace", "G", "[G]Amazing grace"));
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	/**
	 * With a song file, the screen opens in add-to-playlist mode. A null file opens plain
	 * management.
	 */
	private PlaylistsActivity start(File song) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaylistsActivity.class);
		if (song != null)
			i.putExtra("SONGPATH", song);
		return Robolectric.buildActivity(PlaylistsActivity.class, i).setup().get();
	}

	/**
	 * Returns the first row that starts with the title followed by " (". Otherwise it falls back
	 * to an exact text match, and it returns -1 when neither is found.
	 */
	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((String) list.getAdapter().getItem(i)).startsWith(title + " ("))
				return i;
		return position(list, title);
	}

	/** J18: add, rename, duplicate and delete playlists; then add one song from the song's menu. */
	@Test
	public void managePlaylistsAndAddSong() throws Exception {
		PlaylistsActivity a = start(null);
		ListView list = a.getListView();
		shadowOf(a).clickMenuItem(R.id.addPlaylist);
		ok("Gig");
		assertTrue(row(list, "Gig") >= 0);
		// Adding a playlist also makes it the current one in Prefs.
		assertEquals("Gig", Main.getPrefs().playlist);

		// Context actions are driven by calling onContextItemSelected with a menu item that
		// carries the row's position, with no long press involved.
		a.onContextItemSelected(rowItem(R.id.rename, list, row(list, "Gig")));
		ok("Concert");
		assertEquals(-1, row(list, "Gig"));
		assertTrue(row(list, "Concert") >= 0);

		a.onContextItemSelected(rowItem(R.id.duplicatePlaylist, list, row(list, "Concert")));
		// Duplicating asks for the new name in a dialog, just as adding and renaming do.
		ok("Concert copy");
		assertTrue(row(list, "Concert copy") >= 0);

		a.onContextItemSelected(rowItem(R.id.delete, list, row(list, "Concert copy")));
		// Deletion waits for the confirmation, and the idle lets its posted work reach the list.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, row(list, "Concert copy"));

		PlaylistsActivity b = start(new File(dir, "Amazing Grace.pro"));
		ListView l2 = b.getListView();
		int pos = row(l2, "Concert");
		// The row's position doubles as its id. In this mode, a single click adds the song and
		// finishes the screen.
		l2.performItemClick(l2.getChildAt(pos), pos, pos);
		assertTrue(b.isFinishing());
		// Re-reads playlists from storage, so the check sees what was saved rather than cached
		// objects.
		Main.getPlaylists().refresh();
		Playlist concert = Main.getPlaylists().playlistForTitle("Concert");
		assertEquals(1, concert.songs.size());
		assertEquals("Amazing Grace", concert.songs.get(0).getTitle());
	}

	/** An empty name adds nothing; an existing title is refused with a message. */
	@Test
	public void emptyOrExistingTitle() throws Exception {
		PlaylistsActivity a = start(null);
		ListView list = a.getListView();
		shadowOf(a).clickMenuItem(R.id.addPlaylist);
		ok("Gig");
		int count = list.getAdapter().getCount();
		shadowOf(a).clickMenuItem(R.id.addPlaylist);
		// A name made only of spaces counts as empty, and nothing is added.
		ok("  ");
		assertEquals(count, list.getAdapter().getCount());
		shadowOf(a).clickMenuItem(R.id.addPlaylist);
		ok("Gig");
		// A duplicate title is refused with a toast that contains the title, and the row count
		// stays the same.
		assertEquals(a.getString(R.string.PlaylistAlreadyExists, "Gig"), ShadowToast.getTextOfLatestToast());
		assertEquals(count, list.getAdapter().getCount());
	}

	@Test
	public void homeButtonCloses() {
		PlaylistsActivity a = start(null);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}
}
