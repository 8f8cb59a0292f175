/*
 * Shows playlist titles and lets the user add, rename, duplicate or delete playlists through the
 * options menu and a per-row context menu. When started with a SONGPATH extra it becomes a picker:
 * onCreate loads that song, and tapping a title adds the song to that playlist, saves it and
 * closes the screen. Rows hold only title strings, so getPlaylist maps a position back to a
 * Playlist through the shared Main.getPlaylists() collection. Each change ends with refresh, which
 * reloads that collection and rebuilds the adapter, so rows and positions stay in step with the
 * stored playlists.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.RenameDialog;
import com.zenrolia.songbook.util.Util;
import com.zenrolia.util.ActionBarListActivity;

import java.io.File;

public class PlaylistsActivity extends ActionBarListActivity {

	/**
	 * Intent extra key whose value must be a File, since onCreate casts the serializable extra to
	 * File.
	 */
	public final static String SONGPATH = "SONGPATH";

	/**
	 * Set only when a SONGPATH extra is present; when non-null, a row tap adds this song instead
	 * of opening the context menu.
	 */
	private Song song;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.playlists);
		// Both shared collections are loaded before the list is built in onResume.
		Main.getSongs().refreshIfEmpty(this);
		Main.getPlaylists().refreshIfEmpty();
		registerForContextMenu(getListView());
		Intent intent = getIntent();
		File songpath = (File) intent.getSerializableExtra(SONGPATH);
		if (songpath != null) {
			// PDFSong.isPDF picks the song class, and refresh runs before the title is used in the
			// heading.
			song = PDFSong.isPDF(songpath) ? new PDFSong(songpath) : new Song(songpath);
			song.refresh();
			setTitle(getString(R.string.AddSongToPlaylist, song.getTitle()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume keeps the list current after changes made on other screens.
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editplaylists, menu);
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addPlaylist:
			addPlaylist();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editplaylists_context, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adapter items are the title strings, so the header shows the long-pressed playlist's
		// title.
		menu.setHeaderTitle((String) getListAdapter().getItem(info.position));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
		switch (item.getItemId()) {
		case R.id.rename:
			renamePlaylist(pos);
			return true;
		case R.id.duplicatePlaylist:
			duplicatePlaylist(pos);
			return true;
		case R.id.delete:
			deletePlaylist(pos);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		// In picker mode a tap saves the playlist and finishes; otherwise it opens the same menu a
		// long press would.
		if (song != null) {
			Playlist playlist = getPlaylist(position);
			playlist.addSong(song);
			playlist.save(this);
			Toast.makeText(this, getString(R.string.AddedSongToPlaylist, song.getTitle(), playlist.title),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			openContextMenu(v);
		}
	}

	private void refresh() {
		Main.getPlaylists().refresh();
		// The sort order comes from the sortPlaylistsByDate preference, read on each refresh.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, Main.getPlaylists()
				.getPlaylistTitles(true, true, Main.getPrefs(this).sortPlaylistsByDate)));
	}

	/**
	 * Looks up by the row's title, so the result is whatever playlistForTitle returns for that
	 * exact string.
	 */
	private Playlist getPlaylist(int pos) {
		String title = (String) getListAdapter().getItem(pos);
		return Main.getPlaylists().playlistForTitle(title);
	}

	private void addPlaylist() {
		RenameDialog.show(this, null, getString(R.string.AddPlaylist), "", new RenameDialog.OnRenameListener() {
			public boolean rename(String title, String newTitle) {
				// A taken title only shows a toast; nothing is created or saved in that case.
				if (Main.getPlaylists().playlistForTitle(newTitle) != null) {
					String msg = getString(R.string.PlaylistAlreadyExists, newTitle);
					Toast.makeText(PlaylistsActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					Playlist playlist = new Playlist();
					playlist.title = newTitle;
					playlist.save(PlaylistsActivity.this);
					// The new playlist also becomes the current playlist in the saved preferences.
					Main.getPrefs(PlaylistsActivity.this).playlist = playlist.title;
					Main.getPrefs(PlaylistsActivity.this).save(PlaylistsActivity.this);
					refresh();
				}
				return true;
			}
		});
	}

	private void renamePlaylist(final int pos) {
		final Playlist playlist = getPlaylist(pos);
		RenameDialog.show(this, getString(R.string.RenamePlaylist), getString(R.string.Rename) + " " + playlist.title, playlist.title, new RenameDialog.OnRenameListener() {
			public boolean rename(String title, String newTitle) {
				if (Main.getPlaylists().playlistForTitle(newTitle) != null) {
					String msg = getString(R.string.PlaylistAlreadyExists, newTitle);
					Toast.makeText(PlaylistsActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					playlist.rename(newTitle);
					refresh();
				}
				return true;
			}
		});
	}

	private void duplicatePlaylist(int pos) {
		final Playlist playlist = getPlaylist(pos);
		// The dialog starts with the title proposed by newTitle, which the user may still edit
		// before the check below.
		String newTitle = Main.getPlaylists().newTitle(playlist.title);
		RenameDialog.show(this, getString(R.string.DuplicatePlaylist), playlist.title, newTitle, new RenameDialog.OnRenameListener() {
			public boolean rename(String title, String newTitle) {
				if (Main.getPlaylists().playlistForTitle(newTitle) != null) {
					String msg = getString(R.string.PlaylistAlreadyExists, newTitle);
					Toast.makeText(PlaylistsActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					Playlist newPlaylist = new Playlist();
					newPlaylist.title = newTitle;
					// The copy gets every entry of the source's songs and is saved under the new
					// title; the source is left unchanged.
					newPlaylist.songs.addAll(playlist.songs);
					newPlaylist.save(PlaylistsActivity.this);
					refresh();
				}
				return true;
			}
		});

	}

	private void deletePlaylist(int pos) {
		final Playlist playlist = getPlaylist(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistsActivity.this);
		builder.setMessage(getString(R.string.ConfirmDeletePlaylist, playlist.title))
				.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletion happens only on the positive button; the cancel listener does
						// nothing.
						playlist.delete();
						refresh();
					}
				}).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

}
