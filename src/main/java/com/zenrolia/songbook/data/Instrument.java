/*
 * Models one instrument for chord display: its string count, open-string tones, a per-string
 * retuning, and every chord known for it, grouped by canonical chord name. The constructor fixes
 * the strings from the normalized title. loadInBackground then fills the chord map from the
 * bundled .pdb asset and the user's <title>.chords.txt file, and applies a tuning line. Chord
 * queries return empty lists until that task finishes, so callers wait for loadFinished,
 * waitUntilLoadFinished or the onInstrumentLoaded callback. While the instrument is detuned,
 * chords are refingered by shifting frets or by building a fingering from the chord's tones.
 * saveDefines writes the tuning and the user's chords back to the file that loadDefines reads.
 */
package com.zenrolia.songbook.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.util.PalmDatabase;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Instrument {
	/**
	 * Called from onPostExecute, which AsyncTask runs on the main thread, after the background
	 * load completes.
	 */
	public interface InstrumentLoadedHandler {
		void onInstrumentLoaded();
	}

	/**
	 * Keys come from Chord.canonicalName, so different spellings of one chord share a list. A list
	 * can hold builtin, user-defined, favorite and auto-tuned chords, and duplicates are not
	 * rejected.
	 */
	private final Map<String, List<Chord>> chordsByTitle = new HashMap<String, List<Chord>>();
	public final String title;
	public final int numstrings;

	/**
	 * Open-string tones in semitones, one per physical string; Ukulele_C and Banjo_Tenor put C4 at
	 * 0. Only the first numstrings entries are set.
	 */
	private final int[] basetones = new int[Chord.MAXSTRINGS]; 
	/**
	 * Retuning of each string in semitones relative to basetones; all zeros means standard tuning.
	 */
	private final int[] deltatuning = new int[Chord.MAXSTRINGS];
	
	private boolean isKeyboard  = false;

	/**
	 * Non-null from the start of loadInBackground until onPostExecute clears it; loadFinished
	 * relies on this.
	 */
	private AsyncTask<Object,Object,Object> loadTask;
	public InstrumentLoadedHandler onInstrumentLoaded;

	/**
	 * The title is normalized first, so input such as "ukulele c" selects the "Ukulele_C" branch.
	 * An unknown title logs an error and gets 6 strings whose base tones stay 0.
	 */
	public Instrument(String aTitle) {
		title = normalizeTitle(aTitle);
		if(title.equals("Guitar")) {
			numstrings = 6;
			basetones[0] = -8; // E2
			basetones[1] = basetones[0] + 5; // A2
			basetones[2] = basetones[1] + 5; // D3
			basetones[3] = basetones[2] + 5; // G3
			basetones[4] = basetones[3] + 4; // B3
			basetones[5] = basetones[4] + 5; // E4
		}
		else if(title.equals("Guitalele")) {
			numstrings = 6;
			basetones[0] = -3; // A
			basetones[1] = basetones[0] + 5; // D
			basetones[2] = basetones[1] + 5; // G
			basetones[3] = basetones[2] + 5; // C
			basetones[4] = basetones[3] + 4; // E
			basetones[5] = basetones[4] + 5; // A
		}
		else if(title.equals("Ukulele_C")) {
			// Index 1 is set first because string 0 is tuned above it: 0 + 7 = 7.
			numstrings = 4;
			basetones[1] = 0; // C4
			basetones[0] = basetones[1] + 7; // G4
			basetones[2] = basetones[1] + 4; // E4
			basetones[3] = basetones[2] + 5; // A4
		}
		else if(title.equals("Ukulele_D")) {
			numstrings = 4;
			basetones[1] = 2; // D4
			basetones[0] = basetones[1] + 7; // A4
			basetones[2] = basetones[1] + 4; // F#4
			basetones[3] = basetones[2] + 5; // B4
		}
		else if(title.equals("Ukulele_Bariton")) {
			numstrings = 4;
			basetones[0] = 2; // D3
			basetones[1] = basetones[0] + 5; // G3
			basetones[2] = basetones[1] + 4; // B3
			basetones[3] = basetones[2] + 5; // E4
		}
		else if(title.equals("Mandolin")) {
			numstrings = 4;
			basetones[0] = -5; // G3
			basetones[1] = basetones[0] + 7; // D4
			basetones[2] = basetones[1] + 7; // A4
			basetones[3] = basetones[2] + 7; // E5
		}
		else if(title.equals("Banjo")) {
			numstrings = 5;
			basetones[0] = -5; // G3
			basetones[1] = basetones[0] + 7; // D4
			basetones[2] = basetones[1] + 5; // G4
			basetones[3] = basetones[2] + 4; // B4
			basetones[4] = basetones[3] + 3; // D5
		}
		else if(title.equals("Banjo_Tenor")) {
			numstrings = 4;
			basetones[0] = 0; // C4
			basetones[1] = basetones[0] + 7; // G3
			basetones[2] = basetones[1] + 7; // D4
			basetones[3] = basetones[2] + 7; // A4
		}
		else if(title.equals("Irish_Bouzouki")) {
			numstrings = 4;
			basetones[0] = -5; // G3
			basetones[1] = basetones[0] + 7; // D4
			basetones[2] = basetones[1] + 7; // A4
			basetones[3] = basetones[2] + 5; // D4
		}
		else if(title.equals("Greek_Bouzouki")) {
			numstrings = 4;
			basetones[0] = 0; // C4
			basetones[1] = basetones[0] + 5; // F4
			basetones[2] = basetones[1] + 4; // A4
			basetones[3] = basetones[2] + 5; // D5
		}

		else if(title.equals("Fiddle")) {
			numstrings = 4;
			basetones[0] = -5; // G3
			basetones[1] = basetones[0] + 7; // D4
			basetones[2] = basetones[1] + 7; // A4
			basetones[3] = basetones[2] + 7; // E5
		}
		else if(title.equals("Bass_Guitar")) {
			numstrings = 4;
			basetones[0] = -20; // E1
			basetones[1] = basetones[0] + 5; // A1
			basetones[2] = basetones[1] + 5; // D2
			basetones[3] = basetones[2] + 5; // G2
		}
		else if(title.equals("Bass_5")) {
			numstrings = 5;
			// The low string at index 0 is derived downward from index 1: -20 - 5 = -25.
			basetones[1] = -20; // E1
			basetones[0] = basetones[1] - 5; // B0
			basetones[2] = basetones[1] + 5; // A1
			basetones[3] = basetones[2] + 5; // D2
			basetones[4] = basetones[3] + 5; // G2
		}
		else if(title.equals("Charango")) {
			numstrings = 5;
			basetones[0] = 19;
			basetones[1] = basetones[0] + 5;
			basetones[2] = basetones[1] + 4;
			basetones[3] = basetones[1] - 3;
			basetones[4] = basetones[2] ;
		}
		else if(title.equals("Ronroco")) { //hardshell charango
			numstrings = 5;
			basetones[0] = 14;
			basetones[1] = basetones[0] + 5;
			basetones[2] = basetones[1] + 4;
			basetones[3] = basetones[1] - 3;
			basetones[4] = basetones[2] ;
		}
		else if(title.equals("Mountain_Dulcimer")) {
			// Strings 1 and 2 are a fifth (+7) and an octave (+12) above string 0, not above each
			// other.
			numstrings = 3;
			basetones[0] = 2;
			basetones[1] = basetones[0] + 7;
			basetones[2] = basetones[0] + 12;
		}
		else if(title.equals("Cigar_Box_Guitar")) {
			numstrings = 3;
			basetones[0] = -5;
			basetones[1] = basetones[0] +  7;
			basetones[2] = basetones[0] + 12;
		}
		else if(title.equals("Piano")) {
			// Base tones stay 0 here, and baseToneForString returns 0 for a keyboard anyway.
			isKeyboard = true;
			numstrings = 6;
		}
		else {
			Log.e("SongBook","Unknown instrument " + title);
			numstrings = 6; // guitar as fallback
		}
		// Every instrument starts in standard tuning.
		resetTuning();
	}

	/**
	 * Uses reflection to find an R.string field named exactly like the title. Any failure, such as
	 * a missing field, falls back to the raw title.
	 */
	public static String getLocalizedTitle(Context c, String title) {
		try {
			return c.getString(R.string.class.getField(title).getInt(null));
		} catch (Exception e) {
			Log.v("SongBook","No translation for instrument "+title +" "+e.getLocalizedMessage());
			return title;
		}
	}

	/**
	 * Lowercases with the US locale, capitalizes the first letter, turns spaces into underscores
	 * and capitalizes the letter after each of the first two underscores. For example, "cigar box
	 * guitar" becomes "Cigar_box_guitar", then "Cigar_Box_guitar", then "Cigar_Box_Guitar". An
	 * empty title is returned unchanged.
	 */
	private String normalizeTitle(String aTitle) {
		String result = aTitle.toLowerCase(Locale.US);
		if(result.length() < 1)
			return result;
		result = Character.toUpperCase(result.charAt(0))+result.substring(1);
		result = result.replace(" ", "_");
		int pos = result.indexOf('_');
		if(pos >= 0 && pos+1 < result.length())
			result = result.substring(0, pos) + "_" + Character.toUpperCase(result.charAt(pos+1)) + result.substring(pos+2);
		// The search starts after the first underscore. If there was none, pos is -1, so the
		// search scans from 0 and again finds nothing.
		pos = result.indexOf('_', pos+1);
		return pos < 0 || pos+1 >= result.length() ? result : result.substring(0, pos) + "_" + Character.toUpperCase(result.charAt(pos+1)) + result.substring(pos+2);
	}

	private static final String assetSuffix = ".pdb";

	/**
	 * Instrument names are the root asset file names ending in .pdb, with the suffix stripped and
	 * sorted case-insensitively. If listing the assets fails, the error is logged and an empty
	 * list is returned.
	 */
	public static List<String> getInstruments(AssetManager assets) {
		List<String> result = new ArrayList<String>();

		try {
			for(String asset : assets.list("")) {
				if(asset.endsWith(assetSuffix))
					result.add(asset.substring(0, asset.length()-assetSuffix.length()));
			}
		} catch (IOException e) { Log.e("SongBook","Error listing instruments", e); }

		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return object1.compareToIgnoreCase(object2);
			}
		});

		return result;
	}

	/**
	 * Writes the tuning line first, only when detuned. Then it writes one line per editable or
	 * favorite chord; plain builtin chords are not saved. When there is nothing to save, the file
	 * is deleted, so the next loadDefines finds nothing.
	 */
	public void saveDefines() {
		StringBuffer text = new StringBuffer();
		if(isDetuned())
			text.append(saveTuning());
		for(Chord chord : allChords())
			if(chord.editable || chord.favorite) {
				text.append(chord.toString());
				text.append('\n');
			}
		File defineFile = new File(Songs.getSongBookPath(), title + ".chords.txt");
		if(text.length() != 0) {
			Log.v("SongBook","Saving user defined chords to " + defineFile);
			try (FileOutputStream os = new FileOutputStream(defineFile)) {
				os.write(text.toString().getBytes("UTF8"));
			} catch (IOException e) {
				Log.e("SongBook","Error writing " + defineFile, e);
			}
		} else {
			defineFile.delete();
		}
	}

	/**
	 * Reads the file saveDefines writes. A "#" line sets the tuning only while the instrument is
	 * in standard tuning; otherwise it goes to the Chord parser like any other line. Parsed chords
	 * with an empty or null title are dropped, and the rest are marked editable.
	 */
	public List<Chord> loadDefines() {
		List<Chord> result = new ArrayList<Chord> ();
		File defineFile = new File(Songs.getSongBookPath(), title + ".chords.txt");
		if(defineFile.exists()) {
			Log.v("SongBook","Loading user defined chords from " + defineFile);
			String contents = Util.readFileWithGuessedEncoding(defineFile);
			for(String line : Util.allLines(contents)) {
				if(line.startsWith("#") && !isDetuned())
					loadTuning(line);
				else {
					Chord chord = new Chord(line);
					if(chord.title != null && chord.title.length() != 0) {
						chord.editable = true;
						result.add(chord);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the whole asset into memory and parses it as a PalmDatabase. Each record of at least
	 * two bytes that does not start with one of the two header markers becomes a chord: the first
	 * MAXSTRINGS bytes are fret values per string, and the title starts at byte 8. Errors are
	 * logged and swallowed, keeping any chords already added.
	 */
	private void loadAsset(AssetManager assets) {
		String filename = title + assetSuffix;
		Log.v("SongBook","Importing asset " + filename);
		try {
			InputStream is = assets.open(filename);
			// available() is taken as the full asset size. The loop below is needed because read
			// may deliver fewer bytes per call.
			int length = is.available();
			byte[] bytes = new byte[length];
			int offset = 0;
			int thisBatch;
			while (offset < length) {
				thisBatch = is.read(bytes, offset, length - offset);
				if(thisBatch < 0)
					break;
				offset += thisBatch;
			}
			// A short read is turned into an exception and handled by the catch below.
			if(offset < length)
				throw new IOException("Could not read all " + length + " bytes");
			is.close();

			PalmDatabase pdb = new PalmDatabase();
			if(!pdb.load(bytes))
				throw new Exception("Not a valid Palm database");
			if(pdb.size() < 1)
				throw new Exception("Not a valid Palm database");
			int count = 0;
			for(int i = 0; i < pdb.size(); i++) {
				byte[] data = pdb.getPalmRecord(i).getData();
				if(data.length < 2)
					continue;
				if(data[0] == (byte)0xFE || data[0] == (byte)0xCE) // header
					continue;

				Chord chord = new Chord();
				for(int j = 0; j < Chord.MAXSTRINGS; j++)
					chord.strings[j] = data[j];
				chord.title = PalmDatabase.stringFromBytes(data, 8, data.length-8);
				addChord(chord);
				count++;
			}
			Log.v("SongBook","Loaded " + count + " chords for instrument " + title);
		} catch(Exception e) {
			Log.v("SongBook","Error loading instrument " + filename, e);
		}
	}

	/**
	 * Returns the live list stored in the map, so the removal, sort and insertion below change the
	 * stored chords too. Before loading has finished, a fresh empty list is returned instead.
	 */
	public List<Chord> chordsForTitle(String aTitle) {
		if(!loadFinished())
			return new ArrayList<Chord>();
		
		aTitle = Chord.canonicalName(aTitle);
		List<Chord> result = chordsByTitle.get(aTitle);
		if(result == null)
			return new ArrayList<Chord>();
		// An auto chord fingered for an earlier tuning goes; the one for this tuning is added below.
		result.removeIf(c -> c.autotuned && !c.favorite);
		// Order: favorites first, then builtin before editable, then lowest maxFret, then fewest
		// muted strings. For example, two builtin chords with maxFret 3 and 3 are ordered by muted
		// count, 0 before 1.
		Collections.sort(result, new Comparator<Chord>() {
			@Override
			public int compare(Chord lhs,Chord rhs) {
				if(lhs.favorite && !rhs.favorite)
					return -1;
				if(!lhs.favorite && rhs.favorite)
					return 1;

				if(lhs.editable && !rhs.editable)
					return 1;
				if(!lhs.editable && rhs.editable)
					return -1;

				int l = lhs.maxFret();
				int r = rhs.maxFret();
				if(l != r)
					return l - r;
				int lm = lhs.numMuted();
				int rm = rhs.numMuted();
				return lm - rm;
			}
		});
		// While detuned, the first chord that is neither favorite nor editable is refingered for
		// the current tuning. The result is inserted at that chord's index, ahead of it, unless
		// the list already holds the same fingering, compared by toString.
		if(isDetuned() && result.size() > 0) {
			Chord c = null;
			// i is kept after the loop so the insertion lands at the index of the chosen chord.
			int i = 0;
			for(i = 0; i < result.size(); i++) 
				if(!result.get(i).favorite && !result.get(i).editable) {
					c = result.get(i);
					break;
				}
			if(c != null)
				c = automaticTunedChordForChord(c);
			if(c != null) {
				String cs = c.toString();
				boolean hasChord = false;
				for(Chord result_chord : result) {
					if(result_chord.toString().equals(cs)) {
						hasChord = true;
						break;
					}
				}
				if(!hasChord)
					result.add(i, c);
			}
		}
		return result;
	}

	/**
	 * Removes the first chord under the same canonical name whose fingering matches, and returns
	 * whether one was removed.
	 */
	public boolean removeBuiltinChord(Chord chord) {
		String key = Chord.canonicalName(chord.title);
		List<Chord> chords = chordsByTitle.get(key);
		if(chords != null) {
			for(Chord aChord : chords)
				if(aChord.matchFingering(this,chord)) {
					chords.remove(aChord);
					return true;
				}
		}
		return false;
	}

	@Nullable
	public Chord automaticTunedChordForChord(Chord chord) {
		Set<Integer> wantTones = chord.baseTones(this);

		Chord result = new Chord();
		result.autotuned = true;
		result.title = chord.title;
		// Records the wanted tone each string plays, with -1 for a muted string.
		int[] fretTones = new int[Chord.MAXSTRINGS]; 
		for(int i = 0; i < numstrings; i++) {
			result.strings[i] = Chord.MUTED;
			fretTones[i] = -1;
		}
		for(int tone : wantTones) {
			int missingTone = tone;
			for(int i = 0; i < numstrings; i++) {
				int baseTone = baseToneForString(i) + deltatuning[i]; // string i, not the one shown at i
				while(missingTone < baseTone) missingTone += 12;
				while(missingTone >= baseTone + 12) missingTone -= 12;
				int fret = missingTone - baseTone;
				// lower frets are preferred
				if(fret <= 5 && (result.strings[i] == Chord.MUTED || result.strings[i] > fret)) {
					result.strings[i] = fret;
					fretTones[i] = tone;
				}
			}
		}
		// make sure each tone is played at least once
		for(int tone : wantTones) {
			int count = 0;
			for(int i = 0; i < numstrings; i++)
				if(fretTones[i] == tone)
					count++;
			if(count == 0) {
				int missingTone = tone;
				for(int i = numstrings-1; i >= 0; i--) {
					int baseTone = baseToneForString(i) + deltatuning[i];
					while(missingTone < baseTone) missingTone += 12;
					while(missingTone >= baseTone + 12) missingTone -= 12;
					int fret = missingTone - baseTone;
					if(fret <= 5) {
						int otherTone = fretTones[i];
						count = 0;
						for(int j = 0; j < numstrings; j++)
							if(fretTones[j] == otherTone)
								count++;
						if(count >= 2) { // the replaced tone is still played on another string
							result.strings[i] = fret;
							fretTones[i] = tone;
							break;
						}
					}
				}
			}
		}
		for(int tone : wantTones) {
			int count = 0;
			for(int i = 0; i < numstrings; i++)
				if(fretTones[i] == tone)
					count++;
			if(count == 0) {
				Log.d(getClass().getSimpleName(),"No auto-chord for tuning " + currentTuningString() + " and chord " + chord);
				return null;
			}
		}
		return result;
	}

	/**
	 * Checks that the name is a valid chord and that its canonical name is a map key. This does
	 * not wait for loading, so it can return false while the load is still running.
	 */
	public boolean isChord(String name) {
		if(!Chord.isValidChord(name))
			return false;
		name = Chord.canonicalName(name);
		return chordsByTitle.get(name) != null;
	}

	/**
	 * Synchronized, and creates a key's list on first use. Adding the same chord twice stores it
	 * twice.
	 */
	public synchronized void addChord(Chord aChord) {
		String key = Chord.canonicalName(aChord.title);
		List<Chord> chords = chordsByTitle.get(key);
		if(chords == null) {
			chords = new ArrayList<Chord>();
			chordsByTitle.put(key, chords);
		}
		chords.add(aChord);
	}
	
	/**
	 * List.remove drops the first element that Chord's equals matches; an unknown key is ignored.
	 */
	public void removeChord(Chord aChord) {
		String key = Chord.canonicalName(aChord.title);
		List<Chord> chords = chordsByTitle.get(key);
		if(chords != null)
			chords.remove(aChord);
	}
	
	/**
	 * Returns a new flat list. Changing the list leaves the map alone, but the Chord objects are
	 * shared.
	 */
	public List<Chord> allChords() {
		List<Chord> result = new ArrayList<Chord>();
		for(List<Chord> chords : chordsByTitle.values())
			result.addAll(chords);
		return result;
	}
	
	@SuppressLint("StaticFieldLeak")
	public void loadInBackground(final Context ctx, final String originalUserTuning) {
		loadTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				Log.v("SongBook","start loading chords");
				loadAsset(ctx.getAssets());
				List<Chord> defines = loadDefines();
				for(Chord chord : defines) {
					if(chord.favorite && removeBuiltinChord(chord)) // just ignore the fact, that we know, its builtin
						chord.editable = false;
					addChord(chord);
				}
				if(originalUserTuning != null)
					loadTuning("# " + originalUserTuning);
				Log.v("SongBook","finished loading chords");
				return new Object();
			}
			@Override
			protected void onPostExecute(Object result) {
				Log.v("SongBook","Finished loading instrument " + title);
				loadTask = null;
				if(onInstrumentLoaded != null)
					onInstrumentLoaded.onInstrumentLoaded();
			}
		}.execute();
	}

	/**
	 * Polls every 100 ms until the task is gone or finished. An interruption is logged and waiting
	 * continues.
	 */
	public void waitUntilLoadFinished() {
		while(true) {
			AsyncTask<Object,Object,Object> task = loadTask;
			if(task == null || task.getStatus() == AsyncTask.Status.FINISHED)
				return;
			try {
				Log.v("SongBook","Waiting for loadInBackground instrument " + title + " to finish");
				Thread.yield();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.v("SongBook","waiting for instrument load interrupted",e);
			}
		}
	}
	
	public boolean loadFinished() {
		// The field is read once so the null check and the status call see the same task.
		AsyncTask<Object,Object,Object> task = loadTask;
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Sorts canonical names by Chord.tone, then alphabetically when the tones are equal. Before
	 * loading has finished, an empty list is returned.
	 */
	public List<String> chordTitles() {
		if(!loadFinished())
			return new ArrayList<String>();
		
		List<String> result = new ArrayList<String>(chordsByTitle.keySet());
		Collections.sort(result, new Comparator<String>() { // for lack of a better idea, sort by base tone
			@Override
			public int compare(String lhs,String rhs) {
				int l = Chord.tone(lhs);
				int r = Chord.tone(rhs);
				return l != r ? l - r : lhs.compareTo(rhs);
			}
		});
		return result;
	}
	
	public boolean isKeyboard() {
		return isKeyboard;
	}

	public int baseToneForString(int idx) {
	  if(isKeyboard)
		  return 0;
	  else
		  return basetones[idx];
	}
	
	/**
	 * The flipped index is also used for deltatuning, so display position 0 on a left-handed
	 * guitar reports string 5 with its own retuning.
	 */
	public int toneForString(int idx) {
		// For left-handed display idx counts from the other side.
		if(Prefs.leftHandedChordDisplay)
			idx = numstrings - idx - 1;
		return baseToneForString(idx) + deltatuning[idx];
	}

	/**
	 * Joins the tuned note name of each string in display order, spelled in Latin or German naming
	 * when the prefs ask for it. For a keyboard the result is empty.
	 */
	public String currentTuningString() {
		StringBuffer result = new StringBuffer();

		Prefs prefs = Main.getPrefs();
		if(isKeyboard)
			return result.toString();
		
		for(int i = 0; i < numstrings; i++) {
			if(result.length() != 0)
				result.append(" ");
			String tone = Chord.titleForTone(toneForString(i));
			if(prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN)
				tone = Chord.latinChordNameForChord(tone);
			else if(prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN)
				tone = Chord.germanChordNameForChord(tone);
			result.append(tone);
		}
		return result.toString();
	}

	public void setDelta(int value, int idx) {
		deltatuning[idx] = value;
	}

	public int getDelta(int i) {
		return deltatuning[i];
	}
	
	/**
	 * Only the first numstrings deltas count.
	 */
	public boolean isDetuned() {
		for(int i = 0; i < numstrings; i++)
			if(deltatuning[i] != 0)
				return true;
		return false;
	}

	public void resetTuning() {
		for(int i = 0; i < numstrings; i++)
			deltatuning[i] = 0;
	}

	/**
	 * Produces "# " followed by the tuned note names in physical string order and a trailing
	 * newline, the format loadTuning reads. In standard tuning it returns an empty string.
	 */
	public String saveTuning() {
		if(!isDetuned())
			return "";
		String result = "# ";
		for(int i = 0; i < numstrings; i++) {
			if(i != 0)
				result += " ";
			result += Chord.titleForTone(baseToneForString(i) + deltatuning[i]);
		}
		result += "\n";
		return result;
	}

	/**
	 * Needs "#" first and at least numstrings names after it, split on single whitespace
	 * characters. Extra spaces yield empty parts, which leave that string's delta at 0, as does
	 * any name not starting with A–H. Each tone is folded to within 6 semitones of the open tone;
	 * for example, tone 2 on base -8 becomes -10, a delta of -2.
	 */
	public boolean loadTuning(String tuningString) {
		String[] parts = tuningString.split("\\s");
		if(parts.length < numstrings + 1 || !parts[0].equals("#"))
			return false;
		for(int i = 0; i < numstrings; i++)
			deltatuning[i] = 0;
		for(int i = 0; i < numstrings; i++) {
			String s = parts[i + 1];
			if(s.length() > 0 && s.charAt(0) >= 'A' && s.charAt(0) <= 'H') {
				int t = Chord.tone(s);
				int b0 = baseToneForString(i);
				while(t > b0 + 6)
					t -= 12;
				while(t < b0 - 6)
					t += 12;
				deltatuning[i] = t - b0;
			}
		}
		return true;
	}

	/**
	 * Chords that are temp, editable, favorite or auto-tuned are returned unchanged, as is any
	 * chord in standard tuning. Otherwise each fret is lowered by the string's delta, wrapping
	 * negative values up by 12. Strings more than 5 frets above mi are then muted; for example,
	 * open with delta +2 gives -2 + 12 = 10, and with mi = 2 that string is muted since 10 > 7.
	 */
	public Chord tunedChordForChord(Chord chord) {
		if(chord.temp || chord.editable || chord.favorite || chord.autotuned) // user defined, favorite or temp chord
			return chord;
		if(!isDetuned())
			return chord;
		Chord result = new Chord();
		result.title = chord.title;
		result.bounds = chord.bounds;
		result.editable = chord.editable;
		result.temp = chord.temp;
		result.selected = chord.selected;
		int mi = 0;
		for(int i = 0; i < numstrings; i++) {
			int fret = chord.strings[i];
			if(fret == Chord.MUTED)
				result.strings[i] = Chord.MUTED;
			else {
				// STRING15ESCAPED stands for fret 15 in the strings array, so it is unpacked
				// before arithmetic and packed again before storing.
				if(fret == Chord.STRING15ESCAPED)
					fret = 15;
				fret -= deltatuning[i];
				if(fret < 0)
					fret += 12;
				if(mi == 0 || (fret != 0 && mi > fret))
					mi = fret;
				if(fret == 15)
					fret = Chord.STRING15ESCAPED;
				result.strings[i] = fret;
			}
		}
		if(mi != 0)
			for(int i = 0; i < numstrings; i++) {
				int fret = result.strings[i];
				if(fret != Chord.MUTED) {
					if(fret == Chord.STRING15ESCAPED)
						fret = 15;
					if(fret > mi + 5)
						fret = Chord.MUTED;
					else if (fret == 15)
						fret = Chord.STRING15ESCAPED;
					result.strings[i] = fret;
				}
			}
		return result;
	}
}
