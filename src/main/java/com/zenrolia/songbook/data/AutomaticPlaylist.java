/*
 * A playlist that is computed rather than edited by hand. It is either the most recently modified
 * songs, taken from the all-songs category newest first, or the most recently opened songs. Opened
 * songs are kept in default shared preferences as a colon-separated list of paths relative to the
 * song book root. maxCount is read from preferences in the constructor and caps both kinds.
 * addSong moves a song to the front and trims the tail, and save writes only the opened list back.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AutomaticPlaylist extends Playlist {
    private Context ctx;

    /**
     * Stays 0 when the preference is empty or not a number. At 0, refresh leaves the list empty
     * and addSong does nothing.
     */
    public int maxCount = 0;
    public final boolean isModifiedSongsPlaylist;


    public AutomaticPlaylist(Context context, boolean lastModified) {
        ctx = context;

        try {
            if (!TextUtils.isEmpty(Main.getPrefs(context).maxAutomaticPlaylistCount)) {
                maxCount = Integer.valueOf(Main.getPrefs(context).maxAutomaticPlaylistCount);
            }
        } catch (NumberFormatException e) {
            Log.e(getClass().getSimpleName(), "Invalid number for automatic playlists", e);
        }

        this.isModifiedSongsPlaylist = lastModified;
        if (lastModified) {
            title = context.getString(R.string.LastModifiedSongs);
        } else {
            title = context.getString(R.string.LastOpenedSongs);
        }
    }

    @Override
    public void refresh() {
        songs.clear();
        if (maxCount == 0)
            return;

        long start = System.currentTimeMillis();
        if (isModifiedSongsPlaylist) {
            // The sort works on a copy so the shared all-category list keeps its own order.
            List<Song> allList = new ArrayList<>(Main.getSongs().allCategory.songs);
            // Collections.sort can throw IllegalArgumentException when comparisons are
            // inconsistent, for example if a date changes mid-sort. The loop below then uses
            // whatever order the sort had reached.
            try {
                Collections.sort(allList, new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        // Arguments are swapped so the newest date comes first.
                        return rhs.getDate().compareTo(lhs.getDate());
                    }
                });
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getSimpleName(), "lastModified changed during sort", e);
            }
            for (Song song : allList) {
                songs.add(song);
                if (songs.size() >= maxCount)
                    break;
            }
        } else {
            File root = Main.getPrefs(ctx).songBookPath;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String lastOpened = pref.getString("lastOpenedSongs", "");
            if (lastOpened.length() == 0)
                return;

            // Each entry is rebuilt under the root. For example, with root /s, the entry /x/a.cho
            // gives /s/x/a.cho. Missing files are skipped and don't count toward maxCount.
            String[] files = lastOpened.split(":");
            for (String in : files) {
                File file = new File(root, in);
                if (file.exists()) {
                    // Fresh Song objects are read from disk here, so other code must match them to
                    // category songs by path, not by identity.
                    Song song = PDFSong.isPDF(file) ? new PDFSong(file) : new Song(file);
                    song.refresh();
                    songs.add(song);
                    if (songs.size() >= maxCount)
                        break;
                }
            }
        }

        Log.v(getClass().getSimpleName(), "refresh automatic playlist took " + (System.currentTimeMillis() - start) + " ms");
    }

    @Override
    public void addSong(Song song) {
        if (maxCount == 0)
            return;

        // Removing the song by path first keeps one entry per file. Example with maxCount 3 and
        // list [A,B,C]: adding B gives [B,A,C]; adding D gives [D,B,A,C], which is trimmed to
        // [D,B,A].
        removeSong(song);
        songs.add(0, song);

        while (songs.size() > maxCount) {
            songs.remove(songs.size() - 1);
        }
    }

    @Override
    public boolean removeSong(Song song) {
        // Every entry with the same path is removed, whatever the Song object. A song with no path
        // can't match anything.
        if (song.path == null)
            return false;
        boolean found = false;
        for (Iterator<Song> it = songs.iterator(); it.hasNext();) {
            Song s = it.next();
            if (s.path != null && s.path.equals(song.path)) {
                it.remove();
                found = true;
            }
        }
        return found;
    }

    @Override
    public void save(Context context) {
        save();
    }

    public void save() {
        // The modified-songs list is rebuilt from file dates on every refresh, so only the opened
        // list is stored.
        if (!isModifiedSongsPlaylist) {
            File root = Main.getPrefs(ctx).songBookPath;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = pref.edit();
            StringBuffer lastOpened = new StringBuffer();
            for (Song song : songs) {
                // Songs outside the root are left out because they have no relative path. For
                // example, with root /s, the song /s/x/a.cho is stored as /x/a.cho.
                if (song.path != null && song.path.getPath().startsWith(root.getPath())) {
                    String in = song.path.getPath().substring(root.getPath().length());
                    if (lastOpened.length() != 0)
                        lastOpened.append(":");
                    lastOpened.append(in);
                }
            }
            ed.putString("lastOpenedSongs", lastOpened.toString());
            // commit writes synchronously before returning.
            ed.commit();
        }
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canUndo() {
        return false;
    }
}
