/*
 * Shows the playlist named in prefs.playlist as a list of songs and notes with subtitle, key and
 * playing time. The action-bar spinner switches playlists, and the options and context menus
 * reorder and edit playlists that can be edited. onResume reloads songs and playlists and rebuilds
 * the spinner, the list and the menu. Every edit goes through changed(), which saves the playlist
 * and redraws it. The adapter wraps playlist.songs itself, so edits appear after
 * notifyDataSetChanged without a new adapter. Taps open SongViewActivity with the entry's
 * position, and the viewer finds the same playlist again through prefs.playlist.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.ColorUtils;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.NoteSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;
import com.zenrolia.util.ActionBarListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The current playlist (prefs.playlist), chosen with the spinner in the action bar: its songs and
 * notes in order, with their keys. A tap opens the song in the viewer, which then steps through
 * this playlist. Every change is saved at once; read-only playlists are only shown.
 */
public class PlaylistActivity extends ActionBarListActivity {

	private Spinner spinnerPlaylists;
	private Playlist playlist; // null when there is no playlist

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_activity);

		// The spinner lives in the action bar as a custom view: DISPLAY_SHOW_CUSTOM shows it, and
		// DISPLAY_HOME_AS_UP gives the back arrow handled as android.R.id.home.
		spinnerPlaylists = new Spinner(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(spinnerPlaylists);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

		// Loads the library only if nothing is loaded yet; onResume refreshes it in any case.
		Main.getSongs().refreshIfEmpty(this);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		// Long presses on entries open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Songs and playlists are read anew: the picker, the editor and the category screen
		// change them behind this screen.
		Main.getSongs().refresh(this);
		Main.getPlaylists().refresh();
		// playlistForTitle can give null, for example when the stored title names no playlist any
		// more; the screen then shows the empty view and hides the editing items.
		playlist = Main.getPlaylists().playlistForTitle(Main.getPrefs(this).playlist);
		fillPlaylists();
		fillSongList();
		supportInvalidateOptionsMenu();

		Prefs prefs = Main.getPrefs(this);
		if (prefs.colorLists) {
			((View) getListView().getParent()).setBackgroundColor(prefs.textprefs.backgroundColor);
			getListView().setBackgroundColor(prefs.textprefs.backgroundColor);
			// The divider takes the text colour at alpha 180 of 255, so it shows fainter than the
			// text.
			getListView().setDivider(new ColorDrawable(ColorUtils.setAlphaComponent(prefs.textprefs.color, 180)));
			getListView().setDividerHeight(1);
		}
	}

	/**
	 * The spinner lists all playlists, read-only ones too, with their song count and playing
	 * time; choosing one makes it the current playlist.
	 */
	private void fillPlaylists() {
		final List<String> titles = Main.getPlaylists().getPlaylistTitles(true, false, Main.getPrefs(this).sortPlaylistsByDate);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting the adapter and the selection can still report a selection once the spinner is
		// laid out; the selected == playlist check below ignores that report.
		spinnerPlaylists.setOnItemSelectedListener(null);
		spinnerPlaylists.setAdapter(adapter);
		// The current playlist is found by identity: each title is mapped back through
		// playlistForTitle and compared with the current object.
		for (int i = 0; i < titles.size(); i++) {
			if (playlist != null && Main.getPlaylists().playlistForTitle(titles.get(i)) == playlist) {
				spinnerPlaylists.setSelection(i);
				break;
			}
		}
		spinnerPlaylists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the shown playlist again, or a title that maps to no playlist, changes
				// nothing. Any other choice is saved in the preferences at once, so the viewer and
				// the next onResume use it.
				Playlist selected = Main.getPlaylists().playlistForTitle(titles.get(position));
				if (selected == null || selected == playlist)
					return;
				playlist = selected;
				Main.getPrefs(PlaylistActivity.this).playlist = playlist.title;
				Main.getPrefs(PlaylistActivity.this).save(PlaylistActivity.this);
				fillSongList();
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void fillSongList() {
		// With no playlist the adapter gets an empty list, so the empty view shows; otherwise it
		// holds playlist.songs itself, so in-place edits show on notifyDataSetChanged.
		final List<Song> entries = playlist != null ? playlist.songs : new ArrayList<Song>();
		setListAdapter(new ArrayAdapter<Song>(this, R.layout.playlist_activity_item, android.R.id.text1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text1 = (TextView) v.findViewById(android.R.id.text1);
				TextView text2 = (TextView) v.findViewById(android.R.id.text2);
				Prefs prefs = Main.getPrefs(PlaylistActivity.this);
				// The medium size keeps the layout's own text appearance; only large and small
				// override it.
				if (prefs.listSize == Prefs.ListSizeType.LISTSIZE_LARGE) {
					text1.setTextAppearance(PlaylistActivity.this, android.R.style.TextAppearance_Large);
					text2.setTextAppearance(PlaylistActivity.this, android.R.style.TextAppearance_Medium);
				} else if (prefs.listSize == Prefs.ListSizeType.LISTSIZE_SMALL) {
					text1.setTextAppearance(PlaylistActivity.this, android.R.style.TextAppearance_Small);
					text2.setTextAppearance(PlaylistActivity.this, android.R.style.TextAppearance_Small);
				}
				Song entry = entries.get(position);
				// A note shows its text alone, with an empty second line.
				if (entry.isNote()) {
					text1.setText(((NoteSong) entry).noteText());
					text2.setText("");
				} else {
					// With numbering on, the title carries the number that
					// playlist.numberForPosition gives for this row.
					text1.setText(prefs.numberPlaylists ? entry.getTitleWithNumber(playlist.numberForPosition(position)) : entry.getTitle());
					text2.setText(entryDetails(entry));
				}
				if (prefs.colorLists) {
					text1.setTextColor(prefs.textprefs.color);
					text2.setTextColor(prefs.textprefs.color);
				}
				return v;
			}
		});
	}

	/**
	 * Subtitle, key and playing time of an entry. The entry's own key wins over the song's key.
	 */
	private String entryDetails(Song entry) {
		// The subtitle and key are joined by " - " only when something comes before; the time
		// always gets the separator. For example, subtitle "Traditional", key Am and 185 s give
		// "Traditional - Am - 3:05" (185 / 60 = 3, 185 % 60 = 5).
		StringBuilder sb = new StringBuilder(entry.getSubTitle());
		Song librarySong = Main.getSongs().findSong(entry);
		String key = entry.key;
		if (key == null && librarySong != null)
			key = librarySong.getKey();
		if (key != null) {
			// The key is converted for display only, to Latin or German chord names; other
			// settings show it as stored.
			if (Main.getPrefs(this).chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN) {
				key = Chord.latinChordNameForChord(key);
			} else if (Main.getPrefs(this).chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN) {
				key = Chord.germanChordNameForChord(key);
			}
			if (sb.length() != 0)
				sb.append(" - ");
			sb.append(key);
		}
		// An entry missing from the library shows the not-found text instead of a time; a playing
		// time of 0 is treated as unknown and left out.
		if (librarySong == null) {
			if (sb.length() != 0)
				sb.append(" - ");
			sb.append(getString(R.string.CurrentPlaylistSongNotFound));
		} else {
			int time = librarySong.getPlayingTime();
			if (time != 0)
				sb.append(String.format(" - %d:%02d", time / 60, time % 60));
		}
		return sb.toString();
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		// Notes do not open; a song missing from the library gives a short toast with its
		// reference.
		Song entry = playlist.songs.get(position);
		if (entry.isNote())
			return;
		Song song = Main.getSongs().findSong(entry);
		if (song == null) {
			Toast.makeText(this, getString(R.string.CurrentPlaylistSongNotFound) + ": " + entry.getTitleSubtitleReference(), Toast.LENGTH_SHORT).show();
			return;
		}
		// prefs.playlist is this playlist, so the viewer steps through it in its order and keys.
		Intent intent = new Intent(this, SongViewActivity.class);
		intent.putExtra("SONGPATH", song.path);
		intent.putExtra("PLAYLISTINDEX", position);
		startActivity(intent);
	}

	//----------------------- menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playlist_activity, menu);
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Playlists that cannot be edited keep only print and share. Changing the category also
		// needs a file path, and undo shows only when the playlist says canUndo.
		boolean editable = playlist != null && playlist.canEdit();
		menu.findItem(R.id.addSongs).setVisible(editable);
		menu.findItem(R.id.sort).setVisible(editable);
		menu.findItem(R.id.undoSort).setVisible(editable && playlist.canUndo());
		menu.findItem(R.id.removeAll).setVisible(editable);
		menu.findItem(R.id.changeCategory).setVisible(editable && playlist.path != null);
		menu.findItem(R.id.print).setVisible(playlist != null);
		menu.findItem(R.id.share).setVisible(playlist != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.addSongs:
			// SongListActivity receives the playlist title; onResume reloads the playlist when
			// this screen returns, so added songs show.
			Intent intent = new Intent(this, SongListActivity.class);
			intent.putExtra(SongListActivity.ADDTOPLAYLIST, playlist.title);
			startActivity(intent);
			return true;
		case R.id.sortByTitle:
			// Each reorder is saved and shown again at once through changed().
			playlist.sortByTitle(Main.getPrefs(this).ignoreAThe);
			changed();
			return true;
		case R.id.sortBySubtitle:
			playlist.sortBySubTitle(Main.getPrefs(this).ignoreAThe);
			changed();
			return true;
		case R.id.sortByKey:
			playlist.sortByKey();
			changed();
			return true;
		case R.id.shuffle:
			playlist.shuffle();
			changed();
			return true;
		case R.id.undoSort:
			playlist.undoSort();
			changed();
			return true;
		case R.id.removeAll:
			removeAll();
			return true;
		case R.id.changeCategory:
			Intent categoryIntent = new Intent(this, CategoriesActivity.class);
			// CategoriesActivity is told which playlist file to move, by its path.
			categoryIntent.putExtra(CategoriesActivity.PLAYLISTPATH, playlist.path);
			startActivity(categoryIntent);
			return true;
		case R.id.print:
			SongViewPDFGenerator.printPlaylistSongs(this, playlist);
			return true;
		case R.id.share:
			// Shares plain text: the title on the first line, then the playlist's songsAsString.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, playlist.title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, playlist.title + "\n" + playlist.songsAsString());
			startActivity(Intent.createChooser(shareIntent, playlist.title));
			return true;
		case R.id.editPlaylists:
			startActivity(new Intent(this, PlaylistsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void removeAll() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.CurrentPlaylistConfirmRemoveAll, playlist.title))
				.setPositiveButton(R.string.CurrentPlaylistRemoveAll, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button empties the playlist, and changed() saves the
						// result.
						playlist.removeAllSongs();
						changed();
					}
				})
				.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No context menu at all for a missing playlist or one that cannot be edited.
		if (playlist == null || !playlist.canEdit())
			return;
		getMenuInflater().inflate(R.menu.playlist_activity_context, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Song entry = playlist.songs.get(info.position);
		menu.setHeaderTitle(entry.isNote() ? ((NoteSong) entry).noteText() : entry.getTitle());
		// Move up is hidden on the first entry, move down on the last.
		menu.findItem(R.id.moveUp).setVisible(info.position > 0);
		menu.findItem(R.id.moveDown).setVisible(info.position < playlist.songs.size() - 1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the long-pressed row, whose position is the index into
		// playlist.songs because the adapter wraps that list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
		switch (item.getItemId()) {
		case R.id.moveUp:
			playlist.move(pos, true);
			changed();
			return true;
		case R.id.moveDown:
			// Playlist.move cannot move the last entry further down.
			if (pos < playlist.songs.size() - 1) {
				playlist.move(pos, false);
				changed();
			}
			return true;
		case R.id.remove:
			playlist.removeSong(pos);
			changed();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Saves the playlist and shows it again; the spinner shows its new count and playing time.
	 */
	private void changed() {
		// Saves before redrawing. The spinner is rebuilt because its titles show the count and
		// time, and the menu is refreshed because undo may have become available.
		playlist.save(this);
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		fillPlaylists();
		supportInvalidateOptionsMenu();
	}
}
