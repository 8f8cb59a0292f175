/*
 * Shows one song at a time and steps through the list it was opened from, which is resolved from
 * the intent into songList, songIndex and playlist. Every change of song goes through showSong: it
 * stops scrolling, metronome, music and drawing, swaps the fragment at once, and tells the peers,
 * MIDI, the pebble and chromecast helpers and the external display. The fragment calls back with
 * its layout height, scroll positions and taps. These feed the chords bar and the auto-scroll,
 * which a Handler moves on every 40 ms. Each step rewrites the intent extras, so a recreated
 * activity reopens the same song and position.
 */
package com.zenrolia.songbook;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.graphics.pdf.PdfRenderer;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.zenrolia.songbook.data.AutomaticPlaylist;
import com.zenrolia.songbook.data.Category;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.midi.Midi;
import com.zenrolia.songbook.util.Chromecast;
import com.zenrolia.songbook.util.ColorPickerDialog;
import com.zenrolia.songbook.util.Metronome;
import com.zenrolia.songbook.util.Pebble;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one song: a SongViewFragment for a text song, a PDFSongViewFragment for a PDF. Next and
 * previous song step through the list the song was opened from: the current category, the current
 * playlist (PLAYLISTINDEX) or a tag list (TAGLIST, TAGLISTINDEX).
 */
