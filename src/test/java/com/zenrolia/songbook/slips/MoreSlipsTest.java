/*
 * Checks song data, chord drawing, retuning and the search, tag and chord editor screens, running
 * each through the real activities or model classes. Every test starts with reset state and a song
 * folder taken from Songs.getSongBookPath. The static helpers are shared. waitFor polls a
 * condition while pumping the main looper. instrument picks an instrument through Prefs and waits
 * until its chords are loaded. auto and find pick out an autotuned chord and a view of a given
 * type.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;

import com.zenrolia.songbook.ChordEditActivity;
import com.zenrolia.songbook.ChordView;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SearchResultsActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TaglistActivity;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.TuningActivity;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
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
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	/**
	 * Tries up to 200 times with 25 ms sleeps, about 5 s, idling the main looper each round so
	 * posted work runs; the final assert fails the test if done never turns true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Sets the static Prefs.instrument and then asks Main for the current instrument, so the title
	 * must name a known instrument; chord lookups wait for loadFinished.
	 */
	static Instrument instrument(String title) throws Exception {
		Prefs.instrument = title;
		Instrument i = Main.getCurrentInstrument(RuntimeEnvironment.getApplication());
		waitFor(i::loadFinished);
		return i;
	}

	/** Data model 2: the zoom kept in the viewer goes outside an opening grid, which printing then still transposes. */
	@Test
	public void zoomKeptOutsideGrid() throws Exception {
		File f = new File(dir, "Grid.pro");
		// One grid holding bars A and D.
		Files.write(f.toPath(), "{title: Grid}\n{start_of_grid}\n| A . | D . |\n{end_of_grid}\n".getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
		intent.putExtra("SONGPATH", f);
		SongViewActivity a = Robolectric.buildActivity(SongViewActivity.class, intent).setup().get();
		idle();
		// Saving the zoom rewrites the file; the file is then read into a new Song and moved up 2,
		// so A becomes B and D becomes E only if the grid is still intact.
		shadowOf(a).clickMenuItem(R.id.songviewSaveZoom);
		Song s = new Song(f);
		s.refresh();
		s.transpose(2, (char) 0);
		assertTrue(s.text, s.text.contains("| B . | E . |"));
	}

	/** Data model 7: a piano F# chord shows its sharps on the bass staff too (3 notes, 2 strokes a sharp, 2 staves). */
	@Test
	public void pianoSharpsOnBassStaff() throws Exception {
		instrument("Piano");
		// as a song's {define: F# 0 6 10 13 x x x} gives it: F#3 and A#3 on the bass staff
		Chord fis = new Chord("F# 0 6 10 13 x x x");
		ChordView v = new ChordView(RuntimeEnvironment.getApplication());
		v.chords = Collections.singletonList(fis);
		v.preview = true;
		// Layout gives the view a 600 by 200 area, so it can draw without a parent.
		v.layout(0, 0, 600, 200);
		final int[] paths = {0};
		// This canvas counts drawPath calls and ignores bitmaps, so only drawn paths add to the
		// total.
		v.draw(new Canvas() {
			@Override
			public void drawPath(Path path, Paint paint) {
				paths[0]++;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			}
		});
		// On failure the message shows the chord text.
		assertEquals(fis.toString(), 12, paths[0]);
		// a chord with no keys pressed draws its empty staves
		v.chords = Collections.singletonList(new Chord("N 0 x x x x x x"));
		// A plain Canvas is enough here: the check is only that drawing does not throw.
		v.draw(new Canvas());
	}

	/**
	 * Returns the first chord flagged autotuned, or null; callers call toString on the result, so
	 * a missing auto chord fails with an exception.
	 */
	static Chord auto(List<Chord> chords) {
		for (Chord c : chords)
			if (c.autotuned)
				return c;
		return null;
	}

	/** Data model 8: in drop D the auto-fingered D is the same chord whichever hand the diagrams are drawn for. */
	@Test
	public void leftHandedAutoChord() throws Exception {
		Instrument g = instrument("Guitar");
		// Lowers string 0 by 2, which the test treats as drop D.
		g.setDelta(-2, 0);
		String right = auto(g.chordsForTitle("D")).toString();
		// The static pref is flipped between two lookups on the same instrument; the auto chord's
		// text must not change.
		Prefs.leftHandedChordDisplay = true;
		assertEquals(right, auto(g.chordsForTitle("D")).toString());
	}

	/** Data model 9: after drop D and back to standard on the tuning screen, D is fingered for standard tuning again. */
	@Test
	public void noStaleAutoChordAfterRetuning() throws Exception {
		Instrument g = instrument("Guitar");
		// The first D chord in standard tuning is kept as the reference.
		String standard = g.chordsForTitle("D").get(0).toString();
		org.robolectric.android.controller.ActivityController<TuningActivity> t = Robolectric.buildActivity(TuningActivity.class).setup();
		((Button) t.get().findViewById(R.id.button1)).setText("D");
		t.pause();
		assertNotNull(auto(g.chordsForTitle("D")));
		t.resume();
		// After reset and another pause, the first D must equal the standard one again, with no
		// drop-D auto chord left in front.
		t.get().findViewById(R.id.resetTuning).performClick();
		t.pause();
		assertEquals(standard, g.chordsForTitle("D").get(0).toString());
	}

	/**
	 * Depth-first search that returns v itself or the first descendant of the given type, or null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Lists 6: typing a new search while hits are shown leaves the shown list alone until the new hits are handed over. */
	@Test
	public void searchListChangedOnUiThreadOnly() throws Exception {
		// Thirty songs all contain "sweet", so the first search shows 30 hits.
		for (int i = 0; i < 30; i++)
			Files.write(new File(dir, "Song " + i + ".pro").toPath(), ("{title: Song " + i + "}\n[C]sweet sound\n").getBytes(StandardCharsets.UTF_8));
		SearchResultsActivity a = Robolectric.buildActivity(SearchResultsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra(SearchResultsActivity.SEARCHSTR, "sweet")).setup().get();
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter().getCount() == 30);
		find(a.getWindow().getDecorView(), SearchView.class).setQuery("nothing like it", false);
		// The wait gives the new query time to run while the old hits are still shown.
		Thread.sleep(300);
		// the user scrolls the hits shown meanwhile
		list.scrollListBy(300);
		// The list must end up empty, since no song contains the new query.
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	/** Lists 11: the tag chosen before multi-tag mode is the one shown again when the mode is turned off. */
	@Test
	public void multiTagModeKeepsSingleTag() throws Exception {
		Files.write(new File(dir, "A.pro").toPath(), "{title: A}\n{tag: pop}\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "B.pro").toPath(), "{title: B}\n{tag: xmas}\n".getBytes(StandardCharsets.UTF_8));
		// xmas is chosen before multi-tag mode is turned on and then off again; after that the
		// pref must still be xmas and the only song listed is B.
		Main.getPrefs().tag = "xmas";
		TaglistActivity a = Robolectric.buildActivity(TaglistActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaglistActivity.class)).setup().get();
		idle();
		shadowOf(a).clickMenuItem(R.id.multiTagMode);
		idle();
		shadowOf(a).clickMenuItem(R.id.multiTagMode);
		idle();
		assertEquals("xmas", Main.getPrefs().tag);
		assertEquals("B", ((Song) a.getListView().getAdapter().getItem(0)).getTitle());
	}

	/** Chords 15: a chord opened in the chord editor and left untouched is saved as it was. */
	@Test
	public void chordEditorKeepsFrets() throws Exception {
		instrument("Guitar");
		// Each chord string is opened in the editor, left by Home without edits, and must then
		// appear unchanged in Guitar.chords.txt.
		for (String chord : new String[] { "B 13 x 1 3 3 3 1" }) {
			ChordEditActivity e = Robolectric.buildActivity(ChordEditActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), ChordEditActivity.class).putExtra("CHORD", chord)).setup().get();
			idle();
			shadowOf(e).clickMenuItem(android.R.id.home);
			idle();
			String saved = new String(Files.readAllBytes(new File(dir, "Guitar.chords.txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(saved, saved.contains(chord));
		}
	}
}
