package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** More slips of the song data and the list screens, each run as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class MoreSlipsTest {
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Data model 2: the zoom kept in the viewer goes outside an opening grid, which printing then still transposes. */
	@Test
	public void zoomKeptOutsideGrid() throws Exception {
		File f = new File(dir, "Grid.pro");
		Files.write(f.toPath(), "{title: Grid}\n{start_of_grid}\n| A . | D . |\n{end_of_grid}\n".getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
		intent.putExtra("SONGPATH", f);
		SongViewActivity a = Robolectric.buildActivity(SongViewActivity.class, intent).setup().get();
		idle();
		shadowOf(a).clickMenuItem(R.id.songviewSaveZoom);
		Song s = new Song(f);
		s.refresh();
		s.transpose(2, (char) 0);
		assertTrue(s.text, s.text.contains("| B . | E . |"));
	}
}
