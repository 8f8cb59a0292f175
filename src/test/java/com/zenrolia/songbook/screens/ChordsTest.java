/*
 * Covers the chord screens: the chord list with its add action, per-chord dialog and instrument
 * menu; the chord editor with save, cancel and rename; and the chord view with its layout. User
 * chords are saved in Guitar.chords.txt in the song folder, and the cases compare its lines, such
 * as "Cadd9 0 x 3 2 0 3 3". Most cases first wait for the current instrument to finish loading,
 * because the list and the editor read its chords. resetStatics before and after each case keeps
 * the current instrument and preferences from carrying over.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenrolia.songbook.ChordEditActivity;
import com.zenrolia.songbook.ChordListActivity;
import com.zenrolia.songbook.ChordScrollView;
import com.zenrolia.songbook.ChordView;
import com.zenrolia.songbook.ChordViewActivity;
import com.zenrolia.songbook.ChordViewFragment;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChordsTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		dir = songFolder();
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	/**
	 * Returns the current instrument once loadFinished turns true. waitFor polls it, and the
	 * assertion fails if it never does.
	 */
	private static Instrument guitar() throws Exception {
		Instrument i = Main.getCurrentInstrument(RuntimeEnvironment.getApplication());
		assertTrue(waitFor(i::loadFinished));
		return i;
	}

	/**
	 * Opens the chord list, then waits for the instrument and idles, so the list is filled before
	 * the case uses it.
	 */
	private ActivityController<ChordListActivity> list() throws Exception {
		ActivityController<ChordListActivity> c = Robolectric.buildActivity(ChordListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChordListActivity.class)).setup();
		guitar();
		idle();
		return c;
	}

	private static ListView listView(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	/** The editor started as the app starts it; frets given as {fret per string}, 15 muted. */
	private static ActivityController<ChordEditActivity> edit(Intent i, String title, int... frets) {
		ActivityController<ChordEditActivity> c = Robolectric.buildActivity(ChordEditActivity.class, i).setup();
		ChordEditActivity e = c.get();
		if (title != null)
			((TextView) e.findViewById(R.id.editChordTitle)).setText(title);
		// For each string s, a nonzero fret clicks the view whose id is row * 6 + 1000 + s, where
		// 15 uses row 0 and a 0 clicks nothing. For example, string 1 at fret 3 clicks id 1019,
		// and string 0 at 15 clicks id 1000.
		for (int s = 0; s < frets.length; s++) {
			int row = frets[s] == 15 ? 0 : frets[s];
			if (frets[s] != 0)
				e.findViewById(row * 6 + 1000 + s).performClick();
		}
		return c;
	}

	/** J23, J24: add "Cadd9" in the editor: it is saved in Guitar.chords.txt and listed; its dialog favours and deletes it. */
	@Test
	public void addChordAndUseDialog() throws Exception {
		ActivityController<ChordListActivity> lc = list();
		ChordListActivity a = lc.get();
		shadowOf(a).clickMenuItem(R.id.addChord);
		// The add menu starts the editor for a result. Its intent is reused so the editor starts
		// as the app starts it, and the result can be fed back later.
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		// Frets 15, 3, 2, 0, 3, 3 produce "x 3 2 0 3 3" in the saved line.
		ActivityController<ChordEditActivity> ec = edit(add.intent, "Cadd9", 15, 3, 2, 0, 3, 3);
		// Home saves the chord and finishes the editor. The result is read before destroy, while
		// it still stands.
		shadowOf(ec.get()).clickMenuItem(android.R.id.home);
		assertTrue(ec.get().isFinishing());
		// the result as it stands when the editor finishes
		assertEquals(Activity.RESULT_OK, shadowOf(ec.get()).getResultCode());
		assertEquals("Cadd9", shadowOf(ec.get()).getResultIntent().getStringExtra("CHORD"));
		ec.pause().stop().destroy();
		assertTrue(read(new File(dir, "Guitar.chords.txt")).contains("Cadd9 0 x 3 2 0 3 3"));

		lc.pause();
		// The list is paused, given the editor's result and resumed, as after a real return, so
		// Cadd9 appears.
		shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(ec.get()).getResultIntent());
		lc.resume();
		ListView list = listView(a);
		int pos = position(list, "Cadd9");
		assertTrue(pos >= 0);

		// Tapping the row shows the fragment tagged "chordview". Its onChordTouch raises the
		// chord's command dialog, and each command below needs a fresh touch.
		list.performItemClick(null, pos, pos);
		idle();
		ChordViewFragment f = (ChordViewFragment) a.getSupportFragmentManager().findFragmentByTag("chordview");
		Chord cadd9 = Main.getCurrentInstrument(a).chordsForTitle("Cadd9").get(0);
		f.onChordTouch(cadd9);
		command(a, R.string.Play);
		f.onChordTouch(cadd9);
		command(a, R.string.MakeFavorite);
		// Making the chord a favourite adds " *" to the end of its line in the file.
		assertTrue(read(new File(dir, "Guitar.chords.txt")).contains("Cadd9 0 x 3 2 0 3 3 *"));
		f.onChordTouch(cadd9);
		command(a, R.string.EditChord);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(ChordEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Cadd9 0 x 3 2 0 3 3 *", edit.getStringExtra("CHORD"));
		f.onChordTouch(cadd9);
		command(a, R.string.Delete);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting the only user chord removes Guitar.chords.txt altogether.
		assertFalse(new File(dir, "Guitar.chords.txt").exists());
	}

	/**
	 * Clicks the row of the latest dialog whose text equals the label, then idles so the command's
	 * work finishes.
	 */
	private static void command(Activity a, int label) {
		android.app.AlertDialog d = latestAlert();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (a.getString(label).equals(d.getListView().getAdapter().getItem(i)))
				shadowOf(d).clickOnItem(i);
		idle();
	}

	/** J23: another instrument picked from the menu becomes current and the screen starts again. */
	@Test
	public void switchInstrument() throws Exception {
		ChordListActivity a = list().get();
		// A PopupMenu provides a plain Menu to fill. onCreateOptionsMenu and onPrepareOptionsMenu
		// put the instrument choices in its submenu.
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		Menu sub = menu.findItem(R.id.instrumentSubMenu).getSubMenu();
		MenuItem uke = null;
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().toString().equals("Ukulele_C"))
				uke = sub.getItem(i);
		// Choosing Ukulele_C stores it in Prefs.instrument, finishes the screen and starts a new
		// ChordListActivity. The new current instrument has 4 strings.
		assertTrue(a.onOptionsItemSelected(uke));
		assertTrue(a.isFinishing());
		assertEquals(ChordListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Ukulele_C", Prefs.instrument);
		assertEquals(4, Main.getCurrentInstrument(a).numstrings);
	}

	/** Editing a chord: Cancel restores it; a new title files it under that title. */
	@Test
	public void editCancelAndRename() throws Exception {
		Instrument g = guitar();
		// The chord is marked editable so the editor may change and rename it.
		Chord c = new Chord("Cadd9 1 x 3 2 0 3 3");
		c.editable = true;
		g.addChord(c);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChordEditActivity.class).putExtra("CHORD", c.toString());
		// Frets 0, 0, 0, 2 click only string 3 at fret 2. Cancel must still leave the stored chord
		// reading "Cadd9 0 x 3 2 0 3 3".
		ActivityController<ChordEditActivity> ec = edit(i, null, 0, 0, 0, 2);
		shadowOf(ec.get()).clickMenuItem(R.id.cancel);
		ec.pause().stop().destroy();
		List<Chord> chords = g.chordsForTitle("Cadd9");
		assertEquals(1, chords.size());
		assertEquals("Cadd9 0 x 3 2 0 3 3", chords.get(0).toString());
		// also with a new title typed, and after a pause saved the edit
		for (int paused = 0; paused < 2; paused++) {
			ec = edit(i, "Dadd9", 0, 0, 0, 2);
			if (paused == 1)
				ec.pause().resume();
			shadowOf(ec.get()).clickMenuItem(R.id.cancel);
			ec.pause().stop().destroy();
			assertEquals(1, g.chordsForTitle("Cadd9").size());
			assertTrue(g.chordsForTitle("Dadd9").isEmpty());
		}
		assertFalse(read(new File(dir, "Guitar.chords.txt")).contains("Dadd9"));
		chords = g.chordsForTitle("Cadd9");

		// The intent is given the chord's current text, and the title is changed to Dadd9 with no
		// fret changes. Home then saves it, so the chord moves from Cadd9 to Dadd9.
		ec = edit(i.putExtra("CHORD", chords.get(0).toString()), "Dadd9");
		shadowOf(ec.get()).clickMenuItem(android.R.id.home);
		ec.pause().stop().destroy();
		assertTrue(g.chordsForTitle("Cadd9").isEmpty());
		assertEquals(1, g.chordsForTitle("Dadd9").size());
	}

	/** A chord with a string at fret 15 opens in the editor. */
	@Test
	public void fret15Chord() throws Exception {
		Instrument g = guitar();
		// The case passes if the editor builds from this chord line without throwing.
		Chord c = new Chord("High 13 x x 0 1 15 1");
		c.editable = true;
		g.addChord(c);
		edit(new Intent(RuntimeEnvironment.getApplication(), ChordEditActivity.class).putExtra("CHORD", c.toString()), null);
	}

	/** A wide chord view is laid out as high as its rows are drawn. */
	@Test
	public void wideChordViewHeight() throws Exception {
		guitar();
		// Twelve chords are laid out 1000 wide. After a draw, the last chord's bounds.bottom must
		// be within 10 of the view's height, which shows the height covers every drawn row.
		ChordScrollView sv = new ChordScrollView(RuntimeEnvironment.getApplication(), null);
		sv.chordView.chords = new ArrayList<>();
		for (int n = 0; n < 12; n++)
			sv.chordView.chords.add(new Chord("C 0 x 3 2 0 1 0"));
		sv.layout(0, 0, 1000, 100);
		ChordView v = sv.chordView;
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(v.getHeight(), v.chords.get(11).bounds.bottom, 10);
	}

	/** J25: the chord screen shows the chord's fingerings and offers adding one. */
	@Test
	public void chordScreen() throws Exception {
		guitar();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChordViewActivity.class).putExtra(ChordViewActivity.CHORDTITLE, "C");
		ChordViewActivity a = Robolectric.buildActivity(ChordViewActivity.class, i).setup().get();
		idle();
		// The screen title starts with "C (" and the chordTitle view shows just "C". The add menu
		// then opens the editor.
		assertTrue(a.getTitle().toString().startsWith("C ("));
		assertEquals("C", ((TextView) a.findViewById(R.id.chordTitle)).getText().toString());
		shadowOf(a).clickMenuItem(R.id.addChord);
		assertEquals(ChordEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
