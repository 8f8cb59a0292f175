/*
 * Holds one playlist's title and ordered entries, read from and written to a text file whose first
 * non-blank line is the title. Lines starting with "#" become note entries, and other lines become
 * song references with an optional trailing bracketed key. Saving writes the same format as UTF-8
 * and then uploads the file through DirectorySync. Sorting and shuffling first copy the list into
 * backupSongs so undoSort can restore it; addSong and removeSong(Song) drop that copy. Renaming
 * and changing category delete the file, clear path and save again, so a new file path is chosen.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.util.Log;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a playlist that has a title and contains an arraylist of songs
 *
 */
public class Playlist {
    /**
     * Used to name new playlist files and, in Playlists, to pick playlist files out of the
     * songbook folder.
     */
    public static final String EXTENSION = ".lst";

    public String title;
    public File path;
    public final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Copy of the entry order taken just before a sort or shuffle; null means there is nothing to
     * undo.
     */
    private List<Song> backupSongs;

    public Playlist() {
        this.title = "";
    }

    public Playlist(File path) {
        this.path = path;
    }

    public void refresh() {
        if (path != null) {
            readPlaylist();
        }
    }

    private void readPlaylist() {
        refresh(Util.readFileWithGuessedEncoding(path));
    }

    /**
     * title stays null until the first non-blank line claims it. For example, "My set\nSong A
     * [Am]\n#tune down" gives title "My set", a song with key "Am" and a note.
     */
    public void refresh(String content) {
        songs.clear();
        title = null;
        for (String line : Util.allLines(content)) {
            if (line.trim().length() == 0)
                continue;
            if (title == null) {
                title = line.trim();
            } else if (line.startsWith("#")) {
                NoteSong note = new NoteSong(line);
                songs.add(note);
            } else {
                Song song = new Song();
                song.key = keyForLine(line);
                if(song.key != null) {
                    // Drops the key plus its two brackets: "Song A [Am]" has length 11 and key
                    // length 2, so substring(0, 7) is "Song A ", which trim turns into "Song A".
                    line = line.substring(0,line.length()-song.key.length()-2).trim();
                }
                song.setFromTitleSubtitleReference(line);
                songs.add(song);
            }
        }
        // Content made only of blank lines leaves an empty title, not null.
        if (title == null)
            title = "";
    }

