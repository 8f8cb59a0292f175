/*
 * Draws chord charts on a canvas. Fretted instruments get a grid of fretboard diagrams in numX
 * columns, and keyboard instruments get only the first chord, drawn as a keyboard octave plus bass
 * and treble staves. onDraw sizes the cells from the view size, tunes each chord through the
 * current instrument, and drawChord stores the drawn rectangle on the chord so that onTouchEvent
 * can hit-test it. boundsForWidth repeats the column sizing so a container can size this view
 * before it draws, and like onDraw it may rewrite numX. The chords list must be set before
 * drawing, measuring or touching.
 */
package com.zenrolia.songbook;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Note;
import com.zenrolia.songbook.util.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChordView extends View {

	/**
	 * Receives the chord already tuned for the current instrument, and only when a touch on it
	 * ends with ACTION_UP.
	 */
	public interface OnChordTouchHandler {
		public void onChordTouch(Chord c);
	}
	
	// Scaling factor for height/width
	private static final float CHORD_RATIO = 1.3f;
	/**
	 * Column count: read from the columns attribute (default 1), forced to 1 for keyboards, and
	 * overwritten by onDraw and boundsForWidth when cells exceed 150dp or in preview mode.
	 */
	private int numX = 3;
	private Instrument currentInstrument;
	/**
	 * Strings per diagram; in the layout editor it is fixed at 6 instead of coming from the
	 * instrument.
	 */
	final int numstrings;

	/**
	 * Must be non-null before onDraw, boundsForWidth or a touch, since each dereferences it; each
	 * chord's bounds field is written during drawing and read by onTouchEvent.
	 */
	public List<Chord> chords;
	/**
	 * In onDraw this puts all chords on one row; for keyboards it selects the side-by-side
	 * keyboard and staves layout.
	 */
	public boolean preview = false;
	public boolean chordband = false;
	public boolean showChordTitle = false;
	public boolean markTempChords = true;
	public OnChordTouchHandler onChordTouchHandler = null;
	
	public ChordView(Context context, AttributeSet attrs) {
		super(context, attrs);

		currentInstrument = Main.getCurrentInstrument(context);
		if(isInEditMode()) {
			numstrings = 6;
		} else {
			numstrings = currentInstrument.numstrings;
		}

		if (attrs != null && !currentInstrument.isKeyboard()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChordView);
			numX = a.getInt(R.styleable.ChordView_columns, 1);
			a.recycle();
		} else
			numX = 1;
		Log.v("SongBook", "Creating chord view with " + numX + " columns");
	}

	public ChordView(Context context) {
		super(context);
		currentInstrument = Main.getCurrentInstrument(context);
		numstrings = currentInstrument.numstrings;
		numX = 1;
	}

	// Convert dp to drawable pixels
	private float dp2px(float dp) {
		Resources resources = getContext().getResources();
		float px = dp * resources.getDisplayMetrics().density;
		// Example: 16dp at density 2 gives 32 + 0.5 = 32.5 px.
		return px + 0.5f;
	}

	/**
	 * The same RectF is stored on the chord and then narrowed in place (right margin, title
	 * strip), so the hit area later used by onTouchEvent is the shrunken rectangle.
	 */
	void drawChord(Chord chord, Canvas cv, RectF bounds) {
		chord.bounds = bounds;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);

		if (chord.editable) {
			Paint dashPaint = new Paint(paint);
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setStrokeWidth(2.0f);
			// A half-transparent dashed outline marks editable chords.
			dashPaint.setColor(0x80000000);
			dashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
			cv.drawRect(bounds, dashPaint);
		}

		// The grey fill is drawn before the grid so the lines stay visible on top of it.
		if(markTempChords && (chord.selected || chord.temp)) {
			Paint fillPaint = new Paint(paint);
			fillPaint.setColor(Color.LTGRAY);
			fillPaint.setStyle(Paint.Style.FILL);
			cv.drawRect(bounds, fillPaint);
		}
		
		int numFrets = chord.numFrets();
		int baseFret = chord.baseFret();

		// Fret spacing is 5/6 of the cell height split over the frets, capped at 16dp, and also
		// sets the text size; e.g. a 120px cell with 4 frets gives 100/4 = 25px, below the 32.5px
		// cap at density 2.
		float freth = bounds.height() * 5.0f / 6.0f;
		float fretSpace = freth / numFrets;
		float minHeight = dp2px(16.0f);

		if (fretSpace > minHeight)
			fretSpace = minHeight;

		paint.setTextSize(fretSpace);
		// reserve room for the base fret number
		if (chord.baseFret() + 1 > 9) {
			bounds.right -= paint.measureText("10");
		} else {
			bounds.right -= paint.measureText("9");
		}
		
		// Write chord title if requested
		if (showChordTitle) {
			String chordName = chord.title;
			if (Main.getPrefs(getContext()).chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN) 
				chordName = Chord.latinChordNameForChord(chord.title);
			else if (Main.getPrefs(getContext()).chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN) 
				chordName = Chord.germanChordNameForChord(chord.title);
			
			cv.drawText(chordName, bounds.left
					+ (bounds.width() - paint.measureText(chordName)) / 2f, bounds.top + fretSpace,
					paint);
			// The title takes one fretSpace off the top, and the grid uses what remains.
			bounds.top += fretSpace;
		}
		
		// Header space for nut and header
		float headerHeight = bounds.height() / 6f;

		// Fret height
		float fretHeight = (bounds.height() - headerHeight) / numFrets;
		// String width
		float stringWidth = bounds.width() / numstrings;

		// Strings are drawn at column centres, so half a column stays empty on each side.
		float leftFretStart = stringWidth / 2f + bounds.left;
		float topFretStart = headerHeight + bounds.top;
		// vertical lines
		for (int i = 0; i < numstrings; i++) {
			cv.drawLine(i * stringWidth + leftFretStart, topFretStart, i
					* stringWidth + leftFretStart, topFretStart + numFrets * fretHeight, paint);
		}
		// horizontal lines
		for (int i = 0; i < numFrets + 1; i++) {
			cv.drawLine(leftFretStart, i * fretHeight + topFretStart,
					(numstrings - 1) * stringWidth + leftFretStart, i * fretHeight + topFretStart, paint);
		}

		// case of base fret 0: nut
		if (baseFret == 0)
		{
			paint.setStrokeWidth(3);
			cv.drawLine(leftFretStart, topFretStart-1, (numstrings - 1) * stringWidth + leftFretStart, topFretStart-1, paint);
			paint.setStrokeWidth(1);
		}
		
		// Handle special case left-handed display: add vertical line for nut
		if(Prefs.leftHandedChordDisplay) {
			paint.setStrokeWidth(2);
			cv.drawLine((numstrings - 1) * stringWidth + leftFretStart, topFretStart, (numstrings - 1) * stringWidth + leftFretStart, topFretStart + numFrets * fretHeight, paint);
			paint.setStrokeWidth(1);
		}
		
		// radius of the finger dots
		float r = bounds.width() / 6f / 3f;
		float xStart = stringWidth / 2f + bounds.left;
		// yStart is the middle of the fret space above the grid, so fret f lands mid-space; e.g.
		// baseFret 0, fret 2 gives top + header + 1.5 fretHeight, the centre of the second space.
		float yStart = -fretHeight + fretHeight / 2f + bounds.top + headerHeight;

		// Paint dots; 15 marks a string not played (X), 0 an open string (O)
		for (int i = 0; i < numstrings; i++) {
			int fret = chord.strings[Prefs.leftHandedChordDisplay ? (numstrings-i-1) : i];
			// Muted and open strings get no dot; the escaped value is drawn as fret 15.
			if (fret != Chord.MUTED && fret != 0) {
				if (fret == Chord.STRING15ESCAPED)
					fret = 15;
				paint.setStyle(Paint.Style.FILL);
				cv.drawCircle(i * stringWidth + xStart, (fret - baseFret) * fretHeight + yStart, r, paint);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		// Now draw x and o
		xStart = stringWidth / 2f + bounds.left;
		yStart = bounds.top;
		// X and O markers are 2r tall and vertically centred in the header.
		float height = (headerHeight - 2 * r) / 2;
		float y = yStart + height;
		for (int i = 0; i < numstrings; i++) {
			if (chord.strings[Prefs.leftHandedChordDisplay ? (numstrings-i-1) : i] == Chord.MUTED) {
				float xd = xStart + i * stringWidth;
				cv.drawLine(xd - r, y, xd + r, y + 2 * r, paint);
				cv.drawLine(xd + r, y, xd - r, y + 2 * r, paint);
			} else if (chord.strings[Prefs.leftHandedChordDisplay ? (numstrings-i-1) : i] == 0) {
				cv.drawCircle(xStart + i * stringWidth, y + r, r, paint);
			}
		}

		// Handle base fret
		paint.setStyle(Paint.Style.FILL);
		// The base-fret label sits in the reserved right margin, one text line below the header.
		if (baseFret != 0)
			cv.drawText(String.valueOf(chord.baseFret() + 1), bounds.left + bounds.width(), bounds.top
					+ headerHeight + paint.getFontSpacing(), paint);

		// Handle favorites
		if (chord.favorite) {
			// Draw in top right corner
			paint.setTextSize(bounds.height() * 5.0f / 6.0f / 5.0f * 0.7f);
			cv.drawText("\ud83d\udda4", bounds.left + bounds.width() - fretSpace/2f, bounds.top + headerHeight, paint);
		}
	}

	/**
	 * Draws a staff and clef, then note heads; the list is copied so the octave shift below leaves
	 * the caller's notes untouched.
	 */
	void drawNotes(List<Note> notes, Canvas cv, RectF bounds, boolean treble) {
		// transpose notes for bass
		List<Note> tnotes = new ArrayList<Note>(notes);

		// In case we have to transpose
		if (!treble && tnotes.size() > 0 && tnotes.get(0).noteValue > 5
				&& tnotes.get(tnotes.size() - 1).noteValue > 12)
			for (int i = 0; i < tnotes.size(); i++) {
				Note n = new Note(tnotes.get(i).noteValue - 12);
				n.isBase = tnotes.get(i).isBase;
				tnotes.set(i, n);
			}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		// height is split into 14 line spaces

		float fretHeight = bounds.height() / 14.0f;

		// Paint horizontal lines
		for (int i = 0; i < 5; i++)
			cv.drawLine(bounds.left, bounds.top + 5 * fretHeight + i * fretHeight, bounds.right,
					bounds.top + 5 * fretHeight + i * fretHeight, paint);

		// Draw Clef
		Bitmap clef = BitmapFactory.decodeResource(this.getResources(),
				treble ? R.drawable.clef : R.drawable.bassclef);
		// The treble clef is scaled to 8 spaces starting at space 3, the bass clef to 4 spaces at
		// space 5, and the width keeps the bitmap's aspect ratio.
		float cheight = (treble ? 8 : 4) * fretHeight;
		float cwidth = clef.getWidth() * cheight / clef.getHeight();
		Matrix m = new Matrix();
		m.postScale(cwidth / clef.getWidth(), cheight / clef.getHeight());
		m.postTranslate(bounds.left, (bounds.top + (treble ? 3 : 5) *
		// also vertically center
				fretHeight));

		// Add a color filter
		Paint cpaint = new Paint();
		// SRC_ATOP paints the clef's opaque pixels grey and keeps its transparency.
		cpaint.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP));
		cv.drawBitmap(clef, m, cpaint);
		// With no notes, only the staff and clef are drawn.
		if (tnotes.size() == 0)
			return;

		float leftnoteStart = bounds.left + bounds.width() / 2f;

		// Draw ledger lines
		float linelength = bounds.width() / 4;
		
		// Ledger lines run from the first note's staffline up to -1, and from the last note's down
		// to 5; e.g. staffline -2 gives lines at -2 and -1.
		for (int line = (int) tnotes.get(0).staffline(treble); line < 0; line++) {
			float y = bounds.top + (9 - line) * fretHeight;
			cv.drawLine(leftnoteStart, y, leftnoteStart + linelength, y, paint);
		}
		Note last = (tnotes.size() > 1) ? tnotes.get(tnotes.size() - 1) : tnotes.get(0);
		for (int line = (int) last.staffline(treble); line > 4; line--) {
			float y = bounds.top + (9 - line) * fretHeight;
			cv.drawLine(leftnoteStart, y, leftnoteStart + linelength, y, paint);
		}

		// Fill the portion out of the ellipses:
		paint.setStyle(Paint.Style.FILL);
		// A start value far outside the staff, so the first note is never offset.
		float lastStaff = -20;
		for (Note n : tnotes) {
			RectF rect = new RectF(leftnoteStart + linelength * 0.3f, bounds.top
					+ (9f - n.staffline(treble)) * fretHeight - fretHeight / 2f, leftnoteStart + linelength * 0.8f,
					bounds.top + (9f - n.staffline(treble)) * fretHeight + fretHeight / 2f);
			float sstart = leftnoteStart - linelength * 0.4f;

			// A note half a line above the previous one is shifted right with its sharp so the
			// heads don't overlap; lastStaff keeps the unshifted note, so the next note compares
			// against it.
			if (lastStaff + 0.5 == n.staffline(treble)) {
				rect.offset(linelength * 0.5f, 0);
				sstart += linelength * 0.3f;
			} else
				lastStaff = n.staffline(treble);
			// Draw ellipse arc
			cv.save();
			cv.translate(rect.centerX(), rect.centerY());
			final float angleInDegree = -30;
			cv.rotate(angleInDegree);
			cv.translate(-rect.centerX(), -rect.centerY());
			cv.drawArc(rect, 0, 360, true, paint);
			cv.restore();

			if (n.isSharp())
				drawSharpAt(sstart, rect.bottom - rect.height() / 2f, rect.height(), 1, cv);
		}

	}

	// ################ Draw sharp symbol ##############
	void drawSharpAt(float x, float y, float height, float thick, Canvas cv) {
		// (x, y) is the symbol's left middle; it has two vertical strokes with staggered ends and
		// two thicker bars rising by 2 * stitch from left to right.
		Paint paint = new Paint();
		paint.setStrokeWidth(thick);
		paint.setStyle(Paint.Style.STROKE);
		float nw = height / 3f;
		float stitch = height / 8;
		// Vertical lines
		Path path = new Path();
		path.moveTo(x + nw, y - height);
		path.lineTo(x + nw, y + height + stitch);
		path.moveTo(x + height - nw, y - height - stitch);
		path.lineTo(x + height - nw, y + height);
		cv.drawPath(path, paint);
		// Horizontal lines
		paint.setStrokeWidth(2.5f * thick);
		path = new Path();
		path.moveTo(x, y - height / 2f + stitch);
		path.lineTo(x + height, y - height / 2 - stitch);
		path.moveTo(x, y + height / 2f + stitch);
		path.lineTo(x + height, y + height / 2 - stitch);
		cv.drawPath(path, paint);
	}

	// #################### Draw Keyboard ##################
	void drawKeyboard(List<Note> notes, Canvas cv, RectF bounds) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);

		// One octave of seven white keys; black keys are 60% of a white key wide and 60% of the
		// height tall.
		float keyWidth = bounds.width() / 7;
		float keyOffset = keyWidth * 0.6f;
		float noteRadius = 0.9f * keyOffset / 2f;
		float blackKeyHeight = bounds.height() * 0.6f;

		// First, draw white keys
		float left = bounds.left;
		for (int i = 0; i < 7; i++) {
			cv.drawRect(left, bounds.top, left + keyWidth, bounds.bottom, paint);
			left += keyWidth;
		}

		// Now draw black keys, 0 is the basis (black keys are none at 0)
		left = bounds.left - keyOffset / 2f;

		// Black key i is centred on the boundary after white key i, starting from bounds.left -
		// keyOffset/2; steps 2 and 6 are skipped, matching the gaps in a piano octave.
		for (int i = -1; i < 7; i++) {
			int step = i;
			while (step < 0)
				step += 7;
			step %= 7;
			if (step != 2 && step != 6) {// no half key after step 2 and 6
				if (left < bounds.left) // In this case left part is off
					cv.drawRect(bounds.left, bounds.top, bounds.left + keyOffset / 2f, bounds.top
							+ blackKeyHeight, paint);
				else if (left + keyOffset > bounds.right)
					// Draw only visible part of key
					cv.drawRect(left, bounds.top, left + keyOffset / 2f, bounds.top + blackKeyHeight,
							paint);
				else
					cv.drawRect(left, bounds.top, left + keyOffset, bounds.top + blackKeyHeight,
							paint);
			}
			left += keyWidth;
		}

		// Now paint notes
		paint.setColor(0xFFF2C20F); // accent color
		for (Note note : notes) {
			paint.setStyle(Paint.Style.FILL);
			// Notes are folded into one octave so they fall on the seven drawn keys; a sharp is
			// drawn at noteLeft + keyWidth, the boundary right of its white key.
			Note nn = new Note(note.normalizedValue());
			float mw = 0.7f * noteRadius; // fine tuning

			float noteLeft = bounds.left + nn.whiteKeyboardKey() * keyWidth;

			if (nn.isSharp()) {
				// sharp notes sit on the black key
				cv.drawCircle(noteLeft + keyWidth, bounds.top + bounds.height() * 0.6f - mw
						- (keyOffset - 2 * mw) / 2f, mw, paint);
			} else
				cv.drawCircle(noteLeft + keyWidth / 2f, bounds.top + bounds.height() - mw
						- (keyWidth - 2 * mw) / 2f, mw, paint);

			// A base note also gets a ring of full noteRadius around its dot.
			if (note.isBase) {
				paint.setStyle(Paint.Style.STROKE);
				if (nn.isSharp()) {
					// sharp notes sit on the black key
					cv.drawCircle(noteLeft + keyWidth, bounds.top + bounds.height() * 0.6f - noteRadius
							- (keyOffset - 2 * noteRadius) / 2f, noteRadius, paint);
				} else
					cv.drawCircle(noteLeft + keyWidth / 2f, bounds.top + bounds.height() - noteRadius
							- (keyWidth - 2 * noteRadius) / 2f, noteRadius, paint);
			}
		}
	}

	// Calculate the bounds using the same algorithm as onDraw, but 
	// for a given width
	public RectF boundsForWidth(float width) {
		int rows;
		
		// Example: width 1080, density 2.75, numX 1 gives 1080 > 412.5, so numX becomes 2 and
		// cellWidth 540; the change persists in the field.
		float cellWidth = width / numX;
		
		if (cellWidth > getResources().getDisplayMetrics().density * 150)
		{
			numX = (int)(width / (getResources().getDisplayMetrics().density * 150));
			cellWidth = width / numX;
		}
		
		float cellHeight = cellWidth * CHORD_RATIO;
		// The row count rounds up, so 7 chords in 2 columns give 4 rows, each CHORD_RATIO times
		// the cell width.
		rows = chords.size() / numX;
		if (chords.size() % numX != 0)
			rows += 1;

		return new RectF(0, 0, width, rows * cellHeight);
	}
	
	void drawPianoChord(Chord chord, Canvas cv, RectF bounds) {
		// The inset is at most 2dp and shrinks to 0.5% of the width for narrow cells; each block
		// below expands it back before moving to the next area.
		float inset = Math.min(bounds.width() / 200.0f, dp2px(2));
		// Check if chordband mode
		if (chordband) {
			// Only this mode stores the chord's bounds for hit-testing.
			chord.bounds = bounds;
			bounds.inset(inset, inset);
			// Draw chordband clef image 
			drawNotes(chord.notes(currentInstrument), 
					  cv, bounds, true);
			// Show chord title if requested (manually, as in non-banded chord branch)
			if (showChordTitle) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.BLACK);
				float textSize = dp2px(10);
				paint.setTextSize(textSize);
				String chordName = chord.title;
				if (Main.getPrefs(getContext()).chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN) 
					chordName = Chord.latinChordNameForChord(chord.title);
				else if (Main.getPrefs(getContext()).chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN) 
					chordName = Chord.germanChordNameForChord(chord.title);
				
				cv.drawText(chordName, bounds.left
						+ (bounds.width() - paint.measureText(chordName)) / 2f, bounds.bottom - textSize/2f,
						paint);
			}
		}		
		else if (preview) {
			// Keyboard, bass staff and treble staff sit side by side, each staff a square of the
			// height; e.g. 400x100 gives 400 - 200 = 200 > 150, so the keyboard is capped at 155
			// and the staves span 155 to 255 and 255 to 355.
			float chordWidth = bounds.height(); // Normally, its no higher
			// draw keyboard first
			bounds.right = bounds.left + bounds.width() - 2 * chordWidth;
			if (bounds.width() > 1.5f * bounds.height())
				bounds.right = bounds.left + 1.55f * bounds.height();
			bounds.inset(inset, inset);
			drawKeyboard(chord.notes(currentInstrument), cv, bounds);
			// draw bass chord
			bounds.inset(-inset, -inset);
			bounds.offset(bounds.width(), 0);
			bounds.right = bounds.left + chordWidth;
			bounds.inset(inset, inset);
			drawNotes(chord.notes(currentInstrument), cv, bounds, false);
			// draw upper clef chord
			bounds.inset(-inset, -inset);
			bounds.offset(chordWidth, 0);
			bounds.inset(inset, inset);
			drawNotes(chord.notes(currentInstrument), cv, bounds, true);
		} else {
			// draw keyboard first
			bounds.bottom = bounds.top + getHeight() / 2f;
			bounds.inset(inset, inset);
			drawKeyboard(chord.notes(currentInstrument), cv, bounds);
			// draw bass chord second
			bounds.inset(-inset, -inset);
			bounds.offset(0, bounds.height());
			if (bounds.bottom > getHeight())
				bounds.bottom = getHeight();
			bounds.right = bounds.left + bounds.height() * 0.6f;
			bounds.inset(inset, inset);
			drawNotes(chord.notes(currentInstrument), cv, bounds, false);
			// draw upper clef chord 2nd
			bounds.inset(-inset, -inset);
			bounds.offset(bounds.width() * 1.2f, 0);
			bounds.inset(inset, inset);
			drawNotes(chord.notes(currentInstrument), cv, bounds, true);
		}
	}

	@Override
	protected void onDraw(Canvas cv) {
		Paint paint = new Paint();

		// Draw background in white
		paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		paint.setStyle(Paint.Style.FILL);
		// The white fill covers the whole view, so stale cells vanish when the list is empty.
		cv.drawRect(0, 0, getWidth(), getHeight(), paint);

		// Anything to do?
		if (chords.size() == 0)
			return;
		
		// Keyboard?
		if (currentInstrument.isKeyboard()) {
			// Only the first chord is drawn for keyboards.
			drawPianoChord(chords.get(0), cv, new RectF(0,0,getWidth(), getHeight()));
			return;
		}

		// Test data for the layout editor
		int rows;
		if(isInEditMode()) {
			// The layout editor gets one sample chord in place of the list.
			Chord sc = new Chord("Dm 0 X 0 0 2 1 3");
			chords = new ArrayList<Chord>();
			chords.add(sc);
		}
	
		if (preview)
			numX = chords.size();

		// getWidth() and numX are both ints, so this division truncates, unlike the float division
		// in boundsForWidth.
		float cellWidth = getWidth() / numX;
		
		if (cellWidth > getResources().getDisplayMetrics().density * 150)
		{
			numX = (int)(getWidth() / (getResources().getDisplayMetrics().density * 150));
			cellWidth = getWidth() / numX;
		}
		
		rows = chords.size() / numX;
		if (chords.size() % numX != 0)
			rows += 1;

		// Construct cells
		float cellHeight = getHeight() / rows; // Split the whole view
		// But we want a ratio
		float ratioHeight = cellWidth * CHORD_RATIO;

		// The cell height is the smaller of an even share of the height and width * 1.3, and the
		// width is then rederived to keep the ratio; e.g. a 300px tall row makes a 360px cell
		// 230.8 wide.
		cellHeight = (cellHeight > ratioHeight) ? ratioHeight : cellHeight;
		if (cellHeight > getHeight())
			cellHeight = getHeight();

		cellWidth = cellHeight / CHORD_RATIO;
		// Positions
		float leftBound = 0, topBound = 0;

		for (Chord sc : chords) {
			// Cells wrap when the next one would pass the right edge, so a shrunken cellWidth can
			// fit more chords per row than rows assumed.
			if (leftBound + cellWidth > getWidth()) {
				topBound += cellHeight;
				leftBound = 0;
			}
			RectF bounds = new RectF(leftBound, topBound, leftBound + cellWidth, topBound
					+ cellHeight);
			// The 1px and 2px insets leave gaps between neighbouring cells.
			bounds.inset(1, 2);

			// Handle instruments, transpose if necessary
			Chord c = currentInstrument.tunedChordForChord(sc);

			drawChord(c, cv, bounds);
			// Translate c bounds back to sc:
			sc.bounds = c.bounds;
			leftBound += cellWidth;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On down, the first chord whose last drawn bounds contain the point is selected and the
		// event is consumed, so the later up and cancel events reach this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.v("SongBook", "Touch event in ChordView " + event.getX() + " " + event.getY());
			for (Chord chord : chords) {
				if (chord.bounds != null && chord.bounds.contains(event.getX(), event.getY())) {
					Log.v("SongBook", "Chord touched " + chord);
					chord.selected = true;
					invalidate();
					return true;
				}
			}
		}
		// Up or cancel clears the first selected chord, but only up reports it to the handler;
		// false is returned either way.
		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            Iterator<Chord> iterator = chords.iterator();
            while(iterator.hasNext()) {
                Chord c = iterator.next();
				if (c.selected)
				{
                    if (onChordTouchHandler != null && event.getAction() == MotionEvent.ACTION_UP) {
                        Chord chord = currentInstrument.tunedChordForChord(c);
                        onChordTouchHandler.onChordTouch(chord);
                    }
					c.selected = false;
					invalidate();
					return false;
				}
			}
		}
		return false;
	}
}
