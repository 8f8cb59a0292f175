/*
 * Runs the chord and song screens through recreation and the chord delete dialog under
 * Robolectric, and provides the guitar() and chordScreen() helpers that ViewSlipsTest also calls.
 * guitar() polls the current instrument until it has loaded, for at most 200 rounds of idling the
 * main looper and sleeping 25 ms, and returns it even if loading has not finished by then.
 * TestState is reset before and after each test.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenrolia.songbook.ChordViewActivity;
import com.zenrolia.songbook.ChordViewFragment;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.SongViewFragment;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Songs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Slips of the song and chord screens, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSlipsTest {

	@Before
	public void setUp() throws Exception {
		TestState.reset();
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Instrument guitar() throws Exception {
		Instrument i = Main.getCurrentInstrument(RuntimeEnvironment.getApplication());
		// Up to 200 rounds of 25 ms, about five seconds; background loading gets its posted
		// main-thread work run by idle between sleeps.
		for (int n = 0; n < 200 && !i.loadFinished(); n++) {
			idle();
			Thread.sleep(25);
		}
		return i;
	}

	/**
	 * Returns the set-up controller rather than the activity, so callers can recreate it or take
	 * the activity with get().
	 */
	static ActivityController<ChordViewActivity> chordScreen(String title) {
		return Robolectric.buildActivity(ChordViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChordViewActivity.class).putExtra(ChordViewActivity.CHORDTITLE, title)).setup();
	}

	/** S11: the chord screen survives a rotation and still shows its chord. */
	@Test
	public void chordScreenRecreated() throws Exception {
		guitar();
		ActivityController<ChordViewActivity> c = chordScreen("C");
		idle();
		// recreate() destroys the activity and builds a new one from its saved state, as a
		// rotation does; afterwards exactly one fragment must be present, not one restored plus
		// one added again.
		c.recreate();
		idle();
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
		assertEquals("C", ((android.widget.TextView) c.get().findViewById(R.id.chordTitle)).getText().toString());
	}

	/** S15: deleting one of a chord's fingerings on the chord screen leaves the others shown. */
	@Test
	public void deleteOnChordScreen() throws Exception {
		Instrument g = guitar();
		// Two editable chords sharing the title Xz but with different fingerings.
		for (String d : new String[]{"Xz 1 0 2 2 1 0 0", "Xz 1 0 0 2 2 1 0"}) {
			Chord c = new Chord(d);
			c.editable = true;
			g.addChord(c);
		}
		ChordViewActivity a = chordScreen("Xz").get();
		idle();
		ChordViewFragment f = (ChordViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.chordview);
		// Touching the first fingering opens the options list; Delete is found by its text, then
		// the confirmation dialog that follows is accepted.
		f.onChordTouch(g.chordsForTitle("Xz").get(0));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (a.getString(R.string.Delete).equals(d.getListView().getItemAtPosition(i)))
				shadowOf(d).clickOnItem(i);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, g.chordsForTitle("Xz").size());
		// The same fragment instance must still be in place, so the screen was updated rather than
		// replaced.
		assertSame(f, a.getSupportFragmentManager().findFragmentById(R.id.chordview));
	}

	/** The song screen survives a rotation (its chord bar's views had one id). */
	@Test
	public void songScreenRecreated() throws Exception {
		Main.getPrefs();
		File dir = Songs.getSongBookPath();
		dir.mkdirs();
		// Uses the song-writing helper of SongDataSlipsTest to put the song into the song book
		// folder.
		File f = SongDataSlipsTest.write(dir, "T.pro", "{title: T}\n[C]Hello world\n");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class).putExtra("SONGPATH", f);
		ActivityController<SongViewActivity> c = Robolectric.buildActivity(SongViewActivity.class, i).setup();
		idle();
		c.recreate();
		idle();
		// The activity's title comes from the song's title directive, read again after recreation.
		assertEquals("T", c.get().getTitle().toString());
	}
}
