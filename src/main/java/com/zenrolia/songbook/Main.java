/*
 * Holds the app-wide preferences, library, playlists, current instrument and peer link, each
 * created lazily under the class lock, and carries out the sharing of songs with peers. A peer's
 * shown song is looked up by its title/subtitle reference. When that song is missing, or its text
 * differs, the reference, line and transpose are parked in the pending fields and the song is
 * asked from the peers. updateSongFromPeer later saves the received file and opens it at that
 * line. Opening always goes through showSong, which reuses the song view registered for peers when
 * there is one.
 */
package com.zenrolia.songbook;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlists;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.midi.Midi;
import com.zenrolia.songbook.util.Peer2Peer;
import com.zenrolia.songbook.util.Prefs;

/**
 * The app's static holder. Nothing initialises it: each getter creates what it hands out on first
 * use, from App.getContext() when it is given no context.
 */
public class Main {
	public static final boolean BETA = false;

	/**
	 * Set by SongListActivity when MIDI is switched on, null otherwise.
	 */
	public static Midi midi;

	private static Prefs prefs;
	private static Songs songs;
	private static Playlists playlists;
	private static Instrument currentInstrument;
	private static Peer2Peer peer2peer;

	// The song a peer showed while it was missing or changed here; shown once the peer sends it.
	private static String pendingPeerSongRef;
	/**
	 * Line and transpose belong to pendingPeerSongRef and are read only when it is non-null and
	 * matches a received song.
	 */
	private static int pendingPeerLine;
	private static int pendingPeerTranspose;

	/**
	 * Falls back to the application context whenever a caller passes null, as the no-argument
	 * getters do.
	 */
	private static Context context(Context ctx) {
		return ctx != null ? ctx : App.getContext();
	}

	public static Prefs getPrefs() {
		return getPrefs(null);
	}

	/**
	 * Loads the preferences on first use. The song folder of Songs is set from them right away,
	 * before anything reads it.
	 */
	public static synchronized Prefs getPrefs(Context ctx) {
		// The Prefs are published to the field only after load, so no caller gets half-loaded
		// values.
		if (prefs == null) {
			Prefs p = new Prefs();
			p.load(context(ctx));
			prefs = p;
			// Runs after the assignment, so any call back into getPrefs from there finds the
			// preferences already loaded.
			Songs.updateSongBookPath(context(ctx));
		}
		return prefs;
	}

	/**
	 * The library, loaded when it is first handed out.
	 */
	public static synchronized Songs getSongs() {
		if (songs == null) {
			// Assigned before the refresh, which calls back here.
			songs = new Songs();
			songs.refresh(App.getContext());
		}
		return songs;
	}

	public static synchronized Playlists getPlaylists() {
		if (playlists == null) {
			playlists = new Playlists();
		}
		return playlists;
	}

	/**
	 * The instrument of the preferences, loading in the background when first handed out.
	 */
	public static synchronized Instrument getCurrentInstrument(Context ctx) {
		// Only the first call builds it, from the stored instrument title; getPrefs runs first so
		// that Prefs.instrument is loaded. The instrument is returned while its chords may still
		// be loading.
		if (currentInstrument == null) {
			getPrefs(ctx);
			getInstrument(ctx, Prefs.instrument, null);
		}
		return currentInstrument;
	}

	/**
	 * Makes the instrument with this title current and starts loading its chords. A non-null
	 * tuning overrides the stored tuning.
	 */
	public static synchronized Instrument getInstrument(Context ctx, String title, String tuning) {
		// Always replaces the current instrument, even for the same title, so each call starts a
		// fresh background load; the loader gets the application context and so holds no activity.
		currentInstrument = new Instrument(title);
		currentInstrument.loadInBackground(context(ctx).getApplicationContext(), tuning);
		return currentInstrument;
	}

	/**
	 * Reloads the current instrument, e.g. after a sync changed its chord file.
	 */
	public static synchronized void refreshCurrentInstrument(Context ctx) {
		getPrefs(ctx);
		getInstrument(ctx, Prefs.instrument, null);
	}

	/**
	 * Holds the application context, so no activity is kept.
	 */
	public static synchronized Peer2Peer getPeer2Peer(Context ctx) {
		if (peer2peer == null) {
			peer2peer = new Peer2Peer(context(ctx).getApplicationContext());
		}
		return peer2peer;
	}

