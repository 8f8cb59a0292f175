/*
 * Holds one fingering as a six-slot array of absolute frets, with two sentinels for a muted string
 * and for a real fret 15. It reads and writes a space-separated text form, works out the base fret
 * and fret span for display, and turns the fingering into notes or pitch classes for an
 * Instrument. Static helpers work on chord names: root to pitch class, transposing, German, Latin
 * and Nashville naming, and the reverse lookup. Every instance method reads the strings array.
 * notes also reads the static left-handed flag in Prefs.
 */
package com.zenrolia.songbook.data;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.zenrolia.songbook.util.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class Chord {
	public static final int MAXSTRINGS = 6;
	/**
	 * Because 15 marks a muted string, a real fret 15 cannot be stored as 15 and is kept as
	 * STRING15ESCAPED instead.
	 */
	public static final int MUTED = 15;
	/**
	 * This is negative, so it is below every real fret: maxFret and numFrets count it as 15,
	 * baseFret skips it explicitly, and because it never exceeds the running maximum it never
	 * pushes a chord down the neck.
	 */
	public static final int STRING15ESCAPED = -17; // string over 15
	public String title;
	/**
	 * 0 is an open string and a positive value is an absolute fret with the base already added.
	 * Slots with no token in the parsed text keep the Java default of 0, so they read as open.
	 */
	public final int strings[] = new int[MAXSTRINGS]; // Strings top to bottom, muted = 15
	public RectF bounds;
	public boolean editable = false, temp = false, selected = false, favorite = false, autotuned = false;

	public Chord() {
	}

	/** Parses "title [base-fret] base [frets] fret fret ... [*]" */
	public Chord(String s) {
		StringTokenizer tokenizer = new StringTokenizer(s, " ");
		if (tokenizer.hasMoreTokens())
			title = tokenizer.nextToken().trim();
		// Example: "G base-fret 3 frets 1 3 3 2 1 1" gives base 3, and the strings become 4 6 6 5
		// 4 4.
		int base;
		if (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equalsIgnoreCase("base-fret") && tokenizer.hasMoreTokens())
				token = tokenizer.nextToken();
			try {
				// A base that is not a number is logged and treated as 0, so the frets that follow
				// are taken as absolute.
				base = Integer.valueOf(token);
			} catch (NumberFormatException e) {
				Log.v("SongBook", "Base fret not a number: " + token);
				base = 0;
			}
			// A base of 1 means the frets are already absolute, so it must not shift them.
			// toString relies on this and writes 1 without subtracting it.
			if (base == 1)
				base = 0;
		} else {
			base = 0;
		}
		// Reads at most six fret tokens. The "frets" keyword is skipped wherever it appears in
		// this run.
		for (int i = 0; i < MAXSTRINGS && tokenizer.hasMoreTokens(); i++) {
			String token = tokenizer.nextToken();
			if (token.equalsIgnoreCase("frets") && tokenizer.hasMoreTokens())
				token = tokenizer.nextToken();
			try {
				if (token.equalsIgnoreCase("x")) {
					strings[i] = MUTED;
				} else if (token.equalsIgnoreCase("15")) {
					// "15" becomes the escaped sentinel and is never shifted by the base, so it
					// cannot be confused with MUTED.
					strings[i] = STRING15ESCAPED;
				} else if (token.equals("0")) {
					// An open string stays 0 whatever the base is.
					strings[i] = 0;
				} else {
					strings[i] = Integer.valueOf(token).intValue() + base;
				}
			} catch (NumberFormatException e) {
				Log.v("SongBook", "Fret not a number: " + token);
				// Any token that is not a number, such as a "*" read among the first six frets,
				// becomes a muted string.
				strings[i] = MUTED;
			}
		}
		// The favorite mark is taken from the end of the whole input, not from a token position.
		if (s.endsWith("*"))
			favorite = true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(title);
		// Writes baseFret and then frets relative to it, which the constructor reverses. For 4 6 6
		// 5 4 4 the base is 3 and the output is "G 3 1 3 3 2 1 1".
		sb.append(" " + baseFret());

		// A base of 1 is written as-is but not subtracted, to match the constructor, which treats
		// 1 as 0. Fretted strings are at least base+1, so relative frets are at least 1 and "0"
		// always means open.
		int base = baseFret() == 1 ? 0 : baseFret();
		for (int i = 0; i < MAXSTRINGS; i++) {
			sb.append(" ");
			if (strings[i] == MUTED) {
				sb.append("x");
			} else if (strings[i] == STRING15ESCAPED) {
				sb.append("15");
			} else if (strings[i] == 0) {
				sb.append("0");
			} else {
				sb.append(strings[i] - base);
			}
		}
		if (favorite)
			sb.append(" *");
		return sb.toString();
	}

	/**
	 * Writes absolute frets for only the instrument's strings, with no base column, and shows the
	 * escaped value as 15.
	 */
	public String toDisplayString(Instrument instrument) {
		StringBuffer sb = new StringBuffer();
		sb.append(title);

		for (int i = 0; i < instrument.numstrings; i++) {
			sb.append(" ");
			int z = strings[i];
			if (z == MUTED) {
				sb.append("x");
			} else {
				if (z == STRING15ESCAPED)
					z = 15;
				sb.append(z);
			}
		}

		return sb.toString();
	}

	/**
	 * Every recognised note in the input must occur in the chord by pitch class. Octaves and extra
	 * chord notes are ignored.
	 */
	public boolean matchNotes(Instrument instrument, String input) {
		// extract individual notes from input
		List<Integer> inputTones = new ArrayList<>();
		for (String inputTone : input.split(" ")) {
			if (!inputTone.isEmpty()) {
				// The first letter is upper-cased so that "c e g" is accepted. Tokens that do not
				// start with A to H are dropped quietly.
				inputTone = inputTone.substring(0, 1).toUpperCase() + inputTone.substring(1);
				if (Chord.isValidChord(inputTone)) {
					inputTones.add(Chord.tone(inputTone));
				}
			}
		}
		// Fewer than two usable notes never matches, so a single note does not select every chord
		// that contains it.
		if (inputTones.size() < 2) {
			return false;
		}

		// extract tones for chord
		int[] chordTones = notes(instrument).stream().mapToInt(n -> n.noteValue).toArray();

		// check for existence
		outer: for (Integer tone : inputTones) {
			for (Integer chordTone : chordTones) {
				if (chordTone % 12 == tone % 12) {
					continue outer;
				}
			}
			return false; // Not found
		}
		return true; // All notes where found
	}

	/**
	 * Builds the absolute frets joined by spaces, e.g. "x 0 2 2 1 0", and reports a match when the
	 * input occurs anywhere in it as a contiguous substring, e.g. "2 2 1".
	 */
	public boolean matchFingering(Instrument instrument, String input) {
		// extract frets in original order
		StringBuffer sb = new StringBuffer();
		for (int z = 0; z < instrument.numstrings; z++) {
			if (z > 0) {
				sb.append(" ");
			}
			if (strings[z] == Chord.MUTED) {
				sb.append("x");
			} else if (strings[z] == Chord.STRING15ESCAPED) {
				sb.append("15");
			} else {
				sb.append(strings[z]);
			}
		}

		return sb.toString().contains(input);
	}

	/**
	 * Compares raw slot values, sentinels included, on the first numstrings strings only.
	 */
	public boolean matchFingering(Instrument instrument, Chord input) {
		for (int z = 0; z < instrument.numstrings; z++) {
			if (strings[z] != input.strings[z]) {
				return false;
			}
		}
		return true;
	}

	/** Last fret - base fret, at least 4 */
	public int numFrets() {
		int rf = 0;
		for (int i = 0; i < MAXSTRINGS; i++) {
			if (strings[i] != MUTED && strings[i] != STRING15ESCAPED && strings[i] > rf)
				rf = strings[i];
			if (strings[i] == STRING15ESCAPED && rf < 15) {
				rf = 15;
			}
		}
		int result = (rf - baseFret());
		if (result < 4)
			result = 4;
		return result;
	}

	/** Fret where the chord is played, 0 if the chord fits at the top */
	public int baseFret() {
		// base starts at MUTED, so muted strings never lower it, and max ignores muted strings.
		// When every string is muted, max stays 0 and the result is 0.
		int base = MUTED, max = 0;
		for (int i = 0; i < MAXSTRINGS; i++) {
			if (strings[i] != 0 && strings[i] != STRING15ESCAPED && strings[i] < base) {
				base = strings[i];
			} // ignore open strings and escaped strings

			if (strings[i] != MUTED && strings[i] > max) {
				max = strings[i];
			}
		}
		// Example: x x 0 2 3 2 has a max of 3, so the base is 0. 4 6 6 5 4 4 has a max of 6, so
		// the base is the lowest fretted value 4 minus 1, which is 3.
		if (max <= 5) {
			base = 0; // chord fits at the top
		} else {
			base--;
		}
		return base;
	}

	/**
	 * Unlike numFrets, this ignores the base fret. It returns 0 when every string is open or
	 * muted.
	 */
	public int maxFret() {
		int max = 0;
		for (int i = 0; i < MAXSTRINGS; i++) {
			if (strings[i] != MUTED) {
				int f = strings[i] == STRING15ESCAPED ? 15 : strings[i];
				if (f > max) {
					max = f;
				}
			}
		}
		return max;
	}

	/** Number of muted strings */
	public int numMuted() {
		int num = 0;
		for (int i = 0; i < MAXSTRINGS; i++) {
			if (strings[i] == MUTED)
				num++;
		}
		return num;
	}
	
    /**
     * Maps the root from chordBase to a pitch class from 0 to 11, with H read as B, e.g. "Bbm7"
     * gives 10. An unlisted root such as "B#" is logged and returns 0, which is C.
     */
    public static int tone(String chord) {
        String baseChord = chordBase(chord);
        if (baseChord.equals("C")) {
            return 0;
        } else if (baseChord.equals("C#") || baseChord.equals("Db")) {
            return 1;
        } else if (baseChord.equals("D")) {
            return 2;
        } else if (baseChord.equals("D#") || baseChord.equals("Eb")) {
            return 3;
        } else if (baseChord.equals("E") || baseChord.equals("Fb")) {
            return 4;
        } else if (baseChord.equals("F") || baseChord.equals("E#")) {
            return 5;
        } else if (baseChord.equals("F#") || baseChord.equals("Gb")) {
            return 6;
        } else if (baseChord.equals("G")) {
            return 7;
        } else if (baseChord.equals("G#") || baseChord.equals("Ab")) {
            return 8;
        } else if (baseChord.equals("A")) {
            return 9;
        } else if (baseChord.equals("Bb") || baseChord.equals("A#")) {
            return 10;
        } else if (baseChord.equals("B") || baseChord.equals("H") || baseChord.equals("Cb")) {
            return 11;
        } else {
            Log.e("SongBook", "Unknown baseChord " + baseChord + " for chord " + chord);
            return 0;
        }
    }

	/** Notes played by this chord on the given instrument */
	public List<Note> notes(Instrument instrument) {
		List<Note> notes = new ArrayList<>();
		// index walks the instrument's strings, and the fret is taken from the mirrored slot when
		// the left-handed display is on. Only the fret source is mirrored, while toneForString
		// still uses index.
		for (int index = 0; index < instrument.numstrings; index++) {
			int fret = strings[(Prefs.leftHandedChordDisplay) ? (instrument.numstrings - index - 1) : index];
			if (fret != Chord.MUTED) {
				int tone = instrument.toneForString(index);
				if (instrument.title.equals("Mountain_Dulcimer")) {
					// On this instrument each fret passes through the table below before it is
					// added. Frets outside 1 to 10, the escaped value among them, add nothing.
					fret = mountainDulcimerString(fret);
					tone += fret;
				} else if (fret == STRING15ESCAPED)
					tone += 15;
				else
					tone += fret;
				// The Note is built from the unreduced tone. The loop below only normalises the
				// local copy used for the root test.
				Note note = new Note(tone);
				while (tone < 0) {
					tone += 12; // remove octave
				}
				// A string is flagged as base when its pitch class equals the root of the title,
				// e.g. any E note in an "E7" chord.
				note.isBase = tone % 12 == Chord.tone(title);
				notes.add(note);
			}
		}
		return notes;
	}

	/** Base tones (0-11) played by this chord on the given instrument */
	public Set<Integer> baseTones(Instrument instrument) {
		Set<Integer> bases = new HashSet<>();
		for (int index = 0; index < instrument.numstrings; index++) {
			int fret = strings[index]; // paired with this string's base tone, whichever hand is shown
			if (fret != Chord.MUTED) {
				int tone = instrument.baseToneForString(index);
				if (instrument.title.equals("Mountain_Dulcimer")) {
					fret = mountainDulcimerString(fret);
					tone += fret;
				} else if (fret == STRING15ESCAPED)
					tone += 15;
				else
					tone += fret;
				while (tone < 0)
					tone += 12; // remove octave
				bases.add(tone % 12);
			}
		}
		return bases;
	}
	
	/**
	 * Turns a fret number into the semitone offset added to the open string's tone, e.g. fret 4
	 * adds 7. Every other value, 0 included, adds 0.
	 */
	private int mountainDulcimerString(int fret) {
		switch (fret) {
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 7;
		case 5:
			return 9;
		case 6:
			return 10;
		case 7:
			return 12;
		case 8:
			return 14;
		case 9:
			return 16;
		case 10:
			return 17;
		default:
			return 0;
		}
	}

	/**
	 * Wraps any integer into 0 to 11 and spells it with the fixed default mix: sharps for C# and
	 * F#, and flats for Eb, Ab and Bb. For example -2 becomes 10, which is "Bb".
	 */
	public static String titleForTone(int tone) {
		while (tone > 11)
			tone = tone - 12;
		while (tone < 0)
			tone = tone + 12;

		switch (tone) {
		case 0:
			return "C";
		case 1:
			return "C#";
		case 2:
			return "D";
		case 3:
			return "Eb";
		case 4:
			return "E";
		case 5:
			return "F";
		case 6:
			return "F#";
		case 7:
			return "G";
		case 8:
			return "Ab";
		case 9:
			return "A";
		case 10:
			return "Bb";
		case 11:
			return "B";
		default:
			return "";
		}
	}

	/**
	 * Expects a root already moved into C, with an optional "m". Spellings not listed, such as
	 * "E#", "Fb" or "Cb", return null, and the caller then keeps the chord as given.
	 */
	private static String nashvilleNumberForBase(String base) {
		if (base.equals("C")) {
			return "1";
		} else if (base.equals("C#") || base.equals("Db")) {
			return "1#";
		} else if (base.equals("Cm")) {
			return "1m";
		} else if (base.equals("C#m") || base.equals("Dbm")) {
			return "1#m";
		} else if (base.equals("D")) {
			return "2";
		} else if (base.equals("Dm")) {
			return "2m";
		} else if (base.equals("D#") || base.equals("Eb")) {
			return "2#";
		} else if (base.equals("D#m") || base.equals("Ebm")) {
			return "2#m";
		} else if (base.equals("E")) {
			return "3";
		} else if (base.equals("Em")) {
			return "3m";
		} else if (base.equals("F")) {
			return "4";
		} else if (base.equals("Fm")) {
			return "4m";
		} else if (base.equals("F#") || base.equals("Gb")) {
			return "4#";
		} else if (base.equals("F#m") || base.equals("Gbm")) {
			return "4#m";
		} else if (base.equals("G")) {
			return "5";
		} else if (base.equals("Gm")) {
			return "5m";
		} else if (base.equals("G#") || base.equals("Ab")) {
			return "5#";
		} else if (base.equals("G#m") || base.equals("Abm")) {
			return "5#m";
		} else if (base.equals("A")) {
			return "6";
		} else if (base.equals("Am")) {
			return "6m";
		} else if (base.equals("Bb") || base.equals("A#")) {
			return "6#";
		} else if (base.equals("Bbm") || base.equals("A#m")) {
			return "6#m";
		} else if (base.equals("B") || base.equals("H")) {
			return "7";
		} else if (base.equals("Bm") || base.equals("Hm")) {
			return "7m";
		} else {
			Log.e("SongBook", "Unknown nashville chord for " + base);
			return null;
		}
	}

	/**
	 * Only a plain digit takes a trailing m, M or -. M gives major and the other two give minor,
	 * e.g. "6m" gives "Am" and "6M" gives "A". Sharp degrees carry their minor mark in their own
	 * branches, e.g. "4#m" gives "F#m".
	 */
	private static String baseForNashvilleNumber(String number) {
		boolean minor = false;
		if (number.length() > 1 && (number.charAt(1) == 'm' || number.charAt(1) == 'M' || number.charAt(1) == '-')) {
			minor = (number.charAt(1) == 'm' || number.charAt(1) == '-');
			number = number.substring(0, 1);
		}

		if (number.equals("1")) {
			return minor ? "Cm" : "C";
		}

		else if (number.equals("(#1)") || number.equals("(b2)") || number.equals("1#"))
			return "C#";
		else if (number.equals("(#1m)") || number.equals("(#1-)") || number.equals("(b2m)") || number.equals("(b2-)")
				|| number.equals("1#m"))
			return "C#m";

		else if (number.equals("2")) {
			return minor ? "Dm" : "D";
		}

		else if (number.equals("(#2)") || number.equals("(b3)") || number.equals("2#"))
			return "D#";

		else if (number.equals("(#2m)") || number.equals("(#2-)") || number.equals("(b3m)") || number.equals("(b3-)")
				|| number.equals("2#m"))
			return "D#m";

		else if (number.equals("3")) {
			return minor ? "Em" : "E";
		}

		else if (number.equals("(#3)") || number.equals("(b4)") || number.equals("3#"))
			return "E#";

		else if (number.equals("(#3m)") || number.equals("(#3-)") || number.equals("(b4m)") || number.equals("(b4-)")
				|| number.equals("3#m"))
			return "E#m";

		else if (number.equals("4")) {
			return minor ? "Fm" : "F";
		}

		else if (number.equals("(#4)") || number.equals("(b5)") || number.equals("4#"))
			return "F#";

		else if (number.equals("(#4m)") || number.equals("(#4-)") || number.equals("(b5m)") || number.equals("(b5-)")
				|| number.equals("4#m"))
			return "F#m";

		else if (number.equals("5")) {
			return minor ? "Gm" : "G";
		}

		else if (number.equals("(#5)") || number.equals("(b6)") || number.equals("5#"))
			return "G#";

		else if (number.equals("(#5m)") || number.equals("(#5-)") || number.equals("(b6m)") || number.equals("(b6-)")
				|| number.equals("5#m"))
			return "G#m";

		else if (number.equals("6")) {
			return minor ? "Am" : "A";
		}

		else if (number.equals("(#6)") || number.equals("(b7)") || number.equals("6#"))
			return "A#";

		else if (number.equals("(#6m)") || number.equals("(#6-)") || number.equals("(b7m)") || number.equals("(b7-)")
				|| number.equals("6#m"))
			return "A#m";

		else if (number.equals("7")) {
			return minor ? "Bm" : "B";
		}

		else
			return null;
	}

	/**
	 * Same wrapping as titleForTone(int), but every black key is spelled with a sharp or a flat as
	 * the flag chooses, e.g. 8 gives "G#" or "Ab".
	 */
	public static String titleForTone(int tone, boolean sharp) {
		while (tone > 11)
			tone = tone - 12;
		while (tone < 0)
			tone = tone + 12;

		switch (tone) {
		case 0:
			return "C";
		case 1:
			return sharp ? "C#" : "Db";
		case 2:
			return "D";
		case 3:
			return sharp ? "D#" : "Eb";
		case 4:
			return "E";
		case 5:
			return "F";
		case 6:
			return sharp ? "F#" : "Gb";
		case 7:
			return "G";
		case 8:
			return sharp ? "G#" : "Ab";
		case 9:
			return "A";
		case 10:
			return sharp ? "A#" : "Bb";
		case 11:
			return "B";
		default:
			return "";
		}
	}

	/** Root of the chord including an accidental, e.g. "Bb" for "Bbm7" */
	public static String chordBase(String chord) {
		if (chord.length() < 2)
			return chord;
		Character second = chord.charAt(1);
		if (second.charValue() != '#' && second.charValue() != 'b')
			return chord.substring(0, 1);
		return chord.substring(0, 2);
	}

	/**
	 * Everything after the root, e.g. "m7" for "Bbm7" or "/G" for "C/G".
	 */
	public static String chordModifier(String chord) {
		return chord.substring(chordBase(chord).length());
	}

	/** "m" after the root, but not "maj" */
	public static boolean isMinor(String chord) {
		if (chord.length() < 2)
			return false;
		int pos = 2;
		if (chord.charAt(1) != '#' && chord.charAt(1) != 'b')
			pos = 1;
		if (pos < chord.length() && chord.charAt(pos) == 'm') {
			int next = pos + 1;
			return next >= chord.length() || chord.charAt(next) != 'a';
		}
		return false;
	}

	/** accidental '#' or 'b' forces sharps or flats, anything else uses the defaults */
	public static String transpose(String chord, int halfTones, char accidental) {
		if (chord.length() == 0)
			return chord;
		boolean bracketed;
		// Only one outer pair of brackets is removed, and it is put back on return, so "(Am)"
		// transposes to something like "(Bm)".
		if (chord.length() > 2 && chord.charAt(0) == '(' && chord.charAt(chord.length() - 1) == ')') {
			chord = chord.substring(1, chord.length() - 1);
			bracketed = true;
		} else {
			bracketed = false;
		}
		// A name that starts with '/' is a bare bass. Its root step is skipped and only the slash
		// part below is moved.
		if (chord.charAt(0) != '/') {
			if (!isValidChord(chord))
				return bracketed ? "(" + chord + ")" : chord;
			// The sum may pass 11 or drop below 0, because titleForTone wraps it. Example: "A"
			// plus 5 is 14, which gives "D".
			int tone = tone(chord) + halfTones;
			if (accidental != '#' && accidental != 'b')
				chord = titleForTone(tone) + chordModifier(chord);
			else
				chord = titleForTone(tone, accidental == '#') + chordModifier(chord);
		}
		// The bass is transposed on its own. Example: "C/E" plus 2 gives "D/" and then "E" plus 2
		// becomes "F#", so the result is "D/F#". When the new root is spelled with '#' or 'b', the
		// bass uses the same accidental.
		int slash = chord.indexOf('/');
		if (slash >= 0) {
			String bass = chord.substring(slash + 1);
			String prefix = chord.substring(0, slash + 1);
			// bass note follows the accidental of the root
			if (chord.length() > 1 && (chord.charAt(1) == '#' || chord.charAt(1) == 'b'))
				chord = prefix + transpose(bass, halfTones, chord.charAt(1));
			else
				chord = prefix + transpose(bass, halfTones, accidental);
		}
		return bracketed ? "(" + chord + ")" : chord;
	}

	/**
	 * Accepts any name whose first character, after any brackets or a leading slash, is an
	 * upper-case A to H. The rest of the name is not checked.
	 */
	public static boolean isValidChord(String chord) {
		if (chord.length() == 0)
			return false;
		char first = chord.charAt(0);
		if (first >= 'A' && first <= 'H')
			return true;
		if (first == '(' && chord.length() > 1 && chord.charAt(chord.length() - 1) == ')')
			return isValidChord(chord.substring(1, chord.length() - 1));
		if (first == '/' && chord.length() > 1)
			return isValidChord(chord.substring(1));
		return false;
	}

	/**
	 * Respells the root with the default mix, e.g. "Db7" gives "C#7" and "A#m" gives "Bbm".
	 */
	public static String canonicalName(String chord) {
		return titleForTone(tone(chord)) + chordModifier(chord);
	}

	public String latinName() {
		return latinChordNameForChord(title);
	}

	public String germanName() {
		return germanChordNameForChord(title);
	}

	/** Bb becomes B, B becomes H */
	public static String germanChordNameForChord(String chord) {
		if (chord.length() == 0)
			return chord;
		boolean bracketed;
		if (chord.length() > 2 && chord.charAt(0) == '(' && chord.charAt(chord.length() - 1) == ')') {
			chord = chord.substring(1, chord.length() - 1);
			bracketed = true;
		} else {
			bracketed = false;
		}
		// "Bb" must be tested before "B", so "Bb7" gives "B7" and "B7" gives "H7". A slash bass is
		// converted the same way, so "Bb/B" gives "B/H".
		if (chord.startsWith("Bb"))
			chord = "B".concat(chord.substring(2));
		else if (chord.startsWith("B"))
			chord = "H".concat(chord.substring(1));
		int slash = chord.indexOf('/');
		if (slash >= 0) {
			String bass = germanChordNameForChord(chord.substring(slash + 1));
			chord = chord.substring(0, slash + 1).concat(bass);
		}
		return bracketed ? "(" + chord + ")" : chord;
	}

	/** Do Re Mi Fa Sol La Si */
	public static String latinChordNameForChord(String chord) {
		if (chord.length() == 0)
			return chord;
		boolean bracketed;
		if (chord.length() > 2 && chord.charAt(0) == '(' && chord.charAt(chord.length() - 1) == ')') {
			chord = chord.substring(1, chord.length() - 1);
			bracketed = true;
		} else {
			bracketed = false;
		}
		// Only the root letter is replaced and any accidental is kept, e.g. "F#m" gives "Fa#m".
		// Other first characters, H included, are left as they are.
		switch (chord.charAt(0)) {
		case 'A':
			chord = "La".concat(chord.substring(1));
			break;
		case 'B':
			chord = "Si".concat(chord.substring(1));
			break;
		case 'C':
			chord = "Do".concat(chord.substring(1));
			break;
		case 'D':
			chord = "Re".concat(chord.substring(1));
			break;
		case 'E':
			chord = "Mi".concat(chord.substring(1));
			break;
		case 'F':
			chord = "Fa".concat(chord.substring(1));
			break;
		case 'G':
			chord = "Sol".concat(chord.substring(1));
			break;
		default:
			break;
		}
		int slash = chord.indexOf('/');
		if (slash >= 0) {
			String bass = latinChordNameForChord(chord.substring(slash + 1));
			chord = chord.substring(0, slash + 1).concat(bass);
		}
		return bracketed ? "(" + chord + ")" : chord;
	}

	public static String nashvilleNumberForName(String chord, String key) {
		if (TextUtils.isEmpty(chord))
			return chord;
		boolean bracketed;
		if (chord.length() > 2 && chord.charAt(0) == '(' && chord.charAt(chord.length() - 1) == ')') {
			chord = chord.substring(1, chord.length() - 1);
			bracketed = true;
		} else {
			bracketed = false;
		}
		// A minor key is reduced to its root, so the key "Am" numbers chords the same as "A".
		if (isMinor(key))
			key = chordBase(key);
		// shift moves the key to C and is kept between 0 and 11. For the key G it is -7 + 12 = 5.
		int shift = tone("C") - tone(key);
		while (shift < 0)
			shift += 12;
		// Example, key G: "Em7" becomes "Am7", whose root is "A". Being minor, it looks up "Am"
		// and gets "6m", and the "7" left over after the root and "m" is appended, giving "6m7".
		String base = chordBase(transpose(chord, shift, '\0'));
		String number = nashvilleNumberForBase(isMinor(chord) ? base + "m" : base);
		if (TextUtils.isEmpty(number))
			return chord;
		// baseLength is the length of the original root, which is used to cut the original suffix,
		// not the transposed one.
		int baseLength = 2;
		if (chord.length() <= 1 || chord.charAt(1) != '#' && chord.charAt(1) != 'b')
			baseLength = 1;
		String result = number + chord.substring(isMinor(chord) ? baseLength + 1 : baseLength);
		int slash = result.indexOf('/');
		// Example, key G: "D/F#" first gives "5/F#". The bass "F#" is then numbered on its own as
		// "7", giving "5/7".
		if (slash >= 0) {
			String bass = nashvilleNumberForName(result.substring(slash + 1), key);
			// bass notes carry no minor or major suffix
			if (bass.length() > 0 && (bass.charAt(bass.length() - 1) == 'm' || bass.charAt(bass.length() - 1) == 'M'))
				bass = bass.substring(0, bass.length() - 1);
			result = result.substring(0, slash + 1) + bass;
		}
		return bracketed ? "(" + result + ")" : result;
	}

	public static String nameForNashvilleNumber(String number, String key, char accidental) {
		if (TextUtils.isEmpty(number))
			return number;
		boolean bracketed;
		if (number.length() > 2 && number.charAt(0) == '(' && number.charAt(number.length() - 1) == ')') {
			number = number.substring(1, number.length() - 1);
			bracketed = true;
		} else {
			bracketed = false;
		}
		if (isMinor(key))
			key = chordBase(key);
		// numberLength starts as the digit, or as the digit plus '#'. A following m, M or - is
		// added to it, but not the 'm' of "maj", so "6maj7" keeps "maj7" as suffix.
		int numberLength = 2;
		if (number.length() <= 1 || number.charAt(1) != '#')
			numberLength = 1;
		// include a minor/major marker, but not "maj"
		if (number.length() > numberLength
				&& (number.charAt(numberLength) == 'm' || number.charAt(numberLength) == 'M'
						|| number.charAt(numberLength) == '-')
				&& (number.length() < numberLength + 2 || number.charAt(numberLength + 1) != 'a'))
			numberLength++;
		String base = number.substring(0, numberLength);
		// tone("C") is 0, so shift is the key's pitch class, e.g. 7 for G.
		int shift = tone(key) - tone("C");
		if (isMinor(key))
			shift += 3;
		while (shift >= 12)
			shift -= 12;
		String name = baseForNashvilleNumber(base);
		if (name == null)
			return number;
		// Example, key G: "6m7" has the base "6m", which gives "Am". Transposing by 7 gives "Em",
		// and "7" is appended, giving "Em7".
		String result = transpose(name, shift, accidental) + number.substring(numberLength);
		int slash = result.indexOf('/');
		// The bass number is turned into a name in the same key, e.g. "5/7" in G gives "D/F#".
		if (slash >= 0) {
			String bass = nameForNashvilleNumber(result.substring(slash + 1), key, accidental);
			// bass notes carry no minor or major suffix
			if (bass.length() > 0 && (bass.charAt(bass.length() - 1) == 'm' || bass.charAt(bass.length() - 1) == 'M'))
				bass = bass.substring(0, bass.length() - 1);
			result = result.substring(0, slash + 1) + bass;
		}
		return bracketed ? "(" + result + ")" : result;
	}

	public static boolean isNashvilleNumber(String chord) {
		if (chord.length() == 0)
			return false;
		char first = chord.charAt(0);
		// A digit 1 to 7, or '#' followed by one, counts as a number. A '(' is skipped and the
		// rest is checked again, with no closing bracket required.
		if (first >= '1' && first <= '7')
			return true;
		if (first == '(')
			return isNashvilleNumber(chord.substring(1));
		if (chord.length() < 2)
			return false;
		if (first == '#') {
			char second = chord.charAt(1);
			if (second >= '1' && second <= '7')
				return true;
		}
		return false;
	}

	/**
	 * Transposes by zero with flats forced, e.g. "C#m" gives "Dbm". A slash bass follows the
	 * root's new accidental.
	 */
	public static String flatChord(String chord) {
		return transpose(chord, 0, 'b');
	}

	public static String sharpChord(String chord) {
		return transpose(chord, 0, '#');
	}

	/** Whether a key on this tone is written with flats */
	public static boolean isFlatTone(int tone, boolean minor) {
		// Wraps the tone into 0 to 11 first. Minor keys on D, G, C, F, Bb and Eb are flat, and
		// major keys on F, Bb, Eb, Ab, Db and Gb are flat.
		while (tone < 0)
			tone += 12;
		while (tone > 11)
			tone -= 12;
		if (minor)
			return tone == 2 || tone == 7 || tone == 0 || tone == 5 || tone == 10 || tone == 3;
		return tone == 5 || tone == 10 || tone == 3 || tone == 8 || tone == 1 || tone == 6;
	}

}
