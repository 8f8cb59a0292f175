/*
 * Lets the user retune each string of the current instrument by choosing a note name on that
 * string's button. onCreate fills the buttons with the current tones; the popup, reset and play
 * actions only read or change button text. onPause converts each button's note back to a semitone
 * offset from the string's base tone and saves it. currentDelta matches button text against the
 * notes array, so display names and lookups must come from that same array.
 */
package com.zenrolia.songbook;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Note;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.util.ActionBarListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TuningActivity extends ActionBarListActivity {

	/**
	 * Six buttons are available; buttons for strings beyond the instrument's count are hidden, so
	 * an instrument must not have more than six strings.
	 */
	private Button[] tuningButtons = new Button[6];
	/**
	 * The array index is the semitone above C, from 0 to 11, which the tone-to-name lookups and
	 * currentDelta rely on.
	 */
	private String[] notes = {"C","C#","D","Eb","E","F","F#","G","G#","A","Bb","B"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.tuningpreference);
		setTitle(Main.getCurrentInstrument(this).title);
		tuningButtons[0] = (Button)findViewById(R.id.button1);
		tuningButtons[1] = (Button)findViewById(R.id.button2);
		tuningButtons[2] = (Button)findViewById(R.id.button3);
		tuningButtons[3] = (Button)findViewById(R.id.button4);
		tuningButtons[4] = (Button)findViewById(R.id.button5);
		tuningButtons[5] = (Button)findViewById(R.id.button6);
		Prefs prefs = Main.getPrefs(this);
		// Names are replaced in place with Latin or German names before updateTuning, so buttons,
		// popup entries and the text comparisons all use the same spelling.
		if (prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN)
			for (int i=0; i < notes.length; i++) {
				notes[i] = Chord.latinChordNameForChord(notes[i]);			
			} else if (prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN)
				for (int i=0; i < notes.length; i++) {
					notes[i] = Chord.germanChordNameForChord(notes[i]);					
				}
		int numstrings = Main.getCurrentInstrument(this).numstrings;
		for (int i = numstrings; i < 6; i++) tuningButtons[i].setVisibility(View.INVISIBLE);
		updateTuning();
		((Button)findViewById(R.id.resetTuning)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				resetTuning();
			}
		});
		((Button)findViewById(R.id.playTuning)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				playTuning();
			}
		});
	}

	public void onButtonClick (View view) {
		Button b = (Button)view;
		int ix;
		for (ix = 0; ix < 6; ix++) if (tuningButtons[ix] == b) break;
		PopupMenu popupMenu = new PopupMenu(this,b);
		for (int i=0; i < notes.length; i++) {
			MenuItem item = popupMenu.getMenu().add(notes[i]);
			// The entry matching the button's current note is shown as checked.
			if (notes[i].equals(b.getText())) {
				item.setCheckable(true).setChecked(true);
			}
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the button text changes here; the tuning is saved in onPause.
				b.setText(item.getTitle());
				return true;
			}
		});
		popupMenu.show();
	}

	@Override
	protected void onPause() {
		// Saving happens on every pause, so leaving the screen keeps the user's choices.
		storeTuning();
		super.onPause();
	}

	private void playTuning() {
		List<Note> notesToPlay = new ArrayList<>();
		for (int i = 0; i < Main.getCurrentInstrument(this).numstrings; i++) {
			// The tone is base plus offset without wrapping into 0..11, so the played pitch keeps
			// its octave; for example, base 4 with offset 2 plays 6.
			int tone = Main.getCurrentInstrument(this).baseToneForString(i) + currentDelta(i);
			notesToPlay.add(new Note(tone));
		}
		// In left-handed display the notes are reversed before playing.
		if (Prefs.leftHandedChordDisplay) {
			Collections.reverse(notesToPlay);
		}
		Note.playNotes(this, notesToPlay);
	}

	/**
	 * Reset only shows the base tones; they are saved as zero offsets at the next pause.
	 */
	private void resetTuning() {
		int numstrings = Main.getCurrentInstrument(this).numstrings;
		for (int i = 0; i < numstrings; i++) {
			int tone = Main.getCurrentInstrument(this).baseToneForString(i);
			while (tone < 0) tone += 12;
			while (tone >= 12) tone -= 12;
			tuningButtons[i].setText(notes[tone]);
		}
	}

	private void updateTuning() {
		int numstrings = Main.getCurrentInstrument(this).numstrings;
		for (int i = 0; i < numstrings; i++) {
			// toneForString counts from the other side in left-handed display too, so button i
			// shows string i, whose delta currentDelta reads from it.
			int tone = Main.getCurrentInstrument(this).toneForString(Prefs.leftHandedChordDisplay ? (numstrings-i-1) : i);
			while (tone < 0) tone += 12;
			while (tone >= 12) tone -= 12;
			tuningButtons[i].setText(notes[tone]);
		}
	}

	/**
	 * Returns the semitone offset of the note shown on the string's button from its base tone,
	 * folded into -6 to 6 as Instrument.loadTuning does. For example, base E (4) and button F# (6)
	 * give 2.
	 */
	private int currentDelta(int string) {
		int numstrings = Main.getCurrentInstrument(this).numstrings;
		int tone = Main.getCurrentInstrument(this).baseToneForString(string);
		while (tone < 0) tone += 12;
		while (tone >= 12) tone -= 12;
		int deltabase = tone;
		for (tone = 0; tone < 12; tone++) {
			if (notes[tone].equals(tuningButtons[string].getText())) break;
		}
		int delta = tone - deltabase;
		// Folding picks the shorter way round the octave; for example, base B (11) and button C
		// (0) give -11, which becomes 1.
		return delta > 6 ? delta - 12 : delta < -6 ? delta + 12 : delta;
	}

	private void storeTuning() {
		for (int i = 0; i < Main.getCurrentInstrument(this).numstrings; i++) {
			// Each string's offset is set first, then saveDefines persists all of them together.
			Main.getCurrentInstrument(this).setDelta(currentDelta(i), i);
		}

		Main.getCurrentInstrument(this).saveDefines();
		Log.v("SongBook", "Saving tuning "+Main.getCurrentInstrument(this).currentTuningString());
	}

}
