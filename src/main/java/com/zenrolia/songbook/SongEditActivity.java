/*
 * Edits ChordPro text in an EditText, colouring its tokens on every change and zooming through
 * prefs.scaleEdit by pinch or by menu items. On open it copies the song's text and title, or
 * builds a starting text for a new song. save() checks for a title, makes a new or changed title
 * unique among all songs, writes the file, and then updates the playlists and the MIDI index. Back
 * and home save a changed text first and stay on the screen when that fails; Cancel leaves without
 * saving.
 */
package com.zenrolia.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.data.Chordpro;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Edits the ChordPro text of a song. Started with SONGPATH, it edits that song. Without it, a new
 * song is written into DEFAULTCATEGORY (null for All), starting from CONTENT and TITLESUGGESTION
 * when given. A save answers RESULT_OK with SONGPATH set to the saved file.
 */
public class SongEditActivity extends AppCompatActivity {

	public static final String SONGPATH = "SONGPATH";
	public static final String DEFAULTCATEGORY = "DEFAULTCATEGORY";
	public static final String CONTENT = "CONTENT";
	public static final String TITLESUGGESTION = "TITLESUGGESTION";

	// A title control, also an empty one such as "{title:}"
	private static final Pattern TITLECONTROL = Pattern.compile("(?i)\\{(title|t)[:\\s]");

