/*
 * Keeps the in-memory list of playlists found as .lst files in the songbook folder and its direct
 * subfolders, with two automatic playlists appended after them. refresh rebuilds the list and
 * reads each file. getPlaylistTitles builds sorted display titles, optionally with song count and
 * total time, and playlistForTitle maps such a title back to its playlist. A song whose title or
 * subtitle changed is updated and saved in every playlist that lists it.
 */
package com.zenrolia.songbook.data;

import android.content.Context;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlists {

	/**
	 * Final, so it is cleared and refilled in place rather than replaced.
	 */
	public final List<Playlist> playlists = new ArrayList<>();

	/**
	 * Assigned from outside; when non-null, it is appended at the end of every refresh.
	 */
	public AutomaticPlaylist lastOpenedSongsPlayList;
	public AutomaticPlaylist modifiedSongsPlayList;

	public void refreshIfEmpty() {
		if (playlists.size() == 0) {
			refresh();
		}
	}

	public void refresh() {
		playlists.clear();

		File[] files = Songs.getSongBookPath().listFiles();
		if (files == null) {
			return; // Path does not exist or cannot be read
		}

		for (File file : files) {
			// The extension check lowercases with Locale.US, so ".LST" also matches; only one
			// level of subfolders is scanned.
			if (!file.isDirectory() && file.getName().toLowerCase(Locale.US).endsWith(Playlist.EXTENSION)) {
				playlists.add(new Playlist(file));
			}
			if (file.isDirectory()) {
				File[] subFiles = file.listFiles();
				if (subFiles != null) {
					for (File subFile : subFiles) {
						if (subFile.getName().toLowerCase(Locale.US).endsWith(Playlist.EXTENSION) && !subFile.isDirectory()) {
							playlists.add(new Playlist(subFile));
						}
					}
				}
			}
		}
		// Files are read only after all of them have been collected.
		for (Playlist playlist : playlists) {
			playlist.refresh();
		}
		if(lastOpenedSongsPlayList != null) {
			playlists.add(lastOpenedSongsPlayList);
		}
		if(modifiedSongsPlayList != null) {
			playlists.add(modifiedSongsPlayList);
		}
	}

	/**
	 * Non-editable playlists sort after editable ones. With sortByDate, two playlists that both
	 * have a path sort newest first; otherwise they sort by title. Totals under an hour show as
	 * m:ss, and longer ones use hours and minutes, so 3900 seconds gives "1h:05m", for example
	 * "Gig (12, 1h:05m)".
	 */
	public List<String> getPlaylistTitles(Boolean withPlayingTime, Boolean hideReadOnly, Boolean sortByDate) {
		List<String> titles = new ArrayList<String>(playlists.size());
		// Sort playlists
		List<Playlist> sortedList = new ArrayList<Playlist>();
		sortedList.addAll(playlists);
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(sortedList, new Comparator<Playlist>() {
			@Override
			public int compare(Playlist object1, Playlist object2) {
				if(!object1.canEdit() && object2.canEdit()) return 1;
				if(!object2.canEdit() && object1.canEdit()) return -1;

				if(sortByDate && object1.path != null && object2.path != null) {
					return Long.valueOf(object2.path.lastModified()).compareTo(object1.path.lastModified());
				} else {
					return collator.compare(object1.title, object2.title);
				}
			}
		});

		for (Playlist playlist : sortedList) {
			if(!playlist.canEdit() && hideReadOnly) {
				continue;
			}
			String title = playlist.title;
			if (withPlayingTime) {
				title += " (" + playlist.songCount();
				int totalPlayingTime = playlist.totalPlayingTime();
				if(totalPlayingTime != 0) {
					if(totalPlayingTime < 3600) {
						title += ", " + String.format("%d:%02d", totalPlayingTime/60, totalPlayingTime % 60);
					} else {
						title += ", " + String.format("%dh:%02dm", totalPlayingTime/3600,( totalPlayingTime/60) % 60);
					}
				}
				title += ")";
			}
			titles.add(title);
		}
		return titles;
	}

	/**
	 * Accepts either a bare title or a decorated one, matched by the prefix "title (count"; the
	 * first playlist in list order wins.
	 */
	public Playlist playlistForTitle(String title) {
		if(title == null) return null;
		for (Playlist playlist : playlists) {
			if (playlist.title.equals(title)) {
				return playlist;
			}
			if (title.startsWith(playlist.title + " (" + playlist.songCount())) {
				return playlist;
			}
		}
		return null;
	}

	/**
	 * A trailing " number" is stripped first, then suffixes 1 to 19 are tried: "Set 3" becomes
	 * "Set 1" if that title is free. If all are taken, the stripped base title is returned.
	 */
	public String newTitle(String baseTitle) {
		Pattern pattern = Pattern.compile("(.*) \\d+$");
		Matcher matcher = pattern.matcher(baseTitle);
		if (matcher.find()) {
			baseTitle = matcher.group(1);
		}
		for (int i = 1; i < 20; i++) {
			String newTitle = baseTitle + " " + i;
			if (playlistForTitle(newTitle) == null) {
				return newTitle;
			}
		}
		return baseTitle;
	}

	/**
	 * Runs only when the title or subtitle differs, and saves just the playlists that actually
	 * held the old song.
	 */
	public void updatePlaylistsWithChangedSong(Context context, Song oldSong, Song newSong) {
		if (!oldSong.getTitle().equals(newSong.getTitle()) || !oldSong.getSubTitle().equals(newSong.getSubTitle())) {
			// Changing title or subtitle needs to update all the playlist containing this song
			for (Playlist p : playlists) {
				if (p.updateWithChangedSong(oldSong, newSong)) {
					p.save(context);
				}
			}
		}
	}
}
