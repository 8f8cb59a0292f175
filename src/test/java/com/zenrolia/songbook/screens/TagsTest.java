/*
 * Drives the tag list screen under Robolectric: it creates a tag and tags songs through the song
 * picker, filters by several tags in any or all mode, and removes tags. Each test starts from the
 * same three song files. Of these, only Yesterday carries tags, namely pop and 60s. Static app
 * state is reset before and after each test, so prefs set by one test do not reach the next.
 * Whenever a test needs the list read again from disk, it builds a new tag screen with tags().
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.TaglistActivity;
import com.zenrolia.songbook.data.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
	/**
	 * Folder that holds the song files; tests read it back to check that tag edits reach the
	 * files.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the files are written, so the folder and prefs start from a known
		// state.
		resetStatics();
		dir = songFolder();
		write(dir, "Silent Night.pro", song("Silent Night", "C", "[C]Silent night"));
		write(dir, "Jingle Bells.pro", song("Jingle Bells", "G", "[G]Jingle bells"));
		write(dir, "Yesterday.pro", "{title:Yesterday}\n{tag:pop}\n{tag:60s}\n[F]Yesterday\n");
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	/**
	 * Builds TaglistActivity with an explicit intent and runs it through setup, so its list is
	 * filled as on a real launch.
	 */
	private ActivityController<TaglistActivity> tags() {
		return Robolectric.buildActivity(TaglistActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaglistActivity.class)).setup();
	}

	/**
	 * Returns the adapter titles in list order; every adapter item must be a Song, or the cast
	 * throws.
	 */
	private static List<String> titles(ListView list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(((Song) list.getAdapter().getItem(i)).getTitle());
		return r;
	}

	/** J20: a new tag "xmas", two songs tagged through the app's song picker, the tag lists both. */
	@Test
	public void tagTwoSongsAndListTag() throws Exception {
		ActivityController<TaglistActivity> c = tags();
		TaglistActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.addTag);
		ok("xmas");
		shadowOf(a).clickMenuItem(R.id.addSongs);
		// The add-songs item must start another screen with the new tag in the extra ADDTAG; that
		// same intent is reused so the picker runs in tagging mode.
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals("xmas", pick.getStringExtra("ADDTAG"));
		c.pause();

		// The picker is built from the captured intent, not from a fresh one, so it sees the tag
		// to add.
		ActivityController<SongListActivity> pc = Robolectric.buildActivity(SongListActivity.class, pick).setup();
		idle();
		ListView songs = pc.get().findViewById(android.R.id.list);
		for (int i = 0; i < songs.getAdapter().getCount(); i++) {
			String t = ((Song) songs.getAdapter().getItem(i)).getTitle();
			if (t.equals("Silent Night") || t.equals("Jingle Bells")) {
				// Rows come from the adapter rather than the ListView's children, because no
				// layout pass has placed any rows; clicking a row is what tags its song.
				View row = songs.getAdapter().getView(i, null, (ViewGroup) songs);
				row.performClick();
			}
		}
		pc.pause().stop().destroy();

		// The first screen is dropped and a new one is built, so the list comes from the songs as
		// tagged: Silent Night and Jingle Bells, with Yesterday left out.
		c.stop().destroy();
		ListView list = tags().get().getListView();
		List<String> tagged = titles(list);
		assertEquals(2, tagged.size());
		assertTrue(tagged.contains("Silent Night") && tagged.contains("Jingle Bells"));
		assertTrue(read(new File(dir, "Silent Night.pro")).contains("xmas"));
	}

	/** Several tags: any or all of them, kept over a pause; back in single-tag mode one tag is listed. */
	@Test
	public void severalTags() throws Exception {
		// Help adds a second pop song, so with tag pop the list starts with two entries: Help and
		// Yesterday.
		write(dir, "Help.pro", "{title:Help}\n{tag:pop}\n[A]Help\n");
		Main.getPrefs().tag = "pop";
		Main.getPrefs().matchAnyTag = true;
		ActivityController<TaglistActivity> c = tags();
		TaglistActivity a = c.get();
		assertEquals(2, a.getListView().getAdapter().getCount());
		// In multi-tag mode, tapping the action bar's custom view opens the tag chooser; labels
		// are matched with startsWith, so they may carry more than the tag name.
		shadowOf(a).clickMenuItem(R.id.multiTagMode);
		a.getSupportActionBar().getCustomView().performClick();
		android.app.AlertDialog d = latestAlert();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (String.valueOf(d.getListView().getAdapter().getItem(i)).startsWith("60s"))
				shadowOf(d).clickOnItem(i);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, a.getListView().getAdapter().getCount()); // any of pop, 60s
		// This item switches from any to all, and Yesterday is the only song with both pop and
		// 60s.
		shadowOf(a).clickMenuItem(R.id.anyTagMode);
		assertEquals(1, a.getListView().getAdapter().getCount()); // both
		// Pause and resume must keep both the selected tags and the mode, so the count stays 1.
		c.pause().resume();
		assertEquals(1, a.getListView().getAdapter().getCount());

		shadowOf(a).clickMenuItem(R.id.multiTagMode);
		// Once multi-tag mode is left, the tag pref holds one tag with no '|' in it.
		assertFalse(Main.getPrefs().tag.contains("|"));
		int single = a.getListView().getAdapter().getCount();
		assertTrue(single > 0);
		// Turning the mode on and off again must bring back the same single-tag count.
		shadowOf(a).clickMenuItem(R.id.multiTagMode);
		assertEquals(single, a.getListView().getAdapter().getCount());
	}

	/** Removing a tag from a song and deleting a tag rewrite the songs. */
	@Test
	public void removeTag() throws Exception {
		Main.getPrefs().tag = "pop";
		TaglistActivity a = tags().get();
		// Deleting row 0 under tag pop drops pop from Yesterday, its only song, so the list
		// empties and the file loses the tag.
		a.onContextItemSelected(rowItem(R.id.delete, a.getListView(), 0));
		assertEquals(0, a.getListView().getAdapter().getCount());
		assertFalse(read(new File(dir, "Yesterday.pro")).contains("pop"));
		Main.getPrefs().tag = "60s";
		// Removing tag 60s asks for confirmation; after the positive button and idle, the tag is
		// gone from the file and from songsByTag.
		shadowOf(a).clickMenuItem(R.id.removeTag);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(read(new File(dir, "Yesterday.pro")).contains("60s"));
		assertFalse(Main.getSongs().songsByTag.containsKey("60s"));
	}
}