	private Song song;
	/**
	 * Title and subtitle before editing, null for a new song. Playlists holding the old title are
	 * updated when it changes.
	 */
	private Song oldSong;
	/**
	 * The text as it was opened; null when imported content still has to be saved.
	 */
	private String origText;
	private EditText editText;
	private float textSize; // unzoomed, in pixels
	private ScaleGestureDetector scaleDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songedit_activity);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Main.getSongs().refreshIfEmpty(this);
		editText = (EditText) findViewById(R.id.songEditText);
		// The layout's text size is kept unzoomed, so each zoom multiplies this base and not the
		// size already zoomed.
		textSize = editText.getTextSize();

		Intent intent = getIntent();
		// A File extra means editing that file; without one a new song is made.
		File path = (File) intent.getSerializableExtra(SONGPATH);
		if (path != null) { // edit
			song = new Song(path);
			song.refresh();
			// oldSong holds only the title and subtitle, which updatePlaylistsWithChangedSong uses
			// to find the playlist entries that named the song before.
			oldSong = new Song();
			oldSong.setTitle(song.getTitle());
			oldSong.setSubtitle(song.getSubTitle());
			origText = song.text;
			setTitle(R.string.SongEditTitleEdit);
			getSupportActionBar().setSubtitle(song.getTitle());
		} else { // new song
			song = new Song();
			// A missing DEFAULTCATEGORY extra leaves the category null.
			song.category = intent.getStringExtra(DEFAULTCATEGORY);
			String title = intent.getStringExtra(TITLESUGGESTION);
			if (title == null)
				title = "";
			String content = intent.getStringExtra(CONTENT);
			if (content == null) {
				// A blank new song starts with empty title and subtitle controls; origText equals
				// it, so leaving without typing saves nothing.
				song.text = "{title:" + title + "}\n{subtitle:}\n\n";
				origText = song.text;
			} else {
				// Imported content keeps its own title; otherwise the suggestion becomes its title.
				song.text = (Song.controlValue(content, "title", "t") == null && title.length() != 0)
						? "{title:" + title + "}\n" + content
						: content;
				// A null origText makes isChanged true, so even untouched imported content is
				// saved on leaving.
				origText = null;
			}
			setTitle(R.string.SongEditTitleNew);
		}
		// Keeps setText and the later comparisons from getting a null text.
		if (song.text == null)
			song.text = "";

		// highlight runs after every edit, including the initial setText, and changes the Editable
		// in place.
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				highlight(s);
			}
		});
		// A restored instance keeps the edited text of the EditText itself.
		if (savedInstanceState == null)
			editText.setText(song.text);
		// The stored zoom is applied on every create, after a rotation too.
		applyZoom();

		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// The zoom is written to the preferences once per pinch, not on every scale step.
				Main.getPrefs(SongEditActivity.this).save(SongEditActivity.this);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the scale detector first and still reaches the views, so scrolling
		// and cursor taps keep working.
		scaleDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.songedit_activity, menu);
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.save:
			if (save())
				finish();
			return true;
		case R.id.cancel:
			finish();
			return true;
		case R.id.zoomIn:
			zoomBy(1.1f);
			Main.getPrefs(this).save(this);
			return true;
		case R.id.zoomOut:
			zoomBy(1 / 1.1f);
			Main.getPrefs(this).save(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving saves a changed text. A song without a title stays open.
	 */
	@Override
	public void onBackPressed() {
		// Saves only when the text differs from origText; a failed save (no title or a write
		// error) keeps the activity open.
		if (isChanged() && !save())
			return;
		super.onBackPressed();
	}

	private boolean isChanged() {
		return origText == null || !origText.equals(editText.getText().toString());
	}

	/**
	 * Saves the text (Song.save also pushes it to a linked cloud). A changed title is made unique
	 * and carried into the playlists; the MIDI index follows the saved song.
	 */
	private boolean save() {
		String text = editText.getText().toString();
		if (!hasTitle(text)) {
			editText.requestFocus();
			Toast.makeText(this, R.string.SongEditEnterTitle, Toast.LENGTH_SHORT).show();
			return false;
		}
		song.text = text;
		song.resetCachedvalues();
		song.refreshTitleSubtitle();
		// Clashes are checked only for a new or changed title: an unchanged title would find the
		// song itself in allCategory. For example, a new song titled "Intro" when "Intro" exists
		// gets whatever uniqueTitle returns.
		if (oldSong == null || !oldSong.getTitle().equals(song.getTitle())) {
			if (titleTaken(song.getTitle()))
				song.changeTitle(Main.getSongs().uniqueTitle(song.getTitle()));
		}
		// Nothing below runs when the file cannot be written; the Song keeps the new text in
		// memory.
		if (!song.save(this)) {
			Toast.makeText(this, R.string.SongEditNotSaved, Toast.LENGTH_LONG).show();
			return false;
		}
		Log.v(getClass().getSimpleName(), "Saved " + song);
		if (oldSong != null) {
			// Read anew, so playlists moved meanwhile are saved at their current place.
			Main.getPlaylists().refresh();
			Main.getPlaylists().updatePlaylistsWithChangedSong(this, oldSong, song);
			// oldSong follows the saved title, so a second save in this session updates the
			// playlists from the right title.
			oldSong.setTitle(song.getTitle());
			oldSong.setSubtitle(song.getSubTitle());
		}
		if (Main.midi != null)
			Main.midi.updateSongInIndex(song);
		// The saved text becomes the baseline, so leaving afterwards does not save again.
		origText = song.text;

		Intent result = new Intent();
		// The path is answered because a new title may have moved the file; the song view reopens
		// it from there.
		result.putExtra(SONGPATH, song.path);
		setResult(RESULT_OK, result);
		return true;
	}

	/**
	 * Mirrors Song.refreshTitleSubtitle without its fallbacks: a title control must hold a value,
	 * and a text without one takes its first line that is not a comment.
	 */
	private static boolean hasTitle(String text) {
		// A title control with a value is enough. "{title:}" has none, so the pattern matches and
		// the text is rejected even with other lines. "# note\nAmazing Grace" has no control and
		// passes on its second line.
		if (Song.controlValue(text, "title", "t") != null)
			return true;
		if (TITLECONTROL.matcher(text).find()) // left empty
			return false;
		for (String line : Util.allLines(text)) {
			if (!line.startsWith("#") && line.trim().length() != 0)
				return true;
		}
		return false;
	}

	private static boolean titleTaken(String title) {
		// Compared with the title of every song in allCategory, with case significant.
		for (Song s : Main.getSongs().allCategory.songs) {
			if (s.getTitle().equals(title))
				return true;
		}
		return false;
	}

	private void zoomBy(float factor) {
		Prefs prefs = Main.getPrefs(this);
		// Zoom steps multiply: two zoom-ins give 1.1 × 1.1 = 1.21 times the scale, before
		// normalizeZoom.
		prefs.scaleEdit = SongScrollView.normalizeZoom(prefs.scaleEdit * factor);
		applyZoom();
	}

	private void applyZoom() {
		// COMPLEX_UNIT_PX because textSize was read in pixels; sp would apply the font scale a
		// second time.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * Main.getPrefs(this).scaleEdit);
	}

	/**
	 * Colours the text with the ChordPro tokens, unless syntax highlighting is turned off.
	 */
	private void highlight(Editable s) {
		// Old colour spans are removed first, so turning highlighting off or deleting text leaves
		// none behind.
		for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			s.removeSpan(span);
		if (Main.getPrefs(this).noSyntaxHighlighting)
			return;
		for (Chordpro.ChordproToken token : new Chordpro(s.toString()).tokens) {
			// Token ends are clamped to the text length and empty ranges are skipped, since
			// setSpan rejects ranges outside the text.
			int end = Math.min(token.end, s.length());
			if (token.start < end)
				s.setSpan(new ForegroundColorSpan(token.color()), token.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
