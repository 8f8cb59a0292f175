/*
 * Drives the song viewer, the PDF drawing overlay and the chord screen under Robolectric, each
 * test building its input on disk, opening the real activity and acting through synthetic touches,
 * menu clicks and dialog buttons. Shared helpers write songs and a blank one-page PDF into the
 * configured song folder, build finger MotionEvents, and read results back from the saved song
 * file, from the PDF page's content-stream tokens, or by drawing the song view onto a recording
 * Canvas. TestState is reset before and after every test so preferences and instruments do not
 * carry over, and the main looper is idled after each UI step so posted work has run before the
 * assertions.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.zenrolia.songbook.ChordViewActivity;
import com.zenrolia.songbook.ChordViewFragment;
import com.zenrolia.songbook.DrawingOverlayView;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.SongView;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.shadows.ShadowPaintMetrics;
import com.zenrolia.songbook.util.ZoomImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Slips of the song, PDF and chord views, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ViewSlipsTest {

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		// PDFBox-Android needs the application context before any PDDocument is created or loaded,
		// which writePdf and savedStrokes both do.
		PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset();
	}

	static void idle() {
		// Runs every task already due on the paused main looper; tasks posted with a delay stay
		// queued, which is why the long-press test advances the clock with idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File songFolder() {
		// The folder comes from the app's prefs, so it follows whatever TestState.reset left
		// there; writers call mkdirs on it first because it may not exist yet.
		return Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
	}

	static File writeSong(String name, String text) throws Exception {
		songFolder().mkdirs();
		// Files.write replaces any earlier file of that name, so a test can rewrite the same song
		// name.
		return Files.write(new File(songFolder(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	static SongViewActivity open(File path) {
		// Declared before the activity is built, so anything the activity checks while it is
		// created already sees a multitouch device.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
		intent.putExtra("SONGPATH", path);
		// setup() takes the activity through create, start and resume to visible, so its views are
		// laid out before the test touches them.
		SongViewActivity a = Robolectric.buildActivity(SongViewActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * Builds an event with count pointers whose ids run from 0; xy holds one x,y pair per pointer
	 * and must have at least 2 * count values. All pointers are fingers with pressure and size 1,
	 * and the remaining fields are left at zero, with precisions of 1.
	 */
	static MotionEvent finger(long down, long time, int action, int count, float... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[count];
		for (int p = 0; p < count; p++) {
			pp[p] = new MotionEvent.PointerProperties();
			pp[p].id = p;
			pp[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[p] = new MotionEvent.PointerCoords();
			pc[p].x = xy[2 * p];
			pc[p].y = xy[2 * p + 1];
			pc[p].pressure = 1;
			pc[p].size = 1;
		}
		return MotionEvent.obtain(down, time, action, count, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger drawing from the first point to the second; ends lifted or, if cancel, cancelled. */
	static void stroke(View v, float x1, float y1, float x2, float y2, boolean cancel) {
		// Every event shares the down time t and later ones are 10 ms apart; from (50,50) to
		// (150,150) the moves land at 75, 100, 125 and 150, so the last move already reaches the
		// end and the lift or cancel repeats that point.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(finger(t, t, MotionEvent.ACTION_DOWN, 1, x1, y1));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(finger(t, t + i * 10, MotionEvent.ACTION_MOVE, 1, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
		v.dispatchTouchEvent(finger(t, t + 40, cancel ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, 1, x2, y2));
	}

	static ZoomImageView image(SongViewActivity a) {
		ZoomImageView image = null;
		// The ZoomImageView is a sibling of the drawing overlay; if several are found the last one
		// is returned, and null if there is none.
		ViewGroup parent = (ViewGroup) a.findViewById(R.id.drawing_overlay).getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof ZoomImageView)
				image = (ZoomImageView) parent.getChildAt(i);
		return image;
	}

	static EditText editText(View v) {
		// Depth-first: returns the view itself if it is an EditText, otherwise the first match
		// among its children in order, or null when the subtree has none.
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	static File writePdf() throws Exception {
		// Replaces Sheet.pdf with a document of one empty 612 by 792 point page; the
		// try-with-resources closes it once saved.
		File f = new File(songFolder(), "Sheet.pdf");
		songFolder().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(612, 792)));
			doc.save(f);
		}
		return f;
	}

	/** The line widths and the number of line segments of the strokes saved into the PDF's page. */
	static float[] savedStrokes(File pdf) throws Exception {
		// Reads only the first page's content stream. A "w" operator's operand is the token just
		// before it, so the width kept is the last one set, or -1 if none; "l" and "S" operators
		// are counted as line segments and strokes. The array holds width, segments and strokes in
		// that order.
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
			parser.parse();
			List<Object> tokens = parser.getTokens();
			float width = -1, lines = 0, strokes = 0;
			for (int i = 0; i < tokens.size(); i++) {
				if (!(tokens.get(i) instanceof Operator))
					continue;
				String op = ((Operator) tokens.get(i)).getName();
				if (op.equals("w"))
					width = ((COSNumber) tokens.get(i - 1)).floatValue();
				lines += op.equals("l") ? 1 : 0;
				strokes += op.equals("S") ? 1 : 0;
			}
			return new float[]{width, lines, strokes};
		}
	}

	// S7: a stroke is saved as wide, on the page, as it was drawn on the page shown scaled to fit
	@Test
	public void strokeWidthFollowsScale() throws Exception {
		File pdf = writePdf();
		SongViewActivity a = open(pdf);
		shadowOf(a).clickMenuItem(R.id.songviewDraw);
		idle();
		ZoomImageView image = image(a);
		// mapRadius(1) gives the matrix's scale; the page must be shown at a scale clearly away
		// from 1, or a width saved without the scale would still match.
		float scale = image.matrix.mapRadius(1);
		assertTrue(String.valueOf(scale), Math.abs(scale - 1) > 0.1);
		DrawingOverlayView overlay = a.findViewById(R.id.drawing_overlay);
		overlay.setStrokeWidth(10);
		stroke(overlay, 50, 50, 150, 150, false);
		// Width in pixels of the bitmap the page was rendered into; for example, at scale 2 with a
		// 1224 pixel bitmap, the 10 pixel line is 5 image pixels of 0.5 points, so 2.5 points.
		int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		a.findViewById(R.id.songviewDrawSave).performClick();
		idle();
		// 10 screen pixels are 10 / scale image pixels, of 612 / shown points each
		assertEquals(10 / scale * 612 / shown, savedStrokes(pdf)[0], 0.05);
	}

	// S8: a stroke the system cancels (e.g. a palm taken back) is not saved with the next one
	@Test
	public void cancelledStrokeDropped() throws Exception {
		File pdf = writePdf();
		SongViewActivity a = open(pdf);
		shadowOf(a).clickMenuItem(R.id.songviewDraw);
		idle();
		DrawingOverlayView overlay = a.findViewById(R.id.drawing_overlay);
		// Had the cancelled stroke been kept, the save would hold 10 segments instead of 5.
		stroke(overlay, 50, 50, 150, 150, true);
		stroke(overlay, 50, 200, 150, 300, false);
		a.findViewById(R.id.songviewDrawSave).performClick();
		idle();
		// one stroke of four moves and the lift
		assertEquals(5, savedStrokes(pdf)[1], 0);
	}

	// S6: a long press on the second row of a wrapped line adds the comment above the whole line
	@Test
	@Config(shadows = ShadowPaintMetrics.class)
	public void commentAboveWrappedLine() throws Exception {
		// "Start" followed by 40 words, long enough that the song view wraps it over more than one
		// row.
		StringBuilder line = new StringBuilder("Start");
		for (int i = 0; i < 40; i++)
			line.append(" word").append(i);
		File song = writeSong("Long.pro", ("{title: Long}\n" + line + "\n"));
		SongViewActivity a = open(song);
		SongScrollView view = a.findViewById(R.id.songScrollView);
		// the rows drawn: the title, then the line's first and second rows
		Field lines = SongView.class.getDeclaredField("lines");
		lines.setAccessible(true);
		List<?> rows = (List<?>) lines.get(view.songView);
		Field height = rows.get(0).getClass().getDeclaredField("height");
		height.setAccessible(true);
		float y = view.songView.innerBorder + height.getFloat(rows.get(0)) + height.getFloat(rows.get(1)) + 2;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(finger(t, t, MotionEvent.ACTION_DOWN, 1, 20, y));
		// Advances the looper clock by a second while the finger is down, so the long-press
		// callback fires before the lift is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(finger(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 20, y));
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(d.getWindow().getDecorView()).setText("softly");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The comment directive must come before the whole source line, which stays one unbroken
		// line, rather than being inserted at the wrapped row.
		assertEquals("{title: Long}\n{c:softly}\n" + line + "\n", new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8));
	}

	// S9: a built-in chord made favourite on a detuned guitar stays favourite, and is saved
	@Test
	public void favouriteOnDetunedGuitar() throws Exception {
		// Waits for the current instrument to finish loading before retuning it.
		Instrument g = ViewerSlipsTest.guitar();
		g.loadTuning("# D A D G B E");
		ChordViewActivity a = ViewerSlipsTest.chordScreen("G").get();
		idle();
		ChordViewFragment f = (ChordViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.chordview);
		// the chord view hands a touched built-in chord on as the instrument tunes it
		Chord tuned = null;
		for (Chord c : g.chordsForTitle("G"))
			if (g.tunedChordForChord(c) != c)
				tuned = g.tunedChordForChord(c);
		f.onChordTouch(tuned);
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The option is found by its text, so the test does not depend on where it sits in the
		// list.
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (a.getString(R.string.MakeFavorite).equals(d.getListView().getItemAtPosition(i)))
				shadowOf(d).clickOnItem(i);
		idle();
		// After the click, the first G chord must be a favourite with the same text as the tuned
		// chord.
		Chord first = g.chordsForTitle("G").get(0);
		assertTrue(first.favorite && first.toString().equals(tuned.toString()));
		// The chords file is named after the instrument's title and kept in the song folder.
		File saved = new File(songFolder(), g.title + ".chords.txt");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(tuned.toString()));
	}

	/** The centres of the dots (fingers and open strings) the song view draws, then its texts' baselines. */
	static List<PointF> dots(SongScrollView view, List<Float> baselines) {
		// The Canvas subclass only records: circle centres go into the returned list and text
		// baselines into the caller's list, both in drawing order. The bitmap is as wide as the
		// view and as tall as the whole song, cut to an int.
		List<PointF> dots = new ArrayList<>();
		view.songView.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), (int) view.getSongHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				dots.add(new PointF(cx, cy));
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				baselines.add(y);
			}
		});
		return dots;
	}

	// S10: the song's inline chord diagram follows the guitar's tuning, as the chord dialog does
	@Test
	@Config(shadows = ShadowPaintMetrics.class)
	public void inlineDiagramTuned() throws Exception {
		Instrument g = ViewerSlipsTest.guitar();
		// The preference is committed and then loaded into Main's prefs, so the song opened next
		// draws chord diagrams.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showChordDiagrams", true).commit();
		Main.getPrefs(RuntimeEnvironment.getApplication()).load(RuntimeEnvironment.getApplication());
		File song = writeSong("T.pro", "{title: T}\n[E7]Hello\n");
		SongScrollView view = open(song).findViewById(R.id.songScrollView);
		List<PointF> standard = dots(view, new ArrayList<>());
		// dropped D: the E7 shape is shifted up two frets on the low string
		g.loadTuning("# D A D G B E");
		// The first drawing must contain dots, so the comparison is between two drawn diagrams.
		assertTrue(standard.size() > 0);
		assertNotEquals(standard, dots(view, new ArrayList<>()));
	}

	// S5: with a larger tab font set, a grid's middle bar stands on the row's baseline as its end bars
	@Test
	@Config(shadows = ShadowPaintMetrics.class)
	public void gridBarsOnOneBaseline() throws Exception {
		// The tab font size is committed and loaded before the song is opened, so the grid is laid
		// out with it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("tabs:size", 60).commit();
		Main.getPrefs(RuntimeEnvironment.getApplication()).load(RuntimeEnvironment.getApplication());
		File song = writeSong("T.pro", "{title: T}\nLa la\n{start_of_grid}\n| C | G |\n{end_of_grid}\n");
		List<Float> baselines = new ArrayList<>();
		// Only the recorded baselines matter here; the dot list is dropped, and the set of the
		// last five must have size 1, one shared y.
		dots(open(song).findViewById(R.id.songScrollView), baselines);
		// the grid's row: bar, chord, bar, chord, bar
		assertEquals(baselines.toString(), 1, new java.util.HashSet<>(baselines.subList(baselines.size() - 5, baselines.size())).size());
	}
}
