/*
 * Keeps one song directory in step with its in-memory Song list. The unfiled category is the song
 * book root itself; any other category is the subdirectory named by its title. refresh lists
 * matching files through SongFileFilter, reuses Song objects found in songByPath, creates Songs
 * for new files, drops songs whose files vanished, and sorts by preference. create, renameTo,
 * delete and moveTo change directories on disk. nextSong and indexOfSong find songs by path in the
 * current sorted order.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.util.Log;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/* Class representing a category of songs.
 * use "" for the default category (files directly at top of root, not under any category = directory).
 */
public class Category {
    public static final String UNFILED_CATEGORY = "";
    public static final String ALL_CATEGORIES = null;

    public String title;
    public final List<Song> songs = new ArrayList<Song>();
    /**
     * Lets refresh reuse the same Song object for a file across refreshes. It has to agree with
     * songs, which is why updateSongPath exists.
     */
    private final Map<File,Song> songByPath = new HashMap<File, Song>();

    public Category(String title) {

        this.title = title;
    }

    /* Sync songs with the song files in the category directory */
    public void refresh(Context ctx) {
        long start = System.currentTimeMillis();

        // get List of file names in category directory
        File path = getPath();

        // listFiles returns null when the path is not a readable directory. refresh then returns
        // and leaves the list untouched.
        File[] files = path.listFiles(new SongFileFilter(ctx));

        if (files == null) return;

        // add new files to categories & working set
        Set<File> allFiles = new HashSet<File>();
        for (File file : files) {
            allFiles.add(file);
            Song song = songByPath.get(file);
            if (song == null) {
                // exists in file system but not in songByPath: either new file or changed
                song = PDFSong.isPDF(file) ? new PDFSong(file) : new Song(file);
                songs.add(song);
                songByPath.put(file, song);
            }
            // Existing songs are refreshed too, so file changes on disk reach them.
            song.refresh();
        }
        // remove deleted files
        for (Iterator<Song> it=songs.iterator();it.hasNext();) {
            Song song = it.next();
            // Songs with no path are never removed by this pass.
            if (song.path != null && !allFiles.contains(song.path)) {
                Log.v(getClass().getSimpleName(), "Song " + song.path + " deleted");
                songByPath.remove(song.path);
                it.remove();
            }
        }
        Songs.sort(songs, Main.getPrefs(ctx).sort, Main.getPrefs(ctx).ignoreAThe);

        long duration = System.currentTimeMillis() - start;
        Log.v(getClass().getSimpleName(), "refresh category " + (UNFILED_CATEGORY.equals(title) ? "- Unfiled -" : title) + "(" + songs.size() + ") took " + duration + " ms");
    }

    public void updateSongPath(Song song, File oldPath) {
        // Call this after a song's file changes. Otherwise the next refresh would not find the new
        // file in the map, would add a second Song for it, and would drop the old one.
        songByPath.remove(oldPath);
        songByPath.put(song.path, song);
    }

    public boolean isUnfiled() {
        // The empty title marks the unfiled category, whose path is the root.
        return title.length() == 0;
    }

    public File getPath() {
        File songBookPath = Songs.getSongBookPath();
        if (isUnfiled())
            return songBookPath;
        else
            return  new File(songBookPath, title);

    }

    public static void create(String name) {
        File root = Songs.getSongBookPath();
        File newCat = new File(root, name);
        Log.v("SongBook", "Creating " + newCat);
        newCat.mkdir();
    }

    public void renameTo(String newName) {
        File path = getPath();
        File newPath = new File(Songs.getSongBookPath(),newName);
        Log.v("SongBook","Renaming " + path + " to " + newPath);
        // Only the directory is renamed; the title field stays as it was, so getPath still names
        // the old directory until the title is changed.
        path.renameTo(newPath);
    }

    public void delete() {
        File path = getPath();
        String[] files = path.list();
        // Only direct entries are deleted. A non-empty subdirectory fails to delete and is logged,
        // and the final directory delete then fails as well.
        for (int i=0; files != null && i<files.length; i++) {
            boolean deleted = new File(path,files[i]).delete();
            if (!deleted)
                Log.v("SongBook","Cannot delete song file " + new File(path,files[i]));
        }
        boolean removed = path.delete();
        if (!removed)
            Log.v("SongBook","Cannot delete dir " + path);
    }

    public void moveTo(Context ctx, Category newCategory) {
        if (getPath().equals(newCategory.getPath()))
            return; // nothing to do here

        // Refreshing first makes sure every file currently in the directory is moved, not only the
        // songs already known.
        refresh(ctx);
        for (Song song : songs) {
            song.category = newCategory.title;
            // A PDF cannot be saved from text, so its file is moved instead.
            if (song instanceof PDFSong) {
                song.path.renameTo(Util.getUniqueDefaultPath(newCategory.getPath(), song.path.getName()));
                continue;
            }
            // Each song is saved with the new category title and no path; its old file is then
            // removed. The old directory goes only once nothing else is left in it.
            File oldPath = song.path;
            song.path = null;
            // The old file is deleted only if save reports success, so a failed save leaves the
            // original in place.
            if (song.save(ctx))
                oldPath.delete();
        }
        getPath().delete();
    }

    /**
     * Searches linearly by path, so every listed song must have a non-null path. With [A,B,C],
     * nextSong(B,false) gives A and nextSong(C,true) gives null. A song that isn't in the list
     * also gives null.
     */
    public Song nextSong(Song song, boolean forward) {

        for (int i=0; i<songs.size(); i++) {
            if (songs.get(i).path.equals(song.path)) {
                if (forward && i+1 < songs.size())
                    return songs.get(i+1);
                if (!forward && i > 0)
                    return songs.get(i-1);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no song has the same path.
     */
    public int indexOfSong(Song song) {
        for (int i=0; i<songs.size(); i++) {
            if (songs.get(i).path.equals(song.path)) {
                return i;
            }
        }
        return -1;
    }
	
	

    public static class SongFileFilter implements FilenameFilter {
        /**
         * A sorted set, so each extension appears once. The tab and PDF extensions are added only
         * when their preferences are on.
         */
        private final TreeSet<String> exts = new TreeSet<>();

        public SongFileFilter(Context ctx) {
            exts.add(".pro");
            exts.add(".chopro");
            exts.add(".cho");
            exts.add(".chordpro");
			exts.add(".txt");
            exts.add(".cpm");
            exts.add(".onsong");

            if (Main.getPrefs(ctx).supportTab) {
                exts.add(".tab");
                exts.add(".crd");
            }
            if (Main.getPrefs(ctx).supportPDF) {
                exts.add(".pdf");
            }
        }

        @Override public boolean accept(File dir, String filename) {
            if (exts.size() == 0)
                return true;
            String lowerName = filename.toLowerCase(Locale.US);
            // Checked before the ".txt" rule. For example, "Song.Chords.txt" becomes
            // "song.chords.txt" and is rejected, while "song.txt" is accepted.
            if (lowerName.endsWith(".chords.txt"))
                return false;
            for (String ext : exts) {
                if (lowerName.endsWith(ext))
                    return true;
            }
            return false;
        }
    }
}