	/**
	 * The library's song for a peer's title/subtitle reference. With a crc other than 0, only a
	 * song with that exact text matches.
	 */
	public static Song findSongFromPeer(String titleSubtitleRef, long crc) {
		// A throwaway Song carries only the parsed reference and serves as the key for findSong.
		// With crc 0 any text matches; with any other crc, a library song whose crc() differs
		// gives null.
		Song ref = new Song();
		ref.setFromTitleSubtitleReference(titleSubtitleRef);
		Song song = getSongs().findSong(ref);
		if (song == null || (crc != 0 && song.crc() != crc)) {
			return null;
		}
		return song;
	}

	/**
	 * Shows the song a peer shows. A song missing here is asked from the peers, and a changed one
	 * too unless updates from peers are switched off; it is shown when it arrives.
	 */
	public static void showSongFromPeer(String titleSubtitleRef, int line, long crc, int transpose) {
		Song ref = new Song();
		ref.setFromTitleSubtitleReference(titleSubtitleRef);
		Song song = getSongs().findSong(ref);
		// PDF songs are never counted as changed. Cases: missing means a request and nothing shown
		// now; changed with updates on means a request and the local version shown at once, then
		// again on arrival; otherwise the song is only shown.
		boolean changed = song != null && !(song instanceof PDFSong) && crc != 0 && song.crc() != crc;
		if (song == null || (changed && getPrefs().updateSongsFromPeers)) {
			pendingPeerSongRef = titleSubtitleRef;
			pendingPeerLine = line;
			pendingPeerTranspose = transpose;
			// Passes the existing song if there is one, else the reference-only Song, with the
			// wanted crc. Only one request is pending at a time: a later call overwrites these
			// fields.
			getPeer2Peer(null).needSong(song != null ? song : ref, crc);
		}
		if (song != null) {
			showSong(song, line, transpose);
		}
	}

	/**
	 * Stores a song file received from a peer in the library: it replaces the song it matches, or
	 * goes into the unfiled category. The received file is deleted right after this call.
	 */
	public static void updateSongFromPeer(Song song, String peerName) {
		// A received file without text is ignored.
		if (song.text == null) {
			return;
		}
		Context ctx = App.getContext();
		Song existing = getSongs().findSong(song);
		// PDF songs are never overwritten by received text.
		if (existing instanceof PDFSong) {
			return;
		}
		// An unknown song becomes a new Song in the unfiled category (empty category string); an
		// equal crc means there is nothing to store.
		if (existing == null) {
			existing = new Song();
			existing.category = "";
		} else if (existing.crc() == song.crc()) {
			return;
		}
		// The title and subtitle are read again from the received text before saving, so the saved
		// song carries the new text's title.
		existing.text = song.text;
		existing.refreshTitleSubtitle();
		if (!existing.save(ctx)) {
			return;
		}
		Log.v("SongBook", "Song " + existing.getTitleSubtitleReference() + " updated from " + peerName);
		// The library is reloaded so later lookups find the saved file.
		getSongs().refresh(ctx);
		// Matched on the received song's reference, so a pending request opens once; a failed save
		// above returns first and leaves it pending.
		if (pendingPeerSongRef != null && pendingPeerSongRef.equals(song.getTitleSubtitleReference())) {
			pendingPeerSongRef = null;
			showSong(existing, pendingPeerLine, pendingPeerTranspose);
		}
	}

	/**
	 * Through the song view that is shown for peers, else in a new song view.
	 */
	private static void showSong(Song song, int line, int transpose) {
		// Target context: the song view registered for peers, else the current activity, else the
		// application context, which needs FLAG_ACTIVITY_NEW_TASK because it is not an activity.
		Context ctx = App.songViewActivityForPeer2Peer;
		if (ctx == null) {
			ctx = App.getCurrentActivity();
		}
		Intent intent = new Intent(App.getContext(), SongViewActivity.class);
		intent.putExtra("SONGPATH", song.path);
		intent.putExtra("LINE", line);
		intent.putExtra("TRANSPOSE", transpose);
		if (ctx == null) {
			ctx = App.getContext();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (App.songViewActivityForPeer2Peer != null) {
			// The shown song view gets it as a new intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		ctx.startActivity(intent);
	}
}
