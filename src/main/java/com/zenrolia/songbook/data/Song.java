/*
 * Holds one song as ChordPro-style text plus its optional file, rereading the file only when its
 * timestamp changes and deriving title, subtitle, key, capo, tempo, tags and other metadata from
 * {name:value} controls inside the text. Setters rewrite the text through the static control
 * helpers (controlValue, replaceControlValue, addControlValue), so a change reaches disk only when
 * save runs. Transposition and Nashville-number conversion handle grid blocks first and then
 * inline [chord] markers, carrying a running offset because replacements change lengths. A tab
 * converter merges chord lines above lyric lines into inline chords, and the cache fields must be
 * cleared whenever the text changes.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.midi.MidiEvent;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Most metadata lives in the text itself, so getters parse the text on each call unless a cache
 * field (cachedTags, key, cachedTitleSubtitleCondensed) holds a result.
 */
public class Song {
    /**
     * Upper end of the tempo scale: playingTimeFromTempo maps tempo linearly onto a scroll speed,
     * and tempoForPlayingTime maps back using the same bounds.
     */
    private final static float MAXTEMPO = 400;
    /**
     * Lower end of the tempo scale; tempo 1 gives the slowest scroll factor, 0.01 before zoom.
     */
    private final static float MINTEMPO = 1;
    /**
     * Built lazily by getTags; null means "parse again", so every tag edit and resetCachedvalues
     * set it to null.
     */
    private Set<String> cachedTags;
    private String subtitle;
    /**
     * Filled by getTitleSubtitleReferenceCondensed and cleared only in refreshTitleSubtitle.
     */
    private String cachedTitleSubtitleCondensed = null; // Speed up condensed title construction
    private String title;
    /**
     * Name of the folder holding the file, or empty when the file lies directly in the song book
     * folder; getUniqueDefaultPath uses it to pick the save directory.
     */
    public String category;

    // Improve performance and avoid refresh of file for getters
    private long lastModified = 0;

    /**
     * Markers of the ChordPro syntax the parsers below rely on: '#' starts a comment line, [..]
     * holds an inline chord and {..} a control.
     */
    public static final char COMMENT = '#';
    public static final char STARTOFCHORD = '[';
    public static final String STARTOFCHORDSTR = "[";
    public static final char ENDOFCHORD = ']';
    public static final String ENDOFCHORDSTR = "]";
    public static final char STARTOFCONTROL = '{';
    public static final char ENDOFCONTROL = '}';

    public String text;
    /**
     * Cached result of getKey; null means "derive again". save and resetCachedvalues clear it, and
     * setKey overwrites it.
     */
    public String key;    // needed for performance
    public File path;     // null if not saved yet

    /**
     * Used by the static isChordpro(String), which sets text directly on a throwaway instance.
     */
    public Song() {
    }

    /**
     * Sets only path and category; text stays null until refresh reads the file. Example: a file
     * in a subfolder "Rock" of the song book gives category "Rock", one directly in the song book
     * gives "". A PDF passed here is only logged and the object is still built.
     */
    public Song(File f) {
        if (PDFSong.isPDF(f) && !(this instanceof PDFSong)) {
            Log.e(getClass().getSimpleName(), "PDFs need to created as PDFSong");
        }

        path = f;
        if (f != null) {
            // compareTo returning 0 means the parent is the song book folder itself.
            if (f.getParentFile().compareTo(Songs.getSongBookPath()) == 0) {
                category = "";
            } else {
                category = f.getParentFile().getName();
            }
        }
    }

    /**
     * The first call reads the file because lastModified is still 0; readSong stores the file's
     * timestamp, so later calls do nothing until the file changes on disk. Reads slower than 50 ms
     * are logged as a warning.
     */
    public void refresh() {
        long s = System.currentTimeMillis();
        if (path != null && (lastModified == 0 || path.lastModified() != lastModified)) { // only if the file changed
            // Drops the cached key and tags so they are derived from the new text rather than the
            // old one.
            resetCachedvalues();
            text = readSong();
            refreshTitleSubtitle();
            if ((System.currentTimeMillis() - s) > 50) {
                Log.w(getClass().getSimpleName(), "Refreshing " + path + " took " + (System.currentTimeMillis() - s) + " ms");
            }
        }
    }

    /**
     * Checksum of the text's UTF-8 bytes, or 0 for a song with no text; the catch falls back to
     * the platform default encoding.
     */
    public long crc() {
        if (text == null) {
            return 0;
        }
        CRC32 c = new CRC32();
        try {
            c.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            c.update(text.getBytes());
        }
        return c.getValue();
    }

    /**
     * Title fallback chain: {title:} or {t:} control, then the first non-empty line not starting
     * with '#', then the file name up to its first dot, then "Song", so the title is never empty
     * afterwards. When text is null, the subtitle keeps its previous value. Example: a file "My
     * Song.v2.pro" with no usable line gives "My Song".
     */
    public void refreshTitleSubtitle() {
        cachedTitleSubtitleCondensed = null;
        if (text != null) {
            this.title = Song.controlValue(text, "title", "t");
            this.subtitle = Song.controlValue(text, "subtitle", "st", "artist");
        }

        // No title control: use the first non-comment, non-empty line as title
        if (TextUtils.isEmpty(title) && text != null) {
            // A line starting with '#' is a comment and is skipped even when it is the only
            // content.
            for (String l : Util.allLines(text)) {
                if (!l.startsWith("#") && l.trim().length() != 0) {
                    title = l.trim();
                    // Removes a byte order mark (U+FEFF) that a file may start with, so it does
                    // not end up as the title's first character.
                    if (title.length() > 0 && title.charAt(0) == '\uFEFF') {
                        title = title.substring(1);
                    }
                    break;
                }
            }
        }
        // still empty? Take base name without suffix
        if (TextUtils.isEmpty(title) && path != null) {
            title = path.getName();
            // Cuts at the first dot, so everything after it is dropped, not only the last suffix.
            if (title.contains(".")) {
                title = title.substring(0, title.indexOf("."));
            }
        }
        // still empty?
        if (TextUtils.isEmpty(title)) {
            title = "Song";
        }
    }

    /**
     * The greedy (.*\{) prefix with DOTALL makes the regex match the last "{title:" or "{t:"
     * control in the text, in any letter case, and only its value up to the next '}' is replaced.
     * quoteReplacement keeps '$' and '\' in the new title literal. Without such a control the
     * first line is overwritten instead. The cached title is re-derived afterwards.
     */
    public void changeTitle(String newTitle) {
        if (text.matches("(?is)(.*\\{)(title|t):(.*?)(\\}.*)")) {
            text = text.replaceFirst("(?is)(.*\\{)(title|t):(.*?)(\\}.*)", "$1$2:" + Matcher.quoteReplacement(newTitle) + "$4");
        } else {
            // Use first line
            List<String> lines = Util.allLines(text);
            if (lines.size() > 0) {
                lines.set(0, newTitle);
            }
            text = TextUtils.join("\n", lines);
        }
        refreshTitleSubtitle();
    }

    /**
     * Stores the timestamp before reading, so refresh can compare against it later.
     */
    private String readSong() {
        resetCachedvalues();
        lastModified = path.lastModified();
        return Util.readFileWithGuessedEncoding(path);
    }