public class SongViewActivity extends AppCompatActivity implements Midi.MidiPageScrollHandler,
		Pebble.NextSongHandler, Metronome.MetronomeUpdateHandler, SensorEventListener {

	/**
	 * Intent extras: the song's File; the position in the current playlist; the tags ("|" joined)
	 * and position of a tag list; the line and transpose a peer shows.
	 */
	public static final String SONGPATH = "SONGPATH";
	public static final String PLAYLISTINDEX = "PLAYLISTINDEX";
	public static final String TAGLIST = "TAGLIST";
	public static final String TAGLISTINDEX = "TAGLISTINDEX";
	public static final String LINE = "LINE";
	public static final String TRANSPOSE = "TRANSPOSE";

	/**
	 * Request code for the editor; onActivityResult acts only on this code.
	 */
	private static final int EDITSONG = 1;
	/**
	 * Tick of the auto-scroll. The distance moved comes from the real elapsed time, so a late tick
	 * still keeps the overall pace.
	 */
	private static final int AUTOSCROLL_INTERVAL = 40; // ms
	/**
	 * Tempo bar progress is the tempo minus MINTEMPO; tempos derived from a playing time are
	 * clamped to 1..400.
	 */
	private static final int MINTEMPO = 1, MAXTEMPO = 400;
	/**
	 * Metronome bar progress is the tempo minus 30, e.g. progress 90 is tempo 120.
	 */
	private static final int MINMETRONOMETEMPO = 30;

	/**
	 * The shown song, null if none.
	 */
	public Song song;
	/**
	 * Auto-scroll playing time in seconds: the song's own, else from its tempo or the default tempo.
	 */
	public int autoScrollPlayingTime;

	private Prefs prefs;
	private SongViewFragment songFragment;	// null when the song cannot be shown

	private List<Song> songList;	// the list the song was opened from
	/**
	 * Index into songList, -1 when the song is in no list, which stops next and previous.
	 */
	private int songIndex = -1;
	private Playlist playlist;		// set when songList is the current playlist
	/**
	 * True only when the song was found in the tag list, so that steps write TAGLISTINDEX.
	 */
	private boolean tagList;

	/**
	 * Transpose step still to apply once laid out, or the step that comes from the playlist key;
	 * while nonzero, currentTranspose reports it instead of the view's step.
	 */
	private int initialTranspose;
	/**
	 * Line to scroll to once the song is laid out, taken from the LINE extra.
	 */
	private int pendingLine;
	/**
	 * Last line sent to peers; -1 makes the next scroll send.
	 */
	private int lastPeerLine = -1;

	// auto-scroll
	private final Handler autoScrollHandler = new Handler();
	private boolean autoScrolling;
	private float autoScrollPosition;	// content y read at the top of the view, up to autoScrollHeight
	private float autoScrollHeight;		// height of the song's content
	private long lastAutoScrollTime;
	/**
	 * Uptime until which a {pause} holds the position.
	 */
	private long pauseUntil;
	/**
	 * The pause last waited at, so the same pause is not waited at again while the position is
	 * still on it.
	 */
	private SongView.AutoscrollPause lastPause;

	private Metronome metronome;
	private MediaPlayer mediaPlayer;
	private Pebble pebble;
	private Chromecast chromecast;
	private Presentation presentation;
	private SongView presentationSongView;
	private boolean drawing;

	/**
	 * 0 means no reading yet, so the first sensor event is only recorded.
	 */
	private float lastAccelerometerValue = 0f;
	private long lastAccelerometerScrollTime = 0;

	private View helperView, drawingBar;
	private TextView nextSongView, tempoLabel, metronomeLabel;
	private SeekBar tempoSeekBar, metronomeSeekBar, drawWidthSeekBar;
	private Button playButton, metronomeButton;
	private LinearLayout flashView;
	private ChordScrollView rightChordsView;
	private ChordView bottomChordsView;
	/**
	 * Chord names last put on the bar, so that a scroll which leaves them unchanged does not
	 * rebuild it; null forces a rebuild.
	 */
	private List<String> chordsBarNames;

	// ################ ACTIVITY CALLBACKS ###############
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songview_activity);
		prefs = Main.getPrefs(this);

		helperView = findViewById(R.id.songviewHelper);
		drawingBar = findViewById(R.id.songviewDrawingBar);
		nextSongView = findViewById(R.id.songviewNextSong);
		flashView = findViewById(R.id.songviewFlash);
		rightChordsView = findViewById(R.id.songviewRightChords);
		bottomChordsView = findViewById(R.id.songviewBottomChords);
		// Both bars start with empty lists, so they can draw before updateChordsView fills them.
		rightChordsView.chordView.chords = new ArrayList<Chord>();
		rightChordsView.chordView.showChordTitle = true;
		bottomChordsView.chords = new ArrayList<Chord>();
		bottomChordsView.showChordTitle = true;
		bottomChordsView.preview = true;
		// A chord touched on either bar opens its dialog, with the song's own definition when
		// there is one.
		ChordView.OnChordTouchHandler chordTouchHandler = c -> showChordDialog(c.title);
		rightChordsView.chordView.onChordTouchHandler = chordTouchHandler;
		bottomChordsView.onChordTouchHandler = chordTouchHandler;

		tempoLabel = findViewById(R.id.songviewTempoLabel);
		tempoSeekBar = findViewById(R.id.songviewTempo);
		tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && song != null) {
					// Dragging changes the playing time for the chosen tempo at the current height
					// and zoom; it is stored only when the touch ends.
					autoScrollPlayingTime = song.playingTimeFromTempo(progress + MINTEMPO, autoScrollHeight, textZoom());
					updateTempoLabel(progress + MINTEMPO);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				saveAutoScrollTempo(seekBar.getProgress() + MINTEMPO);
			}
		});
		playButton = findViewById(R.id.songviewPlay);
		playButton.setOnClickListener(v -> togglePlay());

		metronomeLabel = findViewById(R.id.songviewMetronomeLabel);
		metronomeSeekBar = findViewById(R.id.songviewMetronomeTempo);
		metronomeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				metronomeLabel.setText(getString(R.string.SongViewMetronomeLabel, progress + MINMETRONOMETEMPO));
				// A running metronome takes the new tempo at once; the value is saved when the
				// touch ends.
				if (fromUser && metronome != null) {
					metronome.tempo = progress + MINMETRONOMETEMPO;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				saveMetronomeTempo(seekBar.getProgress() + MINMETRONOMETEMPO);
			}
		});
		metronomeButton = findViewById(R.id.songviewMetronomeStart);
		metronomeButton.setOnClickListener(v -> toggleMetronome());

		drawWidthSeekBar = findViewById(R.id.songviewDrawWidth);
		drawWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && drawingOverlay() != null) {
					// The stroke width is progress + 1, so the thinnest stroke is 1.
					drawingOverlay().setStrokeWidth(progress + 1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.songviewDrawColor).setOnClickListener(v -> chooseDrawingColor());
		findViewById(R.id.songviewDrawUndo).setOnClickListener(v -> {
			if (drawingOverlay() != null) drawingOverlay().undo();
		});
		findViewById(R.id.songviewDrawClear).setOnClickListener(v -> {
			if (drawingOverlay() != null) drawingOverlay().clearCanvas();
		});
		findViewById(R.id.songviewDrawSave).setOnClickListener(v -> stopDrawing(true));
		findViewById(R.id.songviewDrawCancel).setOnClickListener(v -> stopDrawing(false));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// In concert mode the song fills the screen; a tap brings the menu back.
		if (prefs.concertMode) {
			// Hides the action bar and sets the window to full screen before the song appears.
			toggleFullScreen();
		}

		pebble = new Pebble(this);
		pebble.nextSongHandler = this;
		chromecast = new Chromecast(this);

		// The first song comes from the launching intent; onNewIntent goes the same way for a new
		// song.
		openFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		File path = (File) intent.getSerializableExtra(SONGPATH);
		// A peer showing another line or transpose of the shown song
		if (song != null && path != null && path.equals(song.path) && intent.hasExtra(LINE)) {
			// Only the transpose and the scroll change; the list, auto-scroll and everything else
			// stay as they are, and the intent is not stored.
			SongScrollView sv = scrollView();
			if (sv != null) {
				sv.setTransposeStep(intent.getIntExtra(TRANSPOSE, 0));
				sv.scrollTo(0, (int) sv.songView.pixelsForLine(intent.getIntExtra(LINE, 0)));
			}
			return;
		}
		// Stored so that getIntent() holds the new song when next and previous rewrite it later.
		setIntent(intent);
		openFromIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the song may have been changed meanwhile, e.g. in the chord editor
		if (song != null && songFragment != null && !(song instanceof PDFSong)) {
			song.refresh();
			songFragment.refresh();
		}
		chromecast.onResume();
		// Takes MIDI page turns only while in front; onPause removes the handler only if it is
		// still this activity, so a newer song view keeps its own.
		if (Main.midi != null) {
			Main.midi.midiPageScrollHandler = this;
		}
		// Registered only when both the preference and a sensor are there; onPause always
		// unregisters.
		if (prefs.accelerometerScroll && prefs.hasAccelerometer) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Brings back the external display that onPause dismissed.
		updateExternalDisplay();
	}

	@Override
	protected void onPause() {
		// Music stops here only when auto-scroll was running and startMusicWithAutoScroll is on;
		// otherwise it plays on until onDestroy.
		stopAutoScroll();
		stopMetronome();
		chromecast.onPause();
		if (Main.midi != null && Main.midi.midiPageScrollHandler == this) {
			Main.midi.midiPageScrollHandler = null;
		}
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		if (presentation != null) {
			presentation.dismiss();
			presentation = null;
			presentationSongView = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopMusic();
		pebble.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// PDF pages go side by side in landscape; a text song lays out again by itself
		if (songFragment instanceof PDFSongViewFragment) {
			songFragment.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// the editor answers the saved file, which a new title may have moved
		if (requestCode == EDITSONG && resultCode == RESULT_OK && intent != null && intent.hasExtra(SONGPATH)) {
			File path = (File) intent.getSerializableExtra(SONGPATH);
			// Only a moved file is reopened; the same path is left to onResume, which reloads the
			// text. The intent is updated first, so a recreated activity opens the new path, and
			// the transpose restarts at 0 unless a playlist entry gives one.
			if (song != null && path != null && !path.equals(song.path)) {
				getIntent().putExtra(SONGPATH, path);
				showSong(songForPath(path), currentPlaylistEntry(), 0);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Down, right and space turn forward; up and left turn back. Each key is consumed, so the
		// default handling does not scroll as well.
		switch (keyCode) {
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_SPACE:
				scrollPage(true);
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				scrollPage(false);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ################ MENU ###############
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.songview_activity, menu);
		// The cast button gets the chromecast route selector when the action provider exists.
		MediaRouteActionProvider routeActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.songviewCast));
		if (routeActionProvider != null) {
			routeActionProvider.setRouteSelector(chromecast.mMediaRouteSelector);
		}
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shown means a fragment shows the song. Text songs also get auto-scroll, transpose,
		// chords bar, zoom, edit (when there is a file) and PDF export; PDFs get drawing while not
		// already drawing.
		boolean shown = songFragment != null;
		boolean pdf = song instanceof PDFSong;
		boolean text = shown && !pdf;
		menu.findItem(R.id.songviewAutoScroll).setVisible(text)
				.setTitle(autoScrolling ? R.string.SongViewStopAutoScroll : R.string.SongViewAutoScroll);
		menu.findItem(R.id.songviewTransposeDown).setVisible(text);
		menu.findItem(R.id.songviewTransposeUp).setVisible(text);
		menu.findItem(R.id.songviewTempo).setVisible(shown);
		menu.findItem(R.id.songviewMetronome).setVisible(shown).setChecked(metronome != null && metronome.isRunning());
		menu.findItem(R.id.songviewPlayMusic).setVisible(song != null && song.getMusic() != null).setChecked(mediaPlayer != null);
		menu.findItem(R.id.songviewChordsBar).setVisible(text).setChecked(prefs.showSongChordsView);
		menu.findItem(R.id.songviewAutoZoom).setVisible(text);
		menu.findItem(R.id.songviewSaveZoom).setVisible(text);
		menu.findItem(R.id.songviewAccelerometer).setVisible(shown && prefs.hasAccelerometer).setChecked(prefs.accelerometerScroll);
		menu.findItem(R.id.songviewDraw).setVisible(shown && pdf && !drawing);
		menu.findItem(R.id.songviewEdit).setVisible(text && song.path != null);
		menu.findItem(R.id.songviewPrint).setVisible(shown);
		menu.findItem(R.id.songviewExportPDF).setVisible(text);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.songviewAutoScroll:
			togglePlay();
			return true;
		case R.id.songviewTransposeDown:
			transpose(-1);
			return true;
		case R.id.songviewTransposeUp:
			transpose(1);
			return true;
		case R.id.songviewTempo:
			if (isHelperViewShown()) {
				hideHelperView();
			} else {
				showHelperView();
			}
			return true;
		case R.id.songviewMetronome:
			toggleMetronome();
			return true;
		case R.id.songviewPlayMusic:
			if (mediaPlayer != null) {
				stopMusic();
			} else {
				startMusic();
			}
			return true;
		case R.id.songviewChordsBar:
			// chordsBarNames is cleared so that updateChordsView rebuilds instead of finding equal
			// names.
			prefs.showSongChordsView = !prefs.showSongChordsView;
			prefs.save(this);
			chordsBarNames = null;
			updateChordsView();
			invalidateOptionsMenu();
			return true;
		case R.id.songviewAutoZoom:
			if (scrollView() != null) {
				scrollView().autozoom();
			}
			return true;
		case R.id.songviewSaveZoom:
			if (scrollView() != null) {
				// Stores the view's current scale as the song's zoom in its file.
				song.setZoom(scrollView().getSongView().scale);
				song.save(this);
			}
			return true;
		case R.id.songviewAccelerometer:
			prefs.accelerometerScroll = !prefs.accelerometerScroll;
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Registers or unregisters at once instead of waiting for onResume.
			if (prefs.accelerometerScroll) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				sensorManager.unregisterListener(this);
			}
			invalidateOptionsMenu();
			return true;
		case R.id.songviewDraw:
			startDrawing();
			return true;
		case R.id.songviewEdit:
			Intent intent = new Intent(this, SongEditActivity.class);
			intent.putExtra(SONGPATH, song.path);
			// Started for a result, so onActivityResult learns the saved path.
			startActivityForResult(intent, EDITSONG);
			return true;
		case R.id.songviewPrint:
			print();
			return true;
		case R.id.songviewExportPDF:
			exportPDF();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ################ SONGS ###############

	/**
	 * Takes the song and the list it is in from the intent, and shows it.
	 */
	private void openFromIntent(Intent intent) {
		File path = (File) intent.getSerializableExtra(SONGPATH);
		// The song is resolved first and the list is chosen on its own below, so a song is shown
		// even when it is in no list.
		Song s = path != null ? songForPath(path) : null;
		Song entry = null;
		songList = null;
		songIndex = -1;
		playlist = null;
		tagList = false;

		// A playlist index counts only when prefs.playlist still names a playlist and the index
		// lies inside it; the entry there then supplies the key.
		if (intent.hasExtra(PLAYLISTINDEX)) {
			Main.getPlaylists().refreshIfEmpty();
			Playlist pl = Main.getPlaylists().playlistForTitle(prefs.playlist);
			int index = intent.getIntExtra(PLAYLISTINDEX, -1);
			if (pl != null && index >= 0 && index < pl.songs.size()) {
				playlist = pl;
				songList = pl.songs;
				songIndex = index;
				entry = pl.songs.get(index);
			}
		} else if (intent.getStringExtra(TAGLIST) != null) {
			// The tag list is built again from the tags. The given index is used only if it still
			// points at this path, otherwise the path is searched; an index that names another
			// song after a deletion is replaced by the path's own index.
			songList = Main.getSongs().songsForTag(intent.getStringExtra(TAGLIST), prefs.matchAnyTag);
			songIndex = intent.getIntExtra(TAGLISTINDEX, -1);
			if (songIndex < 0 || songIndex >= songList.size() || !songList.get(songIndex).path.equals(path)) {
				songIndex = indexOfPath(songList, path);
			}
			tagList = songIndex >= 0;
		}
		// Also reached for an invalid playlist index or a song missing from the tag list.
		if (songIndex < 0) {
			// the current category; a song from elsewhere steps through all songs
			songList = categorySongs();
			songIndex = indexOfPath(songList, path);
			if (songIndex < 0) {
				songList = Main.getSongs().allCategory.songs;
				songIndex = indexOfPath(songList, path);
			}
		}
		pendingLine = intent.getIntExtra(LINE, 0);
		showSong(s, entry, intent.getIntExtra(TRANSPOSE, 0));
	}

	private List<Song> categorySongs() {
		Category cat = null;
		// The empty string chooses the unfiled category, and a title with no category falls back
		// to all songs.
		if (prefs.category == Category.ALL_CATEGORIES) {
			cat = Main.getSongs().allCategory;
		} else if (prefs.category.equals("")) {
			cat = Main.getSongs().unfiledCategory;
		} else {
			cat = Main.getSongs().categoryForTitle(prefs.category);
		}
		return cat != null ? cat.songs : Main.getSongs().allCategory.songs;
	}

	private static int indexOfPath(List<Song> songs, File path) {
		// Compared with File.equals; a null path finds nothing.
		for (int i = 0; path != null && i < songs.size(); i++) {
			if (path.equals(songs.get(i).path)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The library's song for the path, else a new one of the right kind.
	 */
	private Song songForPath(File path) {
		Song s;
		// The library's own object is reused, so the lists and playlists see the same Song. A file
		// outside the library still opens, as a PDFSong when isPDF says so.
		int index = indexOfPath(Main.getSongs().allCategory.songs, path);
		if (index >= 0) {
			s = Main.getSongs().allCategory.songs.get(index);
		} else {
			s = PDFSong.isPDF(path) ? new PDFSong(path) : new Song(path);
		}
		// Read from disk in both cases, so the text is current.
		s.refresh();
		return s;
	}

	/**
	 * The song shown for list position i: a playlist entry's library song (none for notes and
	 * songs not found), else the list's song.
	 */
	private Song songAt(int i) {
		Song entry = songList.get(i);
		// Outside a playlist every position is a song. In a playlist, notes and entries missing
		// from the library give null, and nextIndex skips both.
		if (playlist == null) {
			return entry;
		}
		if (entry.isNote()) {
			return null;
		}
		return Main.getSongs().findSong(entry);
	}

	private int nextIndex(boolean forward) {
		if (songList == null || songIndex < 0) {
			return -1;
		}
		// Walks from the neighbour in the chosen direction and returns the first position that
		// yields a song. With song, note, song at 0..2 and songIndex 0, forward gives 2.
		for (int i = songIndex + (forward ? 1 : -1); i >= 0 && i < songList.size(); i += forward ? 1 : -1) {
			if (songAt(i) != null) {
				return i;
			}
		}
		return -1;
	}

	private Song currentPlaylistEntry() {
		// Set only inside the current playlist, where the entry carries the playlist key.
		return (playlist != null && songIndex >= 0 && songIndex < songList.size()) ? songList.get(songIndex) : null;
	}

	/**
	 * Next (or previous) song of the list the song was opened from; nothing at the list's end.
	 */
	public void nextSong(boolean forward) {
		int i = nextIndex(forward);
		if (i < 0) {
			return;
		}
		// songAt(i) is not null here, because nextIndex returns only such positions.
		songIndex = i;
		Song s = songAt(i);
		// so that the activity shows this song again if it is created anew
		Intent intent = getIntent();
		intent.putExtra(SONGPATH, s.path);
		// LINE and TRANSPOSE belonged to a peer's request for the old song and would apply again
		// if the activity were recreated.
		intent.removeExtra(LINE);
		intent.removeExtra(TRANSPOSE);
		if (playlist != null) {
			intent.putExtra(PLAYLISTINDEX, i);
		} else if (tagList) {
			intent.putExtra(TAGLISTINDEX, i);
		}
		pendingLine = 0;
		showSong(s, currentPlaylistEntry(), 0);
	}

	/**
	 * Puts the fragment for the song in place, with its fields set before it is added.
	 *
	 * @param entry     the playlist entry, whose key the song is transposed to
	 * @param transpose the transpose step, unless a playlist entry gives it
	 */
	private void showSong(Song s, Song entry, int transpose) {
		// Everything tied to the old song stops first, so no tick, sound or stroke runs on against
		// the new one.
		stopAutoScroll();
		stopMetronome();
		stopMusic();
		if (drawing) {
			stopDrawing(false);
		}
		song = s;
		autoScrollPlayingTime = 0;
		autoScrollHeight = 0;
		lastPeerLine = -1;
		chordsBarNames = null;
		// With a playlist entry and a song, the entry's key decides through
		// transposeForPlaylistkey and the transpose argument is ignored.
		initialTranspose = entry != null && s != null ? s.transposeForPlaylistkey(entry) : transpose;

		Fragment fragment;
		songFragment = null;
		String name = s == null ? "" : s.path == null ? s.getTitle() : s.path.getName();
		// A missing object, no path or a deleted file give a toast and the empty fragment. A PDF
		// that cannot be opened gets the empty fragment too, further down, with the file name as
		// title.
		if (s == null || s.path == null || !s.path.exists()) {
			Toast.makeText(this, getString(R.string.SongViewSongNotFound, name), Toast.LENGTH_LONG).show();
			fragment = new SongViewFragment.EmptyViewFragment();
		} else if (s instanceof PDFSong) {
			if (canReadPDF(s.path)) {
				songFragment = new PDFSongViewFragment();
			} else {
				Toast.makeText(this, getString(R.string.SongViewCannotOpenPDF, s.path.getName()), Toast.LENGTH_LONG).show();
			}
		} else {
			songFragment = new SongViewFragment();
		}
		if (songFragment != null) {
			// The fields are set before the transaction, so the fragment has them in its own
			// lifecycle calls.
			songFragment.activity = this;
			songFragment.song = s;
			songFragment.playlistsong = entry;
			fragment = songFragment;
		} else {
			fragment = new SongViewFragment.EmptyViewFragment();
		}
		// now, so that a fragment restored by the system never shows; the intent keeps the state
		getSupportFragmentManager().beginTransaction().replace(R.id.songviewContent, fragment).commitNowAllowingStateLoss();

		setTitle(songFragment != null ? s.getTitle() : name);
		getSupportActionBar().setSubtitle(songFragment != null ? s.getSubTitle() : null);
		updateChordsView();
		updateNextSongTitle();
		updateHelperView();
		invalidateOptionsMenu();
		// Only a song that is shown is announced; the empty view tells nobody.
		if (songFragment != null) {
			songShown();
		}
	}

	/**
	 * Tells the devices and the automatic playlist about the song now shown.
	 */
	private void songShown() {
		AutomaticPlaylist lastOpened = Main.getPlaylists().lastOpenedSongsPlayList;
		// not while stepping through that playlist itself, which this would reorder
		if (lastOpened != null && lastOpened != playlist) {
			lastOpened.addSong(song);
			lastOpened.save();
		}
		if (Main.midi != null && !(song instanceof PDFSong)) {
			final Song s = song;
			// MIDI pauses sleep, so the events go out on their own thread
			new Thread(() -> SongListActivity.sendMidiForSong(s)).start();
		}
		// lastPeerLine takes the line asked for, so the first scroll callback at that line sends
		// nothing again.
		lastPeerLine = pendingLine;
		Main.getPeer2Peer(this).songSelected(song, pendingLine, currentTranspose());
		// The next song, or null at the list's end, goes to the pebble helper along with the
		// current one.
		Song next = nextIndex(true) >= 0 ? songAt(nextIndex(true)) : null;
		pebble.sendSongs(song, next);
		// currentTranspose can still be initialTranspose here, because the view has not been laid
		// out yet.
		chromecast.setSong(song, currentTranspose());
		updateExternalDisplay();
	}

	private static boolean canReadPDF(File path) {
		// Opening a renderer once tests the file; any exception while opening or parsing counts as
		// unreadable and is logged.
		try {
			ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(path, ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(fileDescriptor);
			renderer.close();
			return true;
		} catch (Exception e) {
			Log.e("SongBook", "Could not open PDF " + path, e);
			return false;
		}
	}

	private SongScrollView scrollView() {
		return songFragment != null ? songFragment.scrollSongView : null;
	}

	private int currentTranspose() {
		// Before layout the pending initialTranspose is reported. updateSongTitle applies it and
		// sets it to 0 outside a playlist, after which the view's step is used; inside a playlist
		// the entry's step stays in initialTranspose.
		return scrollView() != null && initialTranspose == 0 ? scrollView().getTransposeStep() : initialTranspose;
	}

	private void transpose(int step) {
		SongScrollView sv = scrollView();
		if (sv == null) {
			return;
		}
		// The new step goes to the cast device, and to peers with the last line sent (or 0 when
		// none was).
		sv.setTransposeStep(sv.getTransposeStep() + step);
		chromecast.setSong(song, sv.getTransposeStep());
		Main.getPeer2Peer(this).songSelected(song, Math.max(lastPeerLine, 0), sv.getTransposeStep());
	}

	private void scrollPage(boolean down) {
		// Without a shown song, a page turn goes straight to the neighbour song.
		if (songFragment == null) {
			nextSong(down);
			return;
		}
		// PDF pages end at the last page; a text song goes on to the next song by itself
		if (songFragment instanceof PDFSongViewFragment && !songFragment.canScroll(down)) {
			// In concert mode a PDF never moves on to another song by page turns.
			if (prefs.scrollToNextSong && !prefs.concertMode) {
				nextSong(down);
			}
			return;
		}
		songFragment.scrollPage(down);
	}

	@Override
	public void onMidiPageScroll(boolean next) {
		scrollPage(next);
	}

	// ################ CALLBACKS OF THE SONG VIEWS ###############

	/**
	 * A double tap switches full screen (with prefs.tapFullScreen; always in concert mode).
	 */
	public void onDoubleTap(MotionEvent motionEvent) {
		if (prefs.tapFullScreen || prefs.concertMode) {
			toggleFullScreen();
		}
	}

	/**
	 * A tap on a chord or link opens it; any other tap turns the page: down in the lower half,
	 * up in the upper half.
	 */
	public void onSingleTap(MotionEvent motionEvent) {
		// While the helper view is open, a tap only closes it.
		if (isHelperViewShown()) {
			hideHelperView();
			return;
		}
		// handleTouch returns true when the tap hit a chord or link and was used.
		if (songFragment == null || songFragment.handleTouch(motionEvent.getX(), motionEvent.getY())) {
			return;
		}
		View view = songFragment.getMainView();
		if (view != null) {
			// On an 800-pixel view a tap at y 500 turns down, a tap at y 300 turns up.
			scrollPage(motionEvent.getY() > view.getHeight() / 2f);
		}
	}

	/**
	 * A long tap adds or edits a comment.
	 */
	public void onLongTap(MotionEvent motionEvent) {
		if (songFragment != null) {
			songFragment.handleLongTap(motionEvent.getX(), motionEvent.getY());
		}
	}

	/**
	 * The helper view holds the tempo bars of auto-scroll and metronome.
	 */
	public boolean isHelperViewShown() {
		return helperView.getVisibility() == View.VISIBLE;
	}

	public void hideHelperView() {
		helperView.setVisibility(View.GONE);
	}

	private void showHelperView() {
		helperView.setVisibility(View.VISIBLE);
		updateHelperView();
	}

	/**
	 * Called with the song's content height after each layout.
	 */
	public void updateAutoScrollValues(float height) {
		autoScrollHeight = height;
		if (song == null) {
			return;
		}
		// The song's playing time wins. Otherwise a value already set, for example from the tempo
		// bar, is kept; otherwise it is derived from the song's tempo or prefs.tempo at this
		// height and zoom. showSong resets it to 0, so each song derives its own.
		if (song.getPlayingTime() != 0) {
			autoScrollPlayingTime = song.getPlayingTime();
		} else if (autoScrollPlayingTime == 0) {
			autoScrollPlayingTime = song.playingTimeFromTempo(song.getTempo() != 0 ? song.getTempo() : prefs.tempo, height, textZoom());
		}
		updateHelperView();
	}

	/**
	 * The text zoom that tempos are given for: the song view's scale in display pixels.
	 */
	private float textZoom() {
		SongScrollView sv = scrollView();
		// For example, scale 1.5 on a density-2 screen gives 3.
		return (sv != null ? sv.getSongView().scale : 1f) * getResources().getDisplayMetrics().density;
	}

	private int autoScrollTempo() {
		// Without a playing time the stored tempo is shown as it is; with one, the tempo is
		// derived back and clamped, so a computed 520 shows as 400.
		if (song.getPlayingTime() == 0) {
			return song.getTempo() != 0 ? song.getTempo() : prefs.tempo;
		}
		int tempo = song.tempoForPlayingTime(autoScrollPlayingTime, autoScrollHeight, textZoom());
		return Math.max(MINTEMPO, Math.min(MAXTEMPO, tempo));
	}

	private void updateTempoLabel(int tempo) {
		// The playing time is split into minutes and seconds: 245 s gives 4 and 5.
		tempoLabel.setText(getString(R.string.SongViewTempoLabel, tempo, autoScrollPlayingTime / 60, autoScrollPlayingTime % 60));
	}

	/**
	 * A song with a playing time keeps the new playing time, any other the tempo, which also
	 * becomes the default tempo.
	 */
	private void saveAutoScrollTempo(int tempo) {
		if (song == null || song instanceof PDFSong) {
			return;
		}
		if (song.getPlayingTime() != 0) {
			song.setPlayingTime(autoScrollPlayingTime);
		} else {
			song.setTempo(tempo);
			prefs.tempo = tempo;
			prefs.save(this);
		}
		// The song file is written in both cases.
		song.save(this);
	}

	private void saveMetronomeTempo(int tempo) {
		// The last tempo becomes the default for songs without their own.
		prefs.lastMetronomeTempo = tempo;
		prefs.save(this);
		if (song != null) {
			song.setTempoMetronome(tempo);
			// a PDF keeps it in its keywords at once
			if (!(song instanceof PDFSong)) {
				song.save(this);
			}
		}
	}

	private void updateHelperView() {
		boolean text = songFragment != null && !(song instanceof PDFSong);
		// The auto-scroll bar is hidden for PDFs and the empty view; the metronome part is always
		// brought up to date.
		findViewById(R.id.songviewAutoScrollBar).setVisibility(text ? View.VISIBLE : View.GONE);
		if (text) {
			int tempo = autoScrollTempo();
			tempoSeekBar.setProgress(tempo - MINTEMPO);
			updateTempoLabel(tempo);
			playButton.setText(autoScrolling ? R.string.SongViewStop : R.string.SongViewStart);
		}
		// A running metronome's tempo wins over the song's stored one.
		int metronomeTempo = metronome != null ? metronome.tempo : metronomeTempo();
		metronomeSeekBar.setProgress(metronomeTempo - MINMETRONOMETEMPO);
		metronomeLabel.setText(getString(R.string.SongViewMetronomeLabel, metronomeTempo));
		metronomeButton.setText(metronome != null && metronome.isRunning() ? R.string.SongViewStop : R.string.SongViewStart);
	}

	/**
	 * The chords bar shows the chords from the scroll position on, or all of the song's.
	 */
	public void updateChordsView() {
		SongScrollView sv = scrollView();
		boolean show = prefs.showSongChordsView && sv != null;
		rightChordsView.setVisibility(show && prefs.rightChordsBar ? View.VISIBLE : View.GONE);
		bottomChordsView.setVisibility(show && !prefs.rightChordsBar ? View.VISIBLE : View.GONE);
		if (!show) {
			return;
		}
		// Names from the scroll position on, or from the top with allChordsOnBar.
		List<String> names = sv.songView.chordnamesFromPosition(prefs.allChordsOnBar ? 0 : sv.getScrollY());
		// Equal names mean the bar already shows them, which skips a rebuild on every scroll step.
		if (names.equals(chordsBarNames)) {
			return;
		}
		chordsBarNames = names;
		// a layout clears the chords placed by the last draw: the bar is filled again once drawn
		if (names.isEmpty()) {
			sv.songView.post(this::updateChordsView);
		}
		List<Chord> chords = new ArrayList<Chord>();
		for (String name : names) {
			// With onlySongDefinedChordsInBar only chords defined in the song count; a name
			// without a chord is left off the bar.
			Chord c = prefs.onlySongDefinedChordsInBar ? sv.songView.getTempChord(name) : sv.songView.findChord(name);
			if (c != null) {
				// Each chord is a copy, titled as written in the song and keeping its temp flag,
				// so the bar leaves the song view's own chords unchanged.
				Chord chord = new Chord(c.toString());
				chord.title = name;
				chord.temp = c.temp;
				chords.add(chord);
			}
		}
		rightChordsView.chordView.chords = chords;
		bottomChordsView.chords = chords;
		rightChordsView.requestLayout();
		rightChordsView.chordView.invalidate();
		bottomChordsView.invalidate();
	}

	private void showChordDialog(String title) {
		SongScrollView sv = scrollView();
		ChordViewFragment chordViewFragment = new ChordViewFragment();
		chordViewFragment.chordTitle = title;
		// A chord defined in the song is passed as its string, so the dialog shows that
		// definition.
		Chord tempChord = sv != null ? sv.songView.getTempChord(title) : null;
		if (tempChord != null) {
			chordViewFragment.tempChord = tempChord.toString();
		}
		chordViewFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void updateSongTitle() {
		SongScrollView sv = scrollView();
		if (sv == null) {
			return;
		}
		// Called after layout; the subtitle with key shows the current transpose.
		setTitle(song.getTitle());
		getSupportActionBar().setSubtitle(sv.songSubtitleWithKey());
		// the transpose and line asked for, once the song is laid out
		if (initialTranspose != 0 && currentPlaylistEntry() == null) {
			// Cleared before it is applied, so the next layout does not add it again.
			int transpose = initialTranspose;
			initialTranspose = 0;
			sv.setTransposeStep(transpose);
		}
		if (pendingLine > 0) {
			int line = pendingLine;
			pendingLine = 0;
			sv.scrollTo(0, (int) sv.songView.pixelsForLine(line));
		}
	}

	public void updateNextSongTitle() {
		// Hidden when the preference is off or the list has no next song.
		int next = prefs.showNextSongTitle ? nextIndex(true) : -1;
		if (next >= 0) {
			nextSongView.setText(getString(R.string.SongViewNextSong, songAt(next).getTitle()));
		}
		nextSongView.setVisibility(next >= 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called for every scroll of the song: tells peers the line shown, keeps the external display
	 * on it, and lets auto-scroll go on from where the user scrolled to.
	 */
	public void scrolledToPosition(int y) {
		SongScrollView sv = scrollView();
		if (sv == null) {
			return;
		}
		// Peers are told only about line changes, not every pixel.
		int line = sv.songView.lineForPixels(y);
		if (line != lastPeerLine) {
			lastPeerLine = line;
			Main.getPeer2Peer(this).songSelected(song, line, sv.getTransposeStep());
			// The external display follows by line, because its layout differs from this view's.
			if (presentationSongView != null) {
				((ScrollView) presentationSongView.getParent()).smoothScrollTo(0, (int) presentationSongView.pixelsForLine(line));
			}
		}
		if (autoScrolling) {
			// The tick's own scrollTo calls back here, and a difference of at most 1 pixel is
			// taken as that echo. On the last page the tick holds the view while the position runs
			// on, hence the comparison with the clamped position. A larger difference is the
			// user's scroll, and auto-scroll goes on from there.
			float maxScroll = sv.getSongHeight() - sv.getHeight();
			if (Math.abs(y - Math.min(autoScrollPosition, maxScroll)) > 1) {
				autoScrollPosition = y;
			}
		}
	}

	// ################ AUTO-SCROLL ###############

	public boolean isAutoScrolling() {
		return autoScrolling;
	}

	public void togglePlay() {
		if (autoScrolling) {
			stopAutoScroll();
		} else {
			startAutoScroll();
		}
	}

	private void startAutoScroll() {
		SongScrollView sv = scrollView();
		if (sv == null || autoScrolling) {
			return;
		}
		autoScrolling = true;
		// Starts from the view's current scroll, with no pause pending.
		autoScrollPosition = sv.getScrollY();
		lastPause = null;
		pauseUntil = 0;
		lastAutoScrollTime = SystemClock.uptimeMillis();
		autoScrollHandler.postDelayed(autoScrollRunnable, AUTOSCROLL_INTERVAL);
		// The screen is kept on only while auto-scrolling.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Music starts with auto-scroll only with the preference, and only if nothing plays yet.
		if (prefs.startMusicWithAutoScroll && mediaPlayer == null && song.getMusic() != null) {
			startMusic();
		}
		updateHelperView();
		invalidateOptionsMenu();
	}

	private void stopAutoScroll() {
		if (!autoScrolling) {
			return;
		}
		autoScrolling = false;
		autoScrollHandler.removeCallbacks(autoScrollRunnable);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (scrollView() != null) {
			// Removes the last-page indicator the tick may have drawn.
			scrollView().removeMarkScrollPosition();
		}
		// With the preference, stopping auto-scroll stops any music, including music started from
		// the menu.
		if (prefs.startMusicWithAutoScroll) {
			stopMusic();
		}
		updateHelperView();
		invalidateOptionsMenu();
	}

	/**
	 * Moves the read position through the song's height in the playing time, waiting at each
	 * {pause}. On the last page the view stands still and the indicator marks the position.
	 */
	private final Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			SongScrollView sv = scrollView();
			if (!autoScrolling || sv == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			// The measured elapsed time, not the nominal 40 ms, drives the distance.
			long elapsed = now - lastAutoScrollTime;
			lastAutoScrollTime = now;
			// While paused the position stands still but lastAutoScrollTime moves on, so the
			// paused time is not made up afterwards.
			if (now >= pauseUntil) {
				SongView.AutoscrollPause pause = sv.songView.pauseForPosition(autoScrollPosition);
				// Each pause is waited at once: when pauseForPosition returns the same pause again
				// after it ends, the position moves on.
				if (pause != null && pause != lastPause) {
					lastPause = pause;
					pauseUntil = now + (long) (pause.length_s * 1000);
				} else {
					// The float position keeps fractions of a pixel that the int scrollTo drops,
					// so slow speeds still move.
					autoScrollPosition += song.pixelsPerMSFromPlayingTime(autoScrollPlayingTime, autoScrollHeight) * elapsed;
				}
			}
			// The run ends once the position passes the song's height, even if the view stopped at
			// the last page earlier.
			if (autoScrollPosition >= autoScrollHeight) {
				stopAutoScroll();
				return;
			}
			// A song of 3000 px in a 1000 px view gives maxScroll 2000; a position of 2400 leaves
			// the view at 2000 and marks 2400.
			int maxScroll = (int) sv.getSongHeight() - sv.getHeight();
			if (autoScrollPosition <= maxScroll) {
				sv.scrollTo(0, (int) autoScrollPosition);
			} else {
				// Math.max keeps a song shorter than the view at 0.
				sv.scrollTo(0, Math.max(maxScroll, 0));
				if (!prefs.noAutoScrollIndicatorOnLastPage) {
					sv.markScrollPosition(autoScrollPosition);
				}
			}
			autoScrollHandler.postDelayed(this, AUTOSCROLL_INTERVAL);
		}
	};

	// ################ METRONOME AND MUSIC ###############

	private int metronomeTempo() {
		// The song's own metronome tempo, else the last one used.
		return song != null && song.getTempoMetronome() != 0 ? song.getTempoMetronome() : prefs.lastMetronomeTempo;
	}

	private void toggleMetronome() {
		if (metronome != null && metronome.isRunning()) {
			stopMetronome();
		} else if (song != null) {
			// Each start makes a new Metronome with the song's ticks per bar and this activity as
			// the count-in callback.
			metronome = new Metronome(getAssets(), flashView, song.metronomeTicksPerBar(), this);
			metronome.tempo = metronomeTempo();
			// The four preference values map to flash or tick, each with or without count-in.
			metronome.flash = prefs.metronome == Prefs.MetronomeType.METRONOME_FLASH || prefs.metronome == Prefs.MetronomeType.METRONOME_FLASH_COUNT_IN;
			metronome.countin = prefs.metronome == Prefs.MetronomeType.METRONOME_TICK_COUNT_IN || prefs.metronome == Prefs.MetronomeType.METRONOME_FLASH_COUNT_IN;
			metronome.start();
		}
		updateHelperView();
		invalidateOptionsMenu();
	}

	private void stopMetronome() {
		if (metronome != null) {
			metronome.stop();
			metronome = null;
			updateHelperView();
		}
	}

	/**
	 * After counting in, the song scrolls.
	 */
	@Override
	public void onMetronomeStoppedAfterCountIn() {
		// The metronome has stopped by itself, so the field is only cleared.
		metronome = null;
		startAutoScroll();
		updateHelperView();
		invalidateOptionsMenu();
	}

	/**
	 * Plays the song's music: a URL, or a file, relative to the song's folder unless absolute.
	 */
	private void startMusic() {
		String music = song.getMusic();
		if (music == null) {
			return;
		}
		mediaPlayer = new MediaPlayer();
		try {
			if (music.contains("://")) {
				mediaPlayer.setDataSource(this, Uri.parse(music));
			} else {
				File file = new File(music);
				// For example, "audio/song.mp3" beside /sdcard/Songs/x.cho becomes
				// /sdcard/Songs/audio/song.mp3.
				if (!file.isAbsolute() && song.path != null) {
					file = new File(song.path.getParentFile(), music);
				}
				mediaPlayer.setDataSource(file.getPath());
			}
			// Prepared asynchronously and started once ready; at completion the player is released
			// and the menu check cleared.
			mediaPlayer.setOnPreparedListener(mp -> mp.start());
			mediaPlayer.setOnCompletionListener(mp -> stopMusic());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Cannot play " + music, e);
			Toast.makeText(this, getString(R.string.SongViewCannotPlayMusic, music), Toast.LENGTH_LONG).show();
			// A failed source leaves no player, so the menu shows the music off.
			stopMusic();
		}
		invalidateOptionsMenu();
	}

	private void stopMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			invalidateOptionsMenu();
		}
	}

	// ################ CHORDS DEFINED IN THE SONG ###############

	public void defineChordInSong(Chord chord) {
		if (song == null || song.text == null) {
			return;
		}
		// The chord is appended as a define control without its favourite flag, then the song is
		// saved and redrawn.
		song.text = Song.addControlValue(song.text, "define", " " + defineValue(chord));
		saveAndRefreshSong();
	}

	public void removeDefinedChordInSong(Chord chord) {
		if (song == null || song.text == null) {
			return;
		}
		// Matches each {define...:value} control together with its line break, so removing it
		// leaves no blank line; only the first control defining the same chord is removed.
		Matcher m = Pattern.compile("\\{define[^:}]*:([^}]*)\\}(\\r?\\n)?").matcher(song.text);
		while (m.find()) {
			if (sameChord(new Chord(m.group(1).trim()), chord)) {
				song.text = song.text.substring(0, m.start()) + song.text.substring(m.end());
				saveAndRefreshSong();
				return;
			}
		}
	}

	public boolean containsDefinedChord(Chord chord) {
		for (String value : Song.controlUserValues(song != null ? song.text : null, "define")) {
			if (sameChord(new Chord(value), chord)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsDefinedChordName(String title) {
		// Matches on the title alone, whatever the fingering.
		for (String value : Song.controlUserValues(song != null ? song.text : null, "define")) {
			if (title != null && title.equals(new Chord(value).title)) {
				return true;
			}
		}
		return false;
	}

	private static String defineValue(Chord chord) {
		Chord c = new Chord(chord.toString());
		c.favorite = false;
		return c.toString();
	}

	private static boolean sameChord(Chord c1, Chord c2) {
		// Same title and same strings; a chord with a null title never matches.
		return c1.title != null && c1.title.equals(c2.title) && Arrays.equals(c1.strings, c2.strings);
	}

	private void saveAndRefreshSong() {
		song.save(this);
		// Cleared so the chords bar picks up the changed definitions.
		chordsBarNames = null;
		if (songFragment != null) {
			songFragment.refresh();
		}
	}

	// ################ PRINT AND EXPORT ###############

	/**
	 * Prints the song as shown, transposed; a PDF as it is.
	 */
	private void print() {
		// A PDF goes to the printer as its own file.
		if (song instanceof PDFSong) {
			SongViewPDFGenerator.sendToPrinter(this, song.path, song.getTitle());
			return;
		}
		SongScrollView sv = scrollView();
		if (sv == null) {
			return;
		}
		Song printSong = song;
		// A transposed view is printed from a copy, so the shown song's text stays untransposed;
		// flats or sharps follow the view's setting, and 0 is passed when neither is set.
		if (sv.getTransposeStep() != 0) {
			printSong = new Song();
			printSong.path = song.path;
			printSong.category = song.category;
			printSong.text = song.text;
			printSong.refreshTitleSubtitle();
			SongView songView = sv.getSongView();
			printSong.transpose(sv.getTransposeStep(), songView.allChordsFlat ? 'b' : (songView.allChordsSharp ? '#' : 0));
		}
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// Printed at the view's width and scale, so the pages look as shown.
		printManager.print(sv.songTitleWithKey(), new SongViewPrintAdapter(this, printSong, sv.getWidth(), sv.getSongView().scale), null);
	}

	/**
	 * Writes the song, transposed as shown, into a PDF in the external cache and shares it.
	 */
	private void exportPDF() {
		SongScrollView sv = scrollView();
		if (sv == null) {
			return;
		}
		// '/' is replaced because a title such as "Rock/Pop" would otherwise name a folder.
		File file = new File(getExternalCacheDir(), song.getTitle().replace('/', '_') + ".pdf");
		if (!SongViewPDFGenerator.songToPDF(this, song, sv.getTransposeStep(), file)) {
			Toast.makeText(this, R.string.SongViewExportFailed, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_SUBJECT, song.getTitle());
		// Shared through the app's FileProvider, with read permission for the receiving app.
		Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, getString(R.string.SongViewExportPDF)));
	}

	// ################ DRAWING ON A PDF ###############

	private DrawingOverlayView drawingOverlay() {
		return findViewById(R.id.drawing_overlay);
	}

	private void startDrawing() {
		DrawingOverlayView overlay = drawingOverlay();
		// Drawing needs a PDF fragment and an overlay in the layout.
		if (!(songFragment instanceof PDFSongViewFragment) || overlay == null) {
			return;
		}
		drawing = true;
		((PDFSongViewFragment) songFragment).setShowForDrawing(true);
		overlay.setEnabled(true);
		overlay.setCurrentColor(prefs.drawingColor);
		// Bar progress is the width minus 1, the inverse of the listener.
		drawWidthSeekBar.setProgress(overlay.getStrokeWidth() - 1);
		drawingBar.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	/**
	 * Leaves drawing, writing the strokes into the PDF if asked to.
	 */
	private void stopDrawing(boolean save) {
		// The drawing state is reset first, so the menu and bar are right even when no PDF
		// fragment is left, as happens from showSong.
		drawing = false;
		drawingBar.setVisibility(View.GONE);
		invalidateOptionsMenu();
		DrawingOverlayView overlay = drawingOverlay();
		if (!(songFragment instanceof PDFSongViewFragment) || overlay == null) {
			return;
		}
		PDFSongViewFragment pdfFragment = (PDFSongViewFragment) songFragment;
		// Strokes are written only on save; the overlay is cleared either way.
		if (save && pdfFragment.saveDrawing()) {
			Toast.makeText(this, R.string.SongViewDrawingSaved, Toast.LENGTH_SHORT).show();
		}
		overlay.clear();
		overlay.setEnabled(false);
		pdfFragment.setShowForDrawing(false);
	}

	private void chooseDrawingColor() {
		// The chosen colour is saved as the default for the next drawing.
		ColorPickerDialog dialog = new ColorPickerDialog(this, null, prefs.drawingColor, (tag, color) -> {
			prefs.drawingColor = color;
			prefs.save(this);
			if (drawingOverlay() != null) {
				drawingOverlay().setCurrentColor(color);
			}
		});
		dialog.setTitle(R.string.SongViewDrawColor);
		dialog.show();
	}

	// ################ SCREEN AND SENSORS ###############

	private void toggleFullScreen() {
		ActionBar actionBar = getSupportActionBar();
		// The action bar's visibility is the state; the window flag follows it.
		if (actionBar.isShowing()) {
			actionBar.hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			actionBar.show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * With prefs.lyricsOnlyOnExternalDisplay a text song's lyrics go to a presentation display,
	 * following the lines shown here.
	 */
	private void updateExternalDisplay() {
		Display[] displays = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		// The preference off, no presentation display or no scroll view each end the presentation.
		if (!prefs.lyricsOnlyOnExternalDisplay || displays.length == 0 || scrollView() == null) {
			if (presentation != null) {
				presentation.dismiss();
				presentation = null;
				presentationSongView = null;
			}
			return;
		}
		if (presentation == null) {
			// Uses the first presentation display; the lyrics view is built once and reused for
			// later songs.
			presentation = new Presentation(this, displays[0]);
			ScrollView lyricsScrollView = new ScrollView(presentation.getContext());
			presentationSongView = new SongView(presentation.getContext());
			// Lyrics only: chords are turned off on this view.
			presentationSongView.showChords = false;
			lyricsScrollView.addView(presentationSongView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Each layout of the scroll view recalculates the lines for its width.
			lyricsScrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layoutExternalDisplay());
			presentation.setContentView(lyricsScrollView);
			try {
				presentation.show();
			} catch (WindowManager.InvalidDisplayException e) {
				// A display that went away between listing and showing is logged and dropped.
				Log.e(getClass().getSimpleName(), "Cannot show on external display", e);
				presentation = null;
				presentationSongView = null;
				return;
			}
		}
		// Takes the song and its capo; layoutExternalDisplay then sizes the view.
		presentationSongView.song = song;
		presentationSongView.capoStep = song.getCapo();
		layoutExternalDisplay();
	}

	private void layoutExternalDisplay() {
		if (presentationSongView == null) {
			return;
		}
		int width = ((View) presentationSongView.getParent()).getWidth();
		// A width of 0 means not laid out yet; the layout listener calls again.
		if (width == 0 || presentationSongView.song == null) {
			return;
		}
		// calcLineInfos gives the content height, and using it as the minimum height lets the
		// ScrollView scroll the whole text. A layout is requested only for a changed height, which
		// keeps the layout listener from looping.
		int height = (int) presentationSongView.calcLineInfos(width, false, true);
		if (presentationSongView.getMinimumHeight() != height) {
			presentationSongView.setMinimumHeight(height);
			presentationSongView.requestLayout();
		}
		presentationSongView.invalidate();
	}

	// Accelerometer: a move stronger than prefs.accelerometerMagnitude turns the page
	@Override
	public void onSensorChanged(SensorEvent event) {
		float ax = event.values[0];
		float ay = event.values[1];
		float az = event.values[2];
		float minMotionChange = prefs.accelerometerMagnitude;
		// squared magnitude in units of standard gravity
		float magnitudeSquared = (ax * ax + ay * ay + az * az) / 96.17039f;
		// At rest the value is about 1. A page turns when it changes by at least the square of the
		// set magnitude between two readings (magnitude 0.5 needs 0.25), and at most once per 500
		// ms.
		if (lastAccelerometerValue != 0) {
			if (Math.abs(lastAccelerometerValue - magnitudeSquared) >= minMotionChange * minMotionChange
					&& lastAccelerometerScrollTime < System.currentTimeMillis() - 500) {
				scrollPage(true);
				lastAccelerometerScrollTime = System.currentTimeMillis();
			}
		}
		// Every reading becomes the new baseline, so only sudden changes between consecutive
		// events count.
		lastAccelerometerValue = magnitudeSquared;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