    /**
     * Matches a bracketed group at the very end of the line with no "[" inside it. "Song [Am]"
     * gives "Am", "Song []" gives an empty key, and a bracket that is not at the end gives null.
     */
    private String keyForLine(String line) {
        Pattern pattern = Pattern.compile("\\[([^\\[]*?)\\]$");
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void save() {
        save((String) null);
    }

    /**
     * A file name is built only when path is null: it comes from the title with filesystem-special
     * characters removed, is placed in the songbook folder or its category subfolder, and is made
     * unique by Util. Each entry is written with its key in brackets, which is the form refresh
     * parses back. A write error is only logged, and the upload is still attempted.
     */
    private void save(String category) {
        if (path == null) {
            String fileName = (title == null || title.length() == 0) ? "playlist" + EXTENSION : title + EXTENSION;
            // Preserve the accents letters and replace special filesystem's letters
            fileName = fileName.replace(":","").replace("/","").replace("|","");
            fileName = fileName.replace("\"","").replace("\\","").replace("*","");
            fileName = fileName.replace("?","").replace("~","").replace("<","").replace(">","");
            File dir = Songs.getSongBookPath();
            if(category != null) {
                dir = new File(dir,category);
            }
            path = Util.getUniqueDefaultPath(dir,fileName);
        }
        Log.v("SongBook", "Saving playlist " + this);
        StringBuffer sb = new StringBuffer();
        sb.append(title);
        sb.append("\n");
        for (Song s : songs) {
            sb.append(s.getTitleSubtitleReference());
            if (s.key != null) {
                sb.append(" [" + s.key + "]");
            }
            sb.append("\n");
        }
        try (FileOutputStream plWriter = new FileOutputStream(path)) {
            plWriter.write(sb.toString().getBytes("UTF8"));
        } catch (IOException e) {
            Log.e("SongBook", "Error writing " + path, e);
        }
        DirectorySync.uploadFile(Main.getPrefs(App.getContext()).songBookPath, path);
    }

    /**
     * The context argument is not used; this only delegates to the private save.
     */
    public void save(Context context) {
        save();
    }

    /**
     * The entry's own key is preferred over the library song's key. A known playing time in
     * seconds is appended as m:ss, for example 185 becomes "3:05"; the null locale avoids
     * localised digits.
     */
    public String songsAsString() {

        StringBuffer sb = new StringBuffer();
        for (Song s : songs) {
            sb.append(s.getTitleSubtitleReference());
            Song librarySong = Main.getSongs().findSong(s);
            if (s.key != null) {
                sb.append(" [" + s.key + "]");
            } else if (librarySong != null && librarySong.getKey() != null) {
                sb.append(" [" + librarySong.getKey() + "]");
            }
            if (librarySong != null && librarySong.getPlayingTime() != 0) {
                sb.append(" " + String.format((Locale) null, "%d:%02d",librarySong.getPlayingTime()/60,librarySong.getPlayingTime() % 60));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns the zero-based index counting songs only and skipping notes. For [note, A, note, B],
     * position 3 gives 1, and position 2 gives -1 because it is a note.
     */
    public int numberForPosition(int position) {
        if (position >= songs.size() || position < 0 || songs.get(position).isNote())
            return -1;
        int n = 0;
        for (int i = 0; i < position; i++)
            if (!songs.get(i).isNote())
                n++;
        return n;
    }

    /**
     * Song entries are copied with only title and subtitle, so the argument's key is not kept;
     * notes are added as the same object. Either way, the undo copy is dropped.
     */
    public void addSong(Song song) {
        if (song.isNote()) {
            songs.add(song);
            backupSongs = null;
        } else {
            Song s = new Song();
            s.setTitle(song.getTitle());
            s.setSubtitle(song.getSubTitle());
            songs.add(s);
            backupSongs = null;

        }
    }

    /**
     * PRIMARY collator strength makes case and accent differences compare equal; ignoreAThe is
     * passed through to Songs.compareTitle.
     */
    public void sortByTitle(final Boolean ignoreAThe) {
        backupSongs = new ArrayList<Song>(songs);
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song object1, Song object2) {
                return Songs.compareTitle(object1, object2, ignoreAThe, collator);
            }
        });
    }

    public void sortBySubTitle(final Boolean ignoreAThe) {
        backupSongs = new ArrayList<Song>(songs);
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song object1, Song object2) {
                return Songs.compareSubTitle(object1, object2, ignoreAThe, collator);
            }
        });
    }

    /**
     * Entries whose library song is missing or has no key sort first: Boolean.compare(false, true)
     * is -1. When either side lacks a library key, the entry's own key is not consulted. Otherwise
     * the entry's own key is used when set, and the library key is used when it is not.
     */
    public void sortByKey() {
        backupSongs = new ArrayList<Song>(songs);
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song object1, Song object2) {
                Song librarySong1 = Main.getSongs().findSong(object1);
                Song librarySong2 = Main.getSongs().findSong(object2);
                boolean noKey1 = librarySong1 == null || librarySong1.getKey() == null;
                boolean noKey2 = librarySong2 == null || librarySong2.getKey() == null;
                if(noKey1 || noKey2) return Boolean.compare(!noKey1, !noKey2);
                // Give priority to key of the playlist entry as it can have been transposed in the playlist
                if(object1.key == null) object1 = librarySong1;
                if(object2.key == null) object2 = librarySong2;
                return collator.compare(object1.getKey(), object2.getKey());
            }
        });
    }

    /**
     * True after a sort or shuffle until undoSort, addSong or removeSong(Song) runs.
     */
    public boolean canUndo() {
        return backupSongs != null;
    }

    public void undoSort() {
        if (backupSongs != null) {
            songs.clear();
            songs.addAll(backupSongs);
        }
        backupSongs = null;
    }

    /**
     * Performs size random swaps of two positions, which may be the same position, after saving
     * the current order for undo.
     */
    public void shuffle() {
        backupSongs = new ArrayList<Song>(songs);
        Random r = new Random();
        for (int i = 0; i < songs.size(); i++) {
            int randomPosition1 = r.nextInt(songs.size());
            int randomPosition2 = r.nextInt(songs.size());
            Collections.swap(songs, randomPosition1, randomPosition2);
        }
    }

    /**
     * Removes every entry with equal title and subtitle, so duplicates all go in one call.
     */
    public boolean removeSong(Song song) {
        boolean removed = false;
        Iterator<Song> i = songs.iterator();
        while (i.hasNext()) {
            Song s = i.next();
            if (song.getTitle().equals(s.getTitle()) && song.getSubTitle().equals(s.getSubTitle())) {
                i.remove();
                removed = true;
            }
        }
        if(removed) backupSongs = null;
        return removed;
    }

    // Number of songs, notes excluded
    public int songCount() {
        int count = 0;
        for (Song s : songs) {
            if (!s.isNote())
                count++;
        }
        return count;
    }

    /**
     * Compares condensed reference strings and stops at the first match.
     */
    public boolean containsSong(Song song) {
        for (Iterator<Song> iter = songs.iterator(); iter.hasNext();) {
            if (song.getTitleSubtitleReferenceCondensed().equals(iter.next().getTitleSubtitleReferenceCondensed())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-null path. The old file is deleted locally and remotely, and the parent folder
     * name is kept as the category unless the parent is the songbook root. Clearing path makes
     * save derive the new file name from the new title.
     */
    public void rename(String newTitle) {
        title = newTitle;
        delete();
        String category = !path.getParentFile().equals(Main.getPrefs(App.getContext()).songBookPath) ? path.getParentFile().getName() : null;
        path = null;
        save(category);
    }

    /**
     * Returns the parent folder's name, or null when the file sits directly in the songbook root.
     */
    public String category() {
        return  (!path.getParentFile().equals(Main.getPrefs(App.getContext()).songBookPath)) ? path.getParentFile().getName() : null;
    }

    /**
     * Nothing happens when both categories are null or equal strings; otherwise the file is
     * deleted and saved again under the new folder.
     */
    public void changeCategory(String newCategory) {
        String oldCategory = category();
        if(oldCategory == null && newCategory == null) return;
        if(oldCategory != null && newCategory != null && oldCategory.compareTo(newCategory) == 0) return;
        Log.v(getClass().getSimpleName(),"Changing category for playlist "+title+" from "+oldCategory+" to "+newCategory);
        delete();
        path = null;
        save(newCategory);
    }

    /**
     * Removes the local file and its remote copy, but the in-memory title, entries and path are
     * kept.
     */
    public void delete() {
        if (path != null) {
            path.delete();
            DirectorySync.deleteRemoteFile(Main.getPrefs(App.getContext()).songBookPath,path);
        }
    }

    public void removeAllSongs() {
        songs.clear();
    }

    public boolean canEdit() {
        return true;
    }

    public void removeSong(int position) {
        songs.remove(position);
    }

    /**
     * Move song from position up or down
     *
     * @param position
     * @param up
     */
    public void move(int position, boolean up) {
        Song s = songs.get(position);
        songs.remove(position);
        // Moving up from position 0 keeps the entry at 0, and moving the last one down keeps it last.
        int newpos = up ? position - 1 : position + 1;
        // After the removal the list is one shorter, so newpos equal to size appends. For example,
        // in a list of 3, moving position 2 down gives newpos 3, which is clamped to 2, and the
        // entry is added back last.
        if (newpos < 0) {
            newpos = 0;
        } else if (newpos > songs.size()) {
            newpos = songs.size();
        }
        songs.add(newpos, s);
    }

    /**
     * Matches on the old song's full reference and rewrites title and subtitle in place, keeping
     * each entry's key. The return value tells the caller whether a save is needed.
     */
    public boolean updateWithChangedSong(Song oldSong, Song newSong) {
        boolean changed = false;
        for (Song s : songs) {
            if (s.getTitleSubtitleReference().equals(oldSong.getTitleSubtitleReference())) {
                s.setTitle(newSong.getTitle());
                s.setSubtitle(newSong.getSubTitle());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sums library playing times in seconds, skipping entries not found in the library. Any found
     * non-note with time 0 makes the whole result 0, which getPlaylistTitles treats as showing no
     * duration.
     */
    public int totalPlayingTime() {
        int sum = 0;
        for(Song song : songs) {
            Song librarySong = Main.getSongs().findSong(song);
            if(librarySong == null) continue;
            int time = librarySong.getPlayingTime();
            if(time == 0 && !librarySong.isNote()) {
                return 0;
            }
            sum += time;
        }
        return sum;
    }
}