    /**
     * Writes the text as UTF-8 and returns false for null text or a write error. A new song first
     * gets a path from getUniqueDefaultPath, so after a successful call isNew is false. The key
     * cache is cleared so getKey derives it again from the saved text.
     */
    protected boolean save() {
        if (text == null) {
            return false;
        }
        if (path == null) {
            path = getUniqueDefaultPath();
        }
        Log.v("SongBook", "Saving song " + this + " to " + path);

        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF8"));
        } catch (IOException e) {
            Log.e("SongBook", "Error writing " + path, e);
            return false;
        }
        key = null;
        return true;
    }

    /**
     * Uploads through DirectorySync only after the local write succeeded; a failed write returns
     * false and nothing is uploaded.
     */
    public boolean save(Context ctx) {
        if (!save()) {
            return false;
        }
        DirectorySync.uploadFile(Main.getPrefs(App.getContext()).songBookPath, path);
        return true;
    }

    /**
     * Picks the category subfolder when it exists as a directory, else the song book root, and
     * builds the name "title - subtitle.pro" with the characters : / | " \ * ? ~ < > removed.
     * Example: title "A/B: Live", subtitle "Band" gives "AB Live - Band.pro", which
     * Util.getUniqueDefaultPath receives with the directory.
     */
    private File getUniqueDefaultPath() {
        File dir = Songs.getSongBookPath();
        if (category != null && category.length() != 0) {
            dir = new File(dir, category);
        }
        if (!dir.isDirectory()) {
            dir = Songs.getSongBookPath();
        }

        // Re-derives title and subtitle from the current text so the file name matches what is
        // being saved.
        refreshTitleSubtitle();
        StringBuffer filename = new StringBuffer();
        filename.append(title);
        if (subtitle != null && subtitle.length() != 0) {
            if (filename.length() != 0) {
                filename.append(" - ");
            }
            filename.append(subtitle);
        }
        if (filename.length() == 0) {
            filename.append("Song");
        }

        return (Util.getUniqueDefaultPath(dir, filename.
                                          toString().
                                          replace(":", "").
                                          replace("/", "").
                                          replace("|", "").
                                          replace("\"", "").
                                          replace("\\", "").
                                          replace("*", "").
                                          replace("?", "").
                                          replace("~", "").
                                          replace("<", "").
                                          replace(">", "") + ".pro"));
    }

    /**
     * Returns "" rather than null so callers can use the result directly.
     */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        return "";
    }

    /**
     * Returns "" rather than null, which getTitleSubtitleReference relies on when it tests the
     * length.
     */
    public String getSubTitle() {
        if (subtitle != null) {
            return subtitle;
        }
        return "";
    }

    /**
     * Order: cached value, then the {key:} control, then the first inline [..] chord reduced to
     * Chord.chordBase with "m" appended when Chord.isMinor says so. A song without key control and
     * without a complete [..] pair yields null, and null is not cached, so each later call
     * searches again.
     */
    public String getKey() {
        if (key != null) {
            return key;
        }

        if (text == null) {
            return null;
        }
        key = controlValue(text, "key");
        if (key != null) {
            return key;
        }

        int start = text.indexOf(STARTOFCHORD);
        if (start < 0) {
            return null;
        }
        int end = text.indexOf(ENDOFCHORD, start + 1);
        if (end < 0) {
            return null;
        }
        // The raw chord text is stored in key only briefly; it is replaced by the base plus
        // optional "m" before returning.
        key = text.substring(start + 1, end);
        String base = Chord.chordBase(key);
        if (Chord.isMinor(key)) {
            base = base + "m";
        }
        key = base;
        return key;
    }

    /**
     * Rewrites the first {key:} control, or inserts one after title/subtitle, and caches the new
     * key at once so getKey does not reparse.
     */
    public void setKey(String key) {
        text = replaceControlValue(text, "key", key);
        this.key = key;
    }


    /**
     * Looks the value up per user, then per instrument, then plain (see controlUserValue); a
     * missing or non-numeric value gives capo 0.
     */
    public int getCapo() {
        String cs = controlUserValue(text, "capo");
        if (cs == null) {
            return 0;
        }
        try {
            return Integer.parseInt(cs);
        } catch (NumberFormatException e) {
            Log.e(getClass().getSimpleName(), "Invalid capo " + cs, e);
            return 0;
        }
    }

    /**
     * Capo 0 removes every {Capo: n} control, in any letter case, together with one preceding
     * newline and the whitespace before it. Any other value replaces the first {capo:} control,
     * found case-insensitively, or adds one.
     */
    public void setCapo(int capo) {
        if (capo == 0) {
            text = text.replaceAll("(?i)\\n?\\s*\\" + STARTOFCONTROL + "Capo:\\s*\\d+" + "\\s*\\" + ENDOFCONTROL, "");
        } else {
            text = replaceControlValue(text, "Capo", String.valueOf(capo));
        }
    }

    /**
     * Same as setCapo(int) but for the control "Capo-<user>"; Pattern.quote makes regex characters
     * in the user name match literally.
     */
    public void setCapo(int capo, String user) {
        String capoTag = "Capo-" + user;
        if (capo == 0) {
            text = text.replaceAll("(?i)\\n?\\s*\\" + STARTOFCONTROL + Pattern.quote(capoTag) + ":\\s*\\d+" + "\\s*\\" + ENDOFCONTROL, "");
        } else {
            text = replaceControlValue(text, capoTag, String.valueOf(capo));
        }
    }

    // Tuning: E A D G B E (Standard)
    // {tuning: E A D G B E}
    public String getTuning() {
        // Like capo, looked up per user, then per instrument, then plain.
        String ts = controlUserValue(text, "tuning");
        if (ts == null) {
            return null;
        }

        // Needs at least four whitespace-separated parts: "E A D G B E" splits into 6 and is
        // returned, "Drop D" splits into 2 and gives null.
        if (ts.split("\\s").length < 4) {
            return null;
        }

        return ts;
    }

    /**
     * An unsaved song reports the current time; otherwise the file timestamp is read once and
     * reused. A file whose timestamp reads as 0 is read again on the next call.
     */
    public Date getDate() {
        if (path == null) {
            return new Date();
        }
        if (lastModified != 0) {
            return new Date(lastModified);
        }
        lastModified = path.lastModified();
        return new Date(lastModified);
    }

    /**
     * Semitone difference from this song's key to the next song's key, possibly negative. The next
     * song's key field is read directly rather than through getKey, so it counts only when that
     * song's key was already cached; otherwise the result is 0.
     */
    public int transposeForPlaylistkey(Song nextSong) {
        if (nextSong == null || nextSong.key == null) {
            return 0;
        }
        if (this.getKey() == null) {
            return 0;
        }
        int currentChordTone = Chord.tone(this.getKey());
        return Chord.tone(nextSong.key) - currentChordTone;
    }

    // Transpose key of this song and provide correct notes in the key
    public String keyForTranspose(int halftones, char accidentalTransposeHint) {
        if (this.getKey() == null) {
            return null;
        }
        int oldKey = Chord.tone(this.getKey());
        char accidental = accidentalTransposeHint;
        if (accidental == 0) {
            if (Chord.isFlatTone(oldKey + halftones, Chord.isMinor(this.getKey()))) {
                accidental = 'b';
            } else {
                accidental = '#';
            }
        }
        return Chord.transpose(this.getKey(), halftones, accidental);
    }

    /**
     * Replaces only the first {musicpath:} control; further ones are kept and still returned by
     * getMusicPaths.
     */
    public void setMusic(String music) {
        text = replaceControlValue(text, "musicpath", music);
    }

    public String getMusic() {
        return controlValue(text, "musicpath");
    }

    // All music paths, one per entry
    public List<String> getMusicPaths() {
        return controlValues(text, "musicpath");
    }

    /**
     * Reads {tempo-android:} as an integer; a missing or unparsable value gives 0. controlValue
     * already trims, so surrounding spaces do not break parsing.
     */
    public int getTempo() {
        String t = controlValue(text, "tempo-android");
        if (t == null) {
            return 0;
        }
        try {
            return Integer.valueOf(t);
        } catch (NumberFormatException e) {
            Log.v("SongBook", "Invalid tempo " + t);
            return 0;
        }
    }

    public void setTempo(int t) {
        text = replaceControlValue(text, "tempo-android", String.valueOf(t));
    }

    /**
     * Same pattern as getTempo for the {metronome:} control.
     */
    public int getTempoMetronome() {
        String t = controlValue(text, "metronome");
        if (t == null) {
            return 0;
        }
        try {
            return Integer.valueOf(t);
        } catch (NumberFormatException e) {
            Log.v("SongBook", "Invalid metronome tempo " + t, e);
            return 0;
        }
    }


    public void setTempoMetronome(int t) {
        text = replaceControlValue(text, "metronome", String.valueOf(t));
    }

    /**
     * A control for this device model ("zoom-android-" + Build.MODEL) wins over the generic
     * "zoom-android"; 0 means no zoom is stored. Negative values count by their absolute value and
     * anything below 0.05 is raised to 0.05, so "-0.01" gives 0.05 and "1.5" gives 1.5.
     */
    public float getZoom() {
        String s = controlValue(text, "zoom-android-" + Build.MODEL);
        if (s == null) {
            s = controlValue(text, "zoom-android");
        }
        if (s == null) {
            return 0;
        }
        try {
            return (float) Math.max(0.05, Math.abs(Float.valueOf(s)));
        } catch (NumberFormatException e) {
            Log.v("SongBook", "Invalid zoom factor " + s, e);
            return 0;
        }
    }

    /**
     * Writes only the device-model control, so other devices keep their own zoom.
     */
    public void setZoom(float z) {
        text = replaceControlValue(text, "zoom-android-" + Build.MODEL, String.valueOf(Math.abs(z)));
    }

    /**
     * Collects all {midi:} values of the winning level (user, instrument or plain) and joins them
     * with commas into one string for MidiEvent.midiEventsFromString. Example: {midi: a} and
     * {midi: b} give "a,b"; no controls give an empty string.
     */
    public MidiEvent[] midiEventsToSend() {
        String midiEventsStr = TextUtils.join(",", controlUserValues(text, "midi"));
        if (midiEventsStr == null) {
            return null;
        }
        return MidiEvent.midiEventsFromString(midiEventsStr);
    }

    /**
     * Uses only the first {midi-index:} control, unlike midiEventsToSend which joins all of them.
     */
    public MidiEvent[] midiEventsToSelect() {
        String midiEventsStr = controlValue(text, "midi-index");
        if (midiEventsStr == null) {
            return null;
        }
        return MidiEvent.midiEventsFromString(midiEventsStr);
    }

    /**
     * Finds the first {time:} or {duration:} control holding minutes:seconds, optionally after a
     * time signature; {time: 4/4 6:45} gives 6*60 + 45 = 405. Names must be lowercase with the
     * colon right after the name, and a control without minutes:seconds, such as {time: 3/4}, is
     * not matched and gives 0.
     */
    public int getPlayingTime() {  // in seconds
        if (text == null) {
            return 0;
        }
        // time {time: 4/4 6:45} or {duration: 8:10}
        Pattern r = Pattern.compile("\\{(?:time|duration):\\s*(?:\\d+/\\d+\\s+)?(\\d+):(\\d+)\\s*\\}");
        Matcher m = r.matcher(text);
        if (m.find()) {
            try {
                // The groups hold digits only, so parsing fails only for a number too large for
                // int.
                int minutes = Integer.valueOf(m.group(1));
                int seconds = Integer.valueOf(m.group(2));
                return minutes * 60 + seconds;
            } catch (NumberFormatException e) {
                Log.v("SongBook", "Invalid playing time", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    // {time: 3/4 2:30} -> 3
    public int metronomeTicksPerBar() {
        if (text == null) {
            return 0;
        }
        // The value is n/m, optionally followed by a playing time. Example: {time: 6/8} gives 6
        // ticks per bar.
        Pattern r = Pattern.compile("\\{(?:time):\\s*(\\d+)\\/(\\d+)(?:\\s+\\d+:\\d+)?\\s*\\}");
        Matcher m = r.matcher(text);
        if (m.find()) {
            try {
                // group 2 contains the note value for the tick: 1/4 = 4, 1/8 = 8, ..
                return Integer.valueOf(m.group(1));
            } catch (NumberFormatException e) {
                Log.v("SongBook", "Invalid metronomeTicksPerBar", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Formats seconds as m:ss with no locale, e.g. 405 gives "6:45". An existing {duration:} is
     * rewritten; otherwise the last {time:} value containing ':' is replaced as a whole by the new
     * string, and without one a new {time:} control is added after title/subtitle.
     */
    public void setPlayingTime(int sec) {
        int minutes = sec / 60;
        int seconds = sec % 60;
        String timeString = String.format((Locale) null, "%d:%02d", minutes, seconds);
        if (Song.controlValue(text, "duration") != null) {
            text = Song.replaceControlValue(text, "duration", timeString);
        } else {
            // Is this a ChordPro time?
            String time = "";
            List<String> songTimes = Song.controlValues(text, "time");
            // The loop keeps overwriting time, so the last matching control wins.
            for (String t : songTimes) {
                if (t.contains(":")) {
                    time = t;
                }
            }
            if (time.length() != 0) {
                text = Song.replaceControlValue(text, "time", timeString, time);

            } else {
                text = Song.addControlValue(text, "time", timeString);
            }
        }
    }

    /**
     * Scroll speed in pixels per ms is ((tempo - 1) / 399 * 0.4 + 0.01) * zoom / 10, and the
     * result is pixels / speed in seconds plus all {pause:} seconds, truncated. Example: tempo
     * 200, zoom 1 gives about 0.02095 px/ms, so 10000 pixels take about 477 s before pauses.
     */
    public int playingTimeFromTempo(float tempo, float pixels, float textZoom) {
        float pixelsPerMS = ((tempo - MINTEMPO) / (MAXTEMPO - MINTEMPO) * 0.4f + 0.01f) * textZoom / 10;    // pixels per ms
        if (pixelsPerMS == 0) {
            return 0;
        }
        float sec = pixels / pixelsPerMS / 1000;
        for (float pause : getPauses()) {
            sec = sec + pause;
        }
        return (int) sec;
    }

    /**
     * Inverts playingTimeFromTempo. Example: 477 s over 10000 pixels at zoom 1 gives about 0.02096
     * px/ms, then (0.2096 - 0.01) / 0.4 * 399 + 1, about 200 after truncation.
     */
    public int tempoForPlayingTime(int playingTime, float pixels, float textZoom) {
        float pixelsPerMS = pixelsPerMSFromPlayingTime(playingTime, pixels);
        return (int) ((pixelsPerMS * 10 / textZoom - 0.01f) / 0.4f * (MAXTEMPO - MINTEMPO) + MINTEMPO);
    }

    /**
     * Pixels per ms needed to scroll the given pixels in the playing time minus all pauses; 0 when
     * there are no pixels or when the pauses use up the whole time.
     */
    public float pixelsPerMSFromPlayingTime(int playingTime, float pixels) {
        if (pixels == 0) {
            return 0;
        }

        for (float pause : getPauses()) {
            // Each subtraction is truncated to int, so fractional pauses lose their fraction one
            // by one.
            playingTime = (int)(playingTime - pause);
        }
        if (playingTime <= 0) {
            return 0;
        }
        return pixels / playingTime / 1000;
    }

    /**
     * Every {pause: x} control in text order, parsed as float (seconds, as the playing-time
     * methods use them); non-numeric values are logged and left out. Unlike getTags, text must not
     * be null here.
     */
    public List<Float> getPauses() {
        Pattern r = Pattern.compile("\\{pause:\\s*(.*?)\\s*\\}");
        List<Float> pauses = new ArrayList<Float>();
        Matcher m = r.matcher(text);
        while (m.find()) {
            String str = m.group(1);
            try {
                pauses.add(Float.valueOf(str));
            } catch (NumberFormatException e) {
                Log.v("SongBook", "Invalid pause " + str);
                continue;
            }
        }
        return pauses;
    }

    /**
     * Resolved per user, then per instrument, then plain, like capo and tuning.
     */
    public String getInstrument() {
        return controlUserValue(text, "instrument");
    }

    /**
     * Tag values come trimmed by the regex, and the set drops duplicates. Even the empty set for a
     * null text is cached until cachedTags is cleared.
     */
    public Set<String> getTags() {
        if (cachedTags != null) {
            return cachedTags;
        }
        Pattern r = Pattern.compile("\\{tag:\\s*(.*?)\\s*\\}");
        cachedTags = new HashSet<String>(); // empty
        if (text == null) {
            return cachedTags;
        }
        Matcher m = r.matcher(text);

        while (m.find()) {
            String str = m.group(1);
            cachedTags.add(str);
        }
        return cachedTags;
    }

    /**
     * Appends a new {tag:} line at the end of the text only when getTags does not already contain
     * it, then clears the cache so the next getTags parses the new text.
     */
    public void addTag(String t) {
        if (!getTags().contains(t)) {
            text = text + "\n" + "{tag: " + t + "}";
        }
        cachedTags = null; // refresh of Tags
    }


    /**
     * Removes every {tag:} control with exactly this value, and one newline before each;
     * Pattern.quote makes the tag match literally.
     */
    public void deleteTag(String t) {
        if (text == null) {
            Log.e(getClass().getSimpleName(), "Could not delete tag from " + this);
            return;
        }
        text = text.replaceAll("\\n?\\{tag:\\s*" + Pattern.quote(t) + "\\s*\\}", "");
        cachedTags = null; // refresh
    }

    /**
     * Clears the tag and key caches; the title, subtitle and condensed reference are left as they
     * are.
     */
    public void  resetCachedvalues() {
        cachedTags = null; // refresh of Tags
        key = null;
    }

    boolean isNew() {
        return path == null;
    }


    /**
     * Returns the trimmed value of the first listed name found, trying "{name:" and then "{name "
     * for each, and matching in any letter case. Example: text "{Title: Hello }" with names
     * ("title", "t") gives "Hello". An empty value such as "{title:}" is skipped and the next name
     * is tried.
     */
    public static String controlValue(String text, String... names) {
        if (text == null) {
            return null;
        }

        String textLC = text.toLowerCase(Locale.ENGLISH);
        // Lowercasing can change the string length for some characters; then the original text is
        // searched, case-sensitively, so indexes into text stay valid.
        if (textLC.length() != text.length()) {
            textLC = text;
        }
        for (String name : names) {
            String controlText = ("{" + name + ":").toLowerCase(Locale.ENGLISH);
            int index = textLC.indexOf(controlText);
            if (index < 0) {
                controlText = ("{" + name + " ").toLowerCase(Locale.ENGLISH);
                index = textLC.indexOf(controlText);
            }
            if (index < 0) {
                continue;
            }
            int indexv = index + controlText.length();
            // The value ends at the first '}' after the marker, so a value cannot contain '}'.
            int indexe = textLC.indexOf(ENDOFCONTROL, indexv);
            if (indexe > indexv) {
                return text.substring(indexv, indexe).trim();
            }
        }
        return null;
    }


    // Look for user controlValue first and return the first value found
    public static String controlUserValue(String text, String... names) {
        if (text == null) {
            return null;
        }
        if (!TextUtils.isEmpty(Prefs.currentUser)) {
            for (String name : names) {
                String s = controlValue(text, name + "-" + Prefs.currentUser);
                if (s != null) {
                    return s;
                }
            }
        }
        for (String name : names) {
            String s = controlValue(text, name + "-" + Prefs.instrument);
            if (s != null) {
                return s;
            }
            s = controlValue(text, name);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * Values of every matching control in text order, trimmed. From each position the colon form
     * is searched first and the space form only when no colon form remains. The scan stops at the
     * first control with an empty value. Example: "{musicpath:a}{musicpath:b}" gives [a, b].
     */
    public static List<String> controlValues(String text, String name) {
        List<String> values = new ArrayList<String>();
        if (text == null) {
            return values;
        }
        String textLC = text.toLowerCase(Locale.ENGLISH);
        if (textLC.length() != text.length()) {
            textLC = text;
        }
        for (int start = 0; start + 1 < textLC.length(); ) {
            String controlText = ("{" + name + ":").toLowerCase(Locale.ENGLISH);
            int index = textLC.indexOf(controlText, start);
            if (index < 0) {
                controlText = ("{" + name + " ").toLowerCase(Locale.ENGLISH);
                index = textLC.indexOf(controlText, start);
            }
            if (index < 0) {
                break;
            }
            int indexv = index + controlText.length();
            int indexe = textLC.indexOf(ENDOFCONTROL, indexv);
            if (indexe > indexv) {
                String option = text.substring(indexv, indexe).trim();
                values.add(option);
                // Continuing from the closing brace avoids finding the same control again.
                start = indexe;
            } else {
                break;
            }
        }
        return values;
    }

    /**
     * Returns the first non-empty list among user, instrument and plain controls; the levels are
     * never merged.
     */
    public static List<String> controlUserValues(String text, String name) {
        if (text == null) {
            return new ArrayList<String>();
        }

        if (!TextUtils.isEmpty(Prefs.currentUser)) {
            List<String> s = controlValues(text, name + "-" + Prefs.currentUser);
            if (!s.isEmpty()) {
                return s;
            }
        }
        List<String> s = controlValues(text, name + "-" + Prefs.instrument);
        if (!s.isEmpty()) {
            return s;
        }

        return controlValues(text, name);
    }

    // The first occurrence of the control is replaced
    public static String replaceControlValue(String text, String name, String value) {
        String controlText = ("{" + name + ":").toLowerCase(Locale.ENGLISH);
        String textLC = text.toLowerCase(Locale.ENGLISH);
        if (textLC.length() != text.length()) { // guard against len change due to turkish etc
            // When lengths differ the name is searched unlowered, so the match becomes
            // case-sensitive.
            controlText = "{" + name + ":";
            textLC = text;
        }

        int index = textLC.indexOf(controlText);
        if (index >= 0) {
            int indexv = index + controlText.length();
            int indexe = textLC.indexOf(ENDOFCONTROL, indexv);
            if (indexe > indexv) {
                return text.substring(0, indexv) + value + text.substring(indexe);
            }
        }
        return addControlValue(text, name, value);
    }

    // The value to replace must match the parameter oldValue
    public static String replaceControlValue(String text, String name, String value, String oldValue) {
        String controlText = ("{" + name + ":").toLowerCase(Locale.ENGLISH);
        String textLC = text.toLowerCase(Locale.ENGLISH);
        if (textLC.length() != text.length()) { // guard against len change due to turkish etc
            controlText = "{" + name + ":";
            textLC = text;
        }
        for (int start = 0; start + 1 < text.length(); ) {
            int index = textLC.indexOf(controlText, start);
            if (index < 0) {
                break;
            }
            int indexv = index + controlText.length();
            int indexe = textLC.indexOf(ENDOFCONTROL, indexv);
            if (indexe > indexv) {
                String oldstr = text.substring(indexv, indexe).trim();
                if (oldstr.equals(oldValue)) {
                    return text.substring(0, indexv) + value + text.substring(indexe);
                }
                start = indexe;
            } else {
                break;
            }
        }
        return addControlValue(text, name, value);
    }


    /**
     * Inserts "\n{name:value}" right after the first subtitle control, else after the first title
     * control, else at the end. Example: "{title: X}\nline" with key G becomes "{title:
     * X}\n{key:G}\nline".
     */
    public static String addControlValue(String text, String name, String value) {
        int textPos = posAfterTitleSubtitle(text);
        return text.substring(0, textPos) + "\n" + STARTOFCONTROL + name + ":" + value + ENDOFCONTROL + text.substring(textPos);
    }

    // returns position of new section; the colon keeps {start_of_grid}, {tag:} and the like from matching
    private static int posAfterTitleSubtitle(String text) {
        // Subtitle is tried first so a new control lands below both when the subtitle follows the
        // title; '.' does not cross newlines, so a control split over lines is not matched.
        Pattern subtitlep = Pattern.compile("(?i)\\" + STARTOFCONTROL + "(subtitle|st)\\s*:.*?\\" + ENDOFCONTROL);
        Matcher subtitlem = subtitlep.matcher(text);
        if (subtitlem.find()) {
            return subtitlem.end();
        }
        Pattern titlep = Pattern.compile("(?i)\\" + STARTOFCONTROL + "(title|t)\\s*:.*?\\" + ENDOFCONTROL);
        Matcher titlem = titlep.matcher(text);
        if (titlem.find()) {
            return titlem.end();
        }
        return text.length();
    }

    /**
     * Builds "title - subtitle (path)" for logs, with the external storage prefix cut from the
     * path; either part may be missing.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        if (title != null && title.length() != 0) {
            b.append(title);
            if (subtitle != null && subtitle.length() != 0) {
                b.append(" - " + subtitle);
            }
        }
        if (path != null) {
            String p = path.toString();
            if (p.startsWith(Environment.getExternalStorageDirectory().toString())) {
                p = p.substring(Environment.getExternalStorageDirectory().toString().length());
            }
            if (b.length() != 0) {
                b.append(" ");
            }
            b.append("(" + p + ")");
        }
        return b.toString();
    }

    /**
     * Requires a saved song; path must not be null.
     */
    public boolean delete() {
        return path.delete();
    }

    /**
     * Sets only the field and leaves the text as it is; a later refreshTitleSubtitle replaces it
     * with the value derived from the text.
     */
    public void setTitle(String t) {
        title = t;
    }

    public void setSubtitle(String st) {
        subtitle = st;
    }

    /**
     * With no accidental hint the key decides between 'b' and '#'; without a key the accidental
     * stays 0 for Chord.transpose. Grid chords go first, then inline [..] chords, and last any
     * {key:} control through setKey.
     */
    public void transpose(int halftones, char accidentalTransposeHint) {
        char accidental = accidentalTransposeHint;
        if (accidental == 0) {
            String k = getKey();
            if (k != null) {
                int oldKey = Chord.tone(k);
                if (Chord.isFlatTone(oldKey + halftones, Chord.isMinor(k))) {
                    accidental = 'b';
                } else {
                    accidental = '#';
                }
            }
        }
        StringBuffer buf = new StringBuffer(text);

        int shift = 0;
        // grids() computes positions on the unchanged text, so each one is moved by the total
        // length change of the grids before it: a grid that grows by one character shifts the next
        // grid by one.
        for (Pair<Integer, Integer> greg : grids()) { // Transpose all grid chords
            int g1 = greg.first + shift;
            int g2 = greg.second + shift;


            String g = buf.substring(g1, g2);    // Inside grid
            String newg = transposeGrid(g, halftones, accidental);
            buf.replace(g1, g2, newg);
            shift = shift + newg.length() - g.length();
        }

        int chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR);  // "[" start tag of a chord
        while (chordPosition1 >= 0) {
            int chordPosition2 = buf.indexOf(Song.ENDOFCHORDSTR, chordPosition1 + 1);    // "]" close tag of a chord
            if (chordPosition2 < 0) {
                break;
            }

            String chord = buf.substring(chordPosition1 + 1, chordPosition2);
            if (Chord.isValidChord(chord)) {
                String newChord = Chord.transpose(chord, halftones, accidental);
                buf.replace(chordPosition1 + 1, chordPosition2, newChord);
                // Continues after "[newChord]", which is the new chord length plus the two
                // brackets, so the inserted text is never scanned again.
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + newChord.length() + 2);    // "[" start tag of a chord
            } else {
                // Text that Chord.isValidChord rejects is left as written and skipped the same
                // way.
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + chord.length() + 2);    // "[" start tag of a chord
            }
        }
        text = buf.toString();
        String k = controlValue(text, "key");
        if (k != null) {
            setKey(Chord.transpose(k, halftones, accidental));
        }
    }

    /**
     * Content ranges of all grids: from just after the '}' of "{start_of_grid" or "{sog" to the
     * next '{'. Example: "{sog}\n| A |\n{eog}" gives the range of "\n| A |\n". The tags match
     * case-sensitively, and an unclosed grid stops the search for that tag with a warning.
     */
    private List<Pair<Integer, Integer>> grids() {
        List<Pair<Integer, Integer>> gridPositions = new ArrayList<Pair<Integer, Integer>>();
        for (String gridtag : new String[]{"{start_of_grid", "{sog"}) {   // grid start
            int g1 = text.indexOf(gridtag);
            while (g1 >= 0) {  // for each grid
                int g2 = text.indexOf("}", g1 + 1); // end of start_of_grid
                if (g2 < 0) {
                    Log.w(getClass().getSimpleName(), "no closing grid found");
                    break;
                }
                int g3 = text.indexOf("{", g2 + 1);  // start of end grid
                if (g3 < 0) {
                    Log.w(getClass().getSimpleName(), "end of grid not found");
                    break;
                }
                gridPositions.add(new Pair<Integer, Integer>(g2 + 1, g3));
                // Searching from the end grid's '{' prevents finding the same grid twice.
                g1 = text.indexOf(gridtag, g3);    // next grid
            }
        }
        // Callers apply a running shift, so the grids must be in text order.
        Collections.sort(gridPositions, (a, b) -> a.first - b.first);
        return gridPositions;
    }

  /*
    Grid with bar lines
   chords and tab
   A D A |          A
            1.|  G   D
            2.|  Em  Em
            3.|  E   E
 */
    private List<Pair<Integer, Integer>> chordsInGrid(String grid) {
        List<Pair<Integer, Integer>> chordPositions = new ArrayList<Pair<Integer, Integer>>();

        boolean chordsAllowed = true;   // true until the first bar line of the line
        boolean chordsEnded = false;    // no more bar lines on this line
        int lineEnd = -1;
        for (int i = 0; i < grid.length(); ) {
            char c = grid.charAt(i);
            if (c == '\r' || c == '\n') {
                chordsAllowed = true;
                chordsEnded = false;
                lineEnd = -1;
            } else if (c == '|') {   // We are in standard notation
                if (chordsAllowed) {
                    // Finds the end of the current line, the nearer of '\r' and '\n'; -1 when the
                    // grid ends on this line.
                    int r = grid.indexOf('\r', i);
                    int n = grid.indexOf('\n', i);
                    lineEnd = r;
                    if (n >= 0 && (r < 0 || n < r)) {
                        lineEnd = n;
                    }
                    chordsAllowed = false;
                }
            } else if (c >= 'A' && c <= 'H' && chordsAllowed == false && !chordsEnded) {    // Potential chord
                int start = i;
                int end = start;
                // find end of chord word
                while (i < grid.length()) {
                    char cend = grid.charAt(i);
                    if (cend == ' ' || cend == '.' || cend == '%' || cend == '|' || cend == ':') {
                        break;
                    }
                    end++;
                    i++;
                }
                chordPositions.add(new Pair<Integer, Integer>(start, end));
            } else {
                // A later bar beyond this line's end does not count, so trailing text on the line
                // ends chord search for it.
                int endline = grid.indexOf('|', i);
                if (endline < 0 || (lineEnd > 0 && endline > lineEnd)) {
                    chordsEnded = true;
                }
            }
            i++;
        }
        return chordPositions;
    }


    // In the same way as chordsInGrid, nnsInGrid finds the nashville numbers and returns
    // their position, so we can replace them
    private List<Pair<Integer, Integer>> nnsInGrid(String grid) {
        List<Pair<Integer, Integer>> chordPositions = new ArrayList<Pair<Integer, Integer>>();

        boolean chordsAllowed = true;   // true until the first bar line of the line
        boolean chordsEnded = false;    // no more bar lines on this line
        int lineEnd = -1;
        for (int i = 0; i < grid.length(); ) {
            char c = grid.charAt(i);
            if (c == '\r' || c == '\n') {
                chordsAllowed = true;
                chordsEnded = false;
                lineEnd = -1;
            } else if (c == '|') {   // We are in standard notation
                if (chordsAllowed) {
                    int r = grid.indexOf('\r', i);
                    int n = grid.indexOf('\n', i);
                    lineEnd = r;
                    if (n >= 0 && (r < 0 || n < r)) {
                        lineEnd = n;
                    }
                    chordsAllowed = false;
                }
            } else if ((c == '(' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'H')) && chordsAllowed == false && !chordsEnded) {    // Potential chord
                int start = i;
                int end = start;
                // find end of chord word
                while (i < grid.length()) {
                    char cend = grid.charAt(i);
                    if (cend == ' ' || cend == '.' || cend == '%' || cend == '|' || cend == ':') {
                        break;
                    }
                    end++;
                    i++;
                }
                if (Chord.isNashvilleNumber(grid.substring(start, end))) {
                    chordPositions.add(new Pair<Integer, Integer>(start, end));
                }
            } else {
                int endline = grid.indexOf('|', i);
                if (endline < 0 || (lineEnd > 0 && endline > lineEnd)) {
                    chordsEnded = true;
                }
            }
            i++;
        }
        return chordPositions;
    }

    /**
     * Offsets come from the unchanged grid, so each is moved by the length change of the chords
     * already replaced.
     */
    private String transposeGrid(String grid, int halftones, char accidental) {
        StringBuffer buf = new StringBuffer(grid);
        int shift = 0;
        for (Pair<Integer, Integer> chordPos : chordsInGrid(grid)) { // Transpose all chords in grid
            int c1 = chordPos.first + shift;
            int c2 = chordPos.second + shift;
            String chord = buf.substring(c1, c2);    // At or inside grid
            String newchord = Chord.transpose(chord, halftones, accidental);
            buf.replace(c1, c2, newchord);
            shift = shift + newchord.length() - chord.length();
        }
        return buf.toString();
    }

    /**
     * Splits before every whitespace so each chunk keeps its leading whitespace, transposes the
     * chunks the instrument sees as chords, and then runs transpose for inline chords and the key.
     * "A", "Am" and "E" can be words, so they count as chords only when the next chunk is empty,
     * follows a lone "\n", or is a chord itself: in "A man" the "A" stays.
     */
    public void transposeTab(Instrument instrument, int halftones) {
        StringBuffer transposed = new StringBuffer();
        String[] wl = text.split("(?=\\s)");    // split in chunks of words, including spaces
        for (int i = 0; i < wl.length; i++) {
            String wt = wl[i].trim();
            // Leading whitespace is the part that trim removed, since chunks begin at a whitespace
            // character.
            String wWhite = wl[i].substring(0, wl[i].length() - wt.length());  // Leading whitespace
            boolean isChord = (wt.length() != 0) && instrument.isChord(wt);
            if ((wt.equals("A") || wt.equals("Am") || wt.equals("E")) && i + 1 < wl.length) {   // Some chords have also words: a, am, e, we simply check if the next word would be a chord
                String wt2 = wl[i + 1].trim();
                String wWhite2 = wl[i + 1].substring(0, wl[i + 1].length() - wt2.length()); // Leading whitespace
                if (wt2.length() != 0 && !wWhite2.equals("\n") && !instrument.isChord(wt2)) {   // next word should be a chord or on the next line
                    isChord = false;
                }
            }
            if (isChord) {
                wt = Chord.transpose(wt, halftones, (char)0);
            }
            transposed.append(wWhite);
            transposed.append(wt);
        }
        text = transposed.toString();
        // The 0 hint lets transpose choose the accidental from the song key.
        transpose(halftones, (char)0);
    }

    /**
     * True only for an explicit {key:} control, unlike getKey which also falls back to the first
     * chord.
     */
    public boolean hasExplicitKey() {
        return controlValue(text, "key") != null;
    }

    /**
     * Same names as refreshTitleSubtitle uses for the title.
     */
    public boolean hasTitle() {
        return controlValue(text, "title") != null || controlValue(text, "t") != null;
    }

    /**
     * Same names as refreshTitleSubtitle uses for the subtitle.
     */
    public boolean hasSubtitle() {
        return controlValue(text, "subtitle") != null || controlValue(text, "st") != null || controlValue(text, "artist") != null;
    }

    /**
     * True as soon as any grid holds a Nashville number or any inline [..] chord is one. Nothing
     * is replaced, so the text can be read without an offset.
     */
    public boolean isNNS() {
        for (Pair<Integer, Integer> greg : grids()) { // search all grid chords
            String g = text.substring(greg.first, greg.second);    // At or inside grid
            if (nnsInGrid(g).size() > 0) {
                return true;
            }
        }
        int chordPosition1 = text.indexOf(Song.STARTOFCHORDSTR);  // "[" start tag of a chord
        while (chordPosition1 >= 0) {
            int chordPosition2 = text.indexOf(Song.ENDOFCHORDSTR, chordPosition1 + 1);    // "]" close tag of a chord
            if (chordPosition2 < 0) {
                break;
            }
            String chord = text.substring(chordPosition1 + 1, chordPosition2);
            if (Chord.isNashvilleNumber(chord)) {
                return true;
            }
            chordPosition1 = text.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + chord.length() + 2);    // "[" start tag of a chord
        }
        return false;
    }

    /**
     * Converts grid chords and inline chords to Nashville numbers relative to getKey, an explicit
     * key or the first chord. Chords that Chord.isValidChord rejects are skipped, and the text's
     * {key:} control is not changed.
     */
    public void convertToNNS() {
        String k = getKey();
        StringBuffer buf = new StringBuffer(text);

        int shift = 0;
        for (Pair<Integer, Integer> greg : grids()) { // Convert all grid chords
            int g1 = greg.first + shift;
            int g2 = greg.second + shift;
            String g = buf.substring(g1, g2);    // Inside grid
            String newg = convertGridToNNS(g, k);
            buf.replace(g1, g2, newg);
            shift = shift + newg.length() - g.length();
        }

        int chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR);  // "[" start tag of a chord
        while (chordPosition1 >= 0) {
            int chordPosition2 = buf.indexOf(Song.ENDOFCHORDSTR, chordPosition1 + 1);    // "]" close tag of a chord
            if (chordPosition2 < 0) {
                break;
            }

            String chord = buf.substring(chordPosition1 + 1, chordPosition2);
            if (Chord.isValidChord(chord)) {
                String newChord = Chord.nashvilleNumberForName(chord, k);
                buf.replace(chordPosition1 + 1, chordPosition2, newChord);
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + newChord.length() + 2);    // "[" start tag of a chord
            } else {
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + chord.length() + 2);    // "[" start tag of a chord
            }
        }
        text = buf.toString();
    }

    /**
     * Offsets come from chordsInGrid on the unchanged grid and are moved by the running length
     * change.
     */
    private String convertGridToNNS(String grid, String k) {
        StringBuffer buf = new StringBuffer(grid);
        int shift = 0;

        for (Pair<Integer, Integer> chordPos : chordsInGrid(grid)) { // Convert all chords in grid
            int c1 = chordPos.first + shift;
            int c2 = chordPos.second + shift;
            String chord = buf.substring(c1, c2);    // At or inside grid
            String newchord = Chord.nashvilleNumberForName(chord, k);
            buf.replace(c1, c2, newchord);
            shift = shift + newchord.length() - chord.length();
        }
        return buf.toString();
    }

    /**
     * Like convertGridToNNS in reverse, using nnsInGrid positions and the key's accidental.
     */
    private String convertGridFromNNS(String grid, String k, char accidental) {
        StringBuffer buf = new StringBuffer(grid);
        int shift = 0;
        for (Pair<Integer, Integer> nnsPos : nnsInGrid(grid)) { // Convert all numbers in grid
            int c1 = nnsPos.first + shift;
            int c2 = nnsPos.second + shift;
            String chord = buf.substring(c1, c2);    // At or inside grid
            String newchord = Chord.nameForNashvilleNumber(chord, k, accidental);
            buf.replace(c1, c2, newchord);
            shift = shift + newchord.length() - chord.length();
        }
        return buf.toString();
    }



    /**
     * getKey must return a key here, since its length is read. The accidental comes from the key's
     * second character: "Bb" gives 'b', "F#m" gives '#', "C" gives 0.
     */
    public void convertFromNNS() {
        String k = getKey();
        char accidental = 0;
        if (k.length() > 1 && k.charAt(1) == '#') {
            accidental = '#';
        } else if (k.length() > 1 && k.charAt(1) == 'b') {
            accidental = 'b';
        }
        StringBuffer buf = new StringBuffer(text);

        int shift = 0;
        for (Pair<Integer, Integer> greg : grids()) { // Convert all grid numbers
            int g1 = greg.first + shift;
            int g2 = greg.second + shift;
            String g = buf.substring(g1, g2);    // Inside grid
            String newg = convertGridFromNNS(g, k, accidental);
            buf.replace(g1, g2, newg);
            shift = shift + newg.length() - g.length();
        }

        int chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR);  // "[" start tag of a chord
        while (chordPosition1 >= 0) {
            int chordPosition2 = buf.indexOf(Song.ENDOFCHORDSTR, chordPosition1 + 1);    // "]" close tag of a chord
            if (chordPosition2 < 0) {
                break;
            }

            String chord = buf.substring(chordPosition1 + 1, chordPosition2);
            if (Chord.isNashvilleNumber(chord)) {
                String newChord = Chord.nameForNashvilleNumber(chord, k, accidental);
                buf.replace(chordPosition1 + 1, chordPosition2, newChord);
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + newChord.length() + 2);    // "[" start tag of a chord
            } else {
                chordPosition1 = buf.indexOf(Song.STARTOFCHORDSTR, chordPosition1 + chord.length() + 2);    // "[" start tag of a chord
            }
        }
        text = buf.toString();
    }

    /**
     * Example: "{c: Chorus}\n[G]Hello" becomes " Chorus\nHello": "{c:" goes, the leftover '}'
     * goes, and "[G]" goes.
     */
    public String getPlainText() {
        if (text == null) {
            return "";
        }            // Remove inline chords (inside []), comments (starting with #), and controls (inside {}), and grids

        // The order of alternatives matters. A comment's "{c:" (also ci, cb, comment and their
        // user variants) is removed before the general "{...}" rule, so its text survives and its
        // leftover '}' is dropped by the last alternative. A line starting with '#' is removed up
        // to and including its newline.
        return text.replaceAll("(?m)(" + "\\[.*?\\]" + "|" + "\\{c(?:omment|i|b)?(?:-[^:}]*)?\\s*:" + "|" + "\\{.*?\\}" + "|" + "^#.*?\n" + "|" + "\\}" + ")", "");
    }

    /*
     * Parse tab files: lines of chords above lyric lines are merged into ChordPro inline chords.
     */
    private boolean isChordWord(String word) {     // Does the word look as a valid chord
        if (word.length() == 0) {
            return false;
        }
        char c = word.charAt(0);
        if (!(c >= 'A' && c <= 'H')) {
            return false;
        }

        for (int i = 1; i < word.length(); i++) {
            char cstr = word.charAt(i);
            if (Character.isDigit(cstr) || Character.isLetter(cstr) || cstr == '(' || cstr == ')' || cstr == '/' || cstr == '#' || cstr == '+') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Inserts each chord word of the chord line into the lyrics at its column, as [chord].
     * Example: chords "G   D" over "Hello world" gives "[G]Hell[D]o world". A space is one column
     * and a tab eight; a chord past the lyrics' end is appended after a space.
     */
    private String condense(String chords, String lyrics) {
        Log.v("SongBook", "Condensing >" + chords + "< with >" + lyrics + "<");
        int lyricsPos = 0;
        StringBuffer buf = new StringBuffer(lyrics);

        for (int i = 0; i < chords.length(); i++) {
            char c = chords.charAt(i);
            if (c == ' ') {
                lyricsPos++;                                // skip spaces in chords
                continue;
            } else if (c == '\t') {
                lyricsPos += 8;
                continue;
            }
            StringBuffer chord = new StringBuffer(STARTOFCHORDSTR);
            // Leaves i on the whitespace after the chord; the loop's i++ then skips it without
            // counting, which the position update below makes up for.
            do {        // Condense the chord
                c = chords.charAt(i);
                if (Character.isWhitespace(c)) {
                    break;
                }
                chord.append(c);
                i++;
            } while (i < chords.length());
            chord.append(ENDOFCHORDSTR);
            if (lyricsPos < buf.length()) {
                buf.insert(lyricsPos, chord);    // inserts in lyrics
            } else {                // simply append
                buf.append(" ");
                buf.append(chord);
            }
            // Adds the inserted text (name plus two brackets), the chord's own columns (length
            // minus 2) and the skipped space: for "[G]" 3 + 1 + 1 = 5, the lyric index of column 2
            // after the insert.
            lyricsPos += chord.length() + 1 + (chord.length() - 2);
        }
        return buf.toString();
    }

    /**
     * A line that is entirely [..] becomes a comment control, so even a line holding only "[Am]"
     * turns into "{c:Am}"; other lines and null give null.
     */
    private String commentLine(String line) {
        if (line == null) {
            return null;
        }
        String l = line.trim();
        if (!l.startsWith("[") || !l.endsWith("]")) { // Enclose in []: "[Summary:]" -> {c:Summary:}
            return null;
        }
        return STARTOFCONTROL + "c:" + l.substring(1, l.length() - 1) + ENDOFCONTROL;
    }

    /**
     * A chord line sits over a lyric line when every word of line1 passes isChordWord and the
     * non-blank line2 has no more whitespace than other characters. Example: "G D" over "Hello
     * world" (1 space, 10 others) is true.
     */
    private boolean isTabLine(String line1, String line2) {
        if (line1 == null || line2 == null || line2.trim().length() == 0) {
            return false;
        }
        if (line1.trim().length() == 0) {
            return false;
        }

        // Several spaces in a row give empty words, which the loop below skips.
        String words[] = line1.trim().split(" ");
        if (words.length == 0) {
            return false;
        }
        for (String w : words) {
            if (w.length() == 0) {
                continue;
            }
            if (!isChordWord(w)) {
                return false;
            }
        }
        int spaces = 0;
        int letters = 0;
        for (int i = 0; i < line2.length(); i++) {
            if (Character.isWhitespace(line2.charAt(i))) {
                spaces++;
            } else {
                letters++;
            }
        }
        if (spaces > letters) {        // Lyrics should have more letters than spaces
            return false;
        }

        return true;
    }

    /**
     * A text with a {title:} or {t:} control counts as already converted and is left alone.
     * Otherwise the derived title becomes a {title:} control, the first line is dropped when there
     * are others, and each remaining line is a forced chord line (leading '.'), a bracketed
     * comment, a chord/lyric pair or plain text. Merged pairs use up two lines.
     */
    public void convertTab() {
        if (controlValue(text, "title", "t") != null) {    // Already converted
            return;
        }
        Log.v("SongBook", "Converting from tab");
        StringBuffer converted = new StringBuffer();
        refreshTitleSubtitle();
        converted.append(STARTOFCONTROL + "title: " + title + "}\n");

        List<String> lines = Util.allLines(text);
        if (lines.size() > 1) {
            lines.remove(0); // No title
        }
        if (lines.size() != 0) {
            int i = 0;
            while (i < lines.size()) {    // line by line
                String line = lines.get(i);

                String nextline = i + 1 < lines.size() ? lines.get(i + 1) : "";
                Log.v("SongBook", "Line >" + line + "<\nNext Line >" + nextline + "<");

                // A leading '.' forces a chord line even when isTabLine would reject it; on the
                // last line the lyrics are empty and the chords are appended.
                if (line.length() > 0 && line.charAt(0) == '.') {
                    line = condense(line.substring(1), nextline);
                    i = i + 2;
                } else if (commentLine(line) != null) {
                    line = commentLine(line);
                    i = i + 1;
                } else if (isTabLine(line, nextline)) {
                    line = condense(line, nextline);
                    i = i + 2;
                } else {
                    i = i + 1;
                }

                converted.append(line);
                converted.append("\n");
            }
        }
        text = converted.toString();
    }

    /**
     * Turns "::" back into '-', e.g. "a::b" gives "a-b"; setFromTitleSubtitleReference applies it
     * to the subtitle part.
     */
    public static String unescapeHyphen(String value) {
        return value.replace("::", "-");
    }

    /**
     * Gives "title - subtitle", or just the title when the subtitle is empty.
     */
    public String getTitleSubtitleReference() {
        if (getSubTitle().length() == 0) {
            return getTitle();
        }
        return getTitle() + " - " + getSubTitle();
    }

    /**
     * Drops whitespace and all hyphens from the reference, e.g. "My Song - Band" gives
     * "MySongBand"; up to API level O only plain spaces are removed, later all horizontal
     * whitespace (\h). The result is kept until refreshTitleSubtitle clears it.
     */
    public String getTitleSubtitleReferenceCondensed() {
        if (cachedTitleSubtitleCondensed != null) {
            return cachedTitleSubtitleCondensed;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            cachedTitleSubtitleCondensed = getTitleSubtitleReference().replace(" ", "").replace("-", "");
        } else {
            cachedTitleSubtitleCondensed = getTitleSubtitleReference().replaceAll("\\h", "").replace("-", "");
        }
        return cachedTitleSubtitleCondensed;
    }

    /**
     * A reference ending in ".pdf" (any case) keeps the rest as title with subtitle "PDF" and
     * skips the trimming below. Otherwise it splits at the last " - ", so "Song - Part 2 - Band"
     * gives title "Song - Part 2" and subtitle "Band", then trailing hyphens are removed from
     * both.
     */
    public void setFromTitleSubtitleReference(String ref) {
        if (ref.toLowerCase().endsWith(".pdf")) {
            title = ref.substring(0, ref.length() - ".pdf".length());
            subtitle = "PDF";
            return;
        } else {
            int split = ref.lastIndexOf(" - ");
            if (split < 0) {
                title = ref.trim();
                subtitle = null;
            } else {
                title = ref.substring(0, split).trim();
                subtitle = unescapeHyphen(ref.substring(split + 3)).trim();
            }
        }
        while (title.endsWith("-")) {
            title = title.substring(0, title.length() - 1).trim();
        }
        while (subtitle != null && subtitle.endsWith("-")) {
            subtitle = subtitle.substring(0, subtitle.length() - 1).trim();
        }
    }


    /**
     * A song without text counts as ChordPro; otherwise a {title:} or {t:} control is required,
     * the same test convertTab uses.
     */
    public boolean isChordpro() {
        if (text == null) {
            return true;
        }
        return (Song.controlValue(text, "title", "t") != null);
    }

    /**
     * Also needs at least one inline chord of the form [A–H followed by non-whitespace]; (?s) lets
     * the match span lines.
     */
    public boolean isChordproWithChords() {
        if (text == null) {
            return true;
        }
        if (Song.controlValue(text, "title", "t") == null) {
            return false;
        }
        if (text.matches ("(?s).*\\[[A-H]\\S*\\].*") == false) {
            return false;
        }
        return true;
    }

    /**
     * Applies the instance check to a bare text through a temporary Song.
     */
    public static boolean isChordpro (String text) {
        Song s = new Song();
        s.text = text;
        return s.isChordpro();
    }

    /**
     * number is zero-based: 0 gives "1 " followed by the title.
     */
    public String getTitleWithNumber(int number) {
        return (number + 1) + " " + getTitle();
    }

    public String getTitleSubtitleReferenceWithNumber(int number) {
        return (number + 1) + " " + getTitleSubtitleReference();
    }

    public  Boolean isNote() {
        return this instanceof NoteSong;
    }

    // Inline chord names in order of first use
    private List<String> chordNames() {
        List<String> names = new ArrayList<String>();
        if (text == null) {
            return names;
        }
        int start = text.indexOf(STARTOFCHORD);
        while (start >= 0) {
            int end = text.indexOf(ENDOFCHORD, start + 1);
            if (end < 0) {
                break;
            }
            String chord = text.substring(start + 1, end).trim();
            if (Chord.isValidChord(chord) && !names.contains(chord)) {
                names.add(chord);
            }
            start = text.indexOf(STARTOFCHORD, end + 1);
        }
        return names;
    }

    // The song's chord names in order of first use, separated by spaces
    public String getChordsString() {
        return TextUtils.join(" ", chordNames());
    }

    /**
     * A fingering of the current instrument for each of the song's chords, in order of first use:
     * a chord defined in the song first (not for keyboards), else the instrument's first, tuned.
     * Chords without a fingering are left out.
     */
    public List<Chord> getChords(Context ctx) {
        Instrument instrument = Main.getCurrentInstrument(ctx);
        List<Chord> defined = new ArrayList<Chord>();
        if (!instrument.isKeyboard()) {
            // Each {define:} value is parsed into a Chord; only those with a title are kept and
            // they are marked temp.
            for (String v : controlUserValues(text, "define")) {
                Chord c = new Chord(v);
                if (c.title != null) {
                    c.temp = true;
                    defined.add(c);
                }
            }
        }
        List<Chord> result = new ArrayList<Chord>();
        for (String name : chordNames()) {
            Chord chord = null;
            // An exact title match with a defined chord wins; with duplicate definitions the first
            // one is used.
            for (Chord c : defined) {
                if (c.title.equals(name)) {
                    chord = c;
                    break;
                }
            }
            if (chord == null) {
                List<Chord> fingerings = instrument.chordsForTitle(name);
                if (!fingerings.isEmpty()) {
                    // Uses the instrument's first fingering for the name, passed through
                    // tunedChordForChord.
                    chord = instrument.tunedChordForChord(fingerings.get(0));
                }
            }
            if (chord != null) {
                result.add(chord);
            }
        }
        return result;
    }

    // Image sources referenced in the song
    public List<String> images() {
        List<String> images = new ArrayList<String>();
        Pattern r = Pattern.compile("\\{image:\\s+src=\"(.*?)\"");
        Matcher m = r.matcher(text);
        while (m.find()) {
            images.add(m.group(1));
        }
        return images;
    }
}
