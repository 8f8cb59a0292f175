/*
 * Lays out and paints a song's text, written with brace directives and bracketed chords, as a
 * scrollable or printable view, with transposition, chord naming, tabs, chord grids, images,
 * comments and highlighting applied. calcLineInfos walks song.text once per layout and calls the
 * same drawTitle/drawLine/drawTabLine/drawGridLine methods with a null canvas to measure each row
 * into a LineInfo (text offset, length, height, kind). onDraw then replays those LineInfos through
 * the same methods with the real canvas, so measured and drawn geometry follow one code path. The
 * draw methods share the pen position pt, maxwidth, highlight state and the chords/links hit
 * lists, and handleTouch matches taps against those lists. Zooming, column fitting and print
 * paging are all derived from the stored line heights, and editing dialogs rewrite song.text, save
 * it and ask the parent to refresh.
 */
package com.zenrolia.songbook;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays the text and chords, transposed, with options/preferences applied
 */

public class SongView extends View {
    final  int sdkVersion    =Build.VERSION.SDK_INT;
    /**
     * Multiplier for every text size, applied in initPaints; autozoom changes it, and a new value
     * only takes effect after calcLineInfos (or refresh) runs initPaints again.
     */
    public float   scale             = 1.0f;
    /**
     * When both accidental flags are true, the flat branch wins everywhere because each check
     * tests allChordsFlat first.
     */
    public boolean allChordsSharp    = false;
    public boolean allChordsFlat     = false;
    public int     transposeStep     = 0;
    public int     capoStep          = 0;
    /**
     * Margin in pixels kept on every side of the content; calcLineInfos sets it to the width of
     * one space when it is still zero and the view is not printing.
     */
    public float   innerBorder       = 0;
    /**
     * In printing mode onDraw skips the background fill and the end-of-song marker and draws only
     * the lines between printy and printy + printPageHeight.
     */
    public boolean printing          = false;
    /**
     * Vertical song offset, in layout pixels, where the printed page begins; printOffsetForPage
     * computes matching values.
     */
    public float   printy            = 0;
    public float   printPageHeight;  // the page height for printing
    public boolean showChords        = true;
    /**
     * Taken from the chord band dimension resource, 1.5 times larger when largeChords is set;
     * calcLineInfos recomputes both diagram sizes because the preference can change after
     * construction.
     */
    public float   chordDiagramHeight = getResources().getDimension(R.dimen.chord_band_height)*(Main.getPrefs().largeChords ? 1.5f : 1.0f);
    /**
     * Diagram width is four fifths of the band height, e.g. a 50 px band gives 40 px, or 60 px
     * with largeChords.
     */
    public float   chordDiagramWidth  = getResources().getDimension(R.dimen.chord_band_height)/5*4*(Main.getPrefs().largeChords ? 1.5f : 1.0f);
    public boolean isRightToLeft;
    public Song    song;
    /**
     * Reset to zero at the start of every layout and grown by each draw method as it advances the
     * pen; onDraw centering, autozoom and numColumnsForSize read it.
     */
    public float   maxwidth; // Maximum width of all lines - required for zooming to fit screen
    public Prefs prefs;

    /**
     * Net semitone shift applied to displayed chords: the capo lowers what is shown, so
     * transposeStep 2 with capoStep 3 yields -1.
     */
    public int transpose() {
        return transposeStep - capoStep;
    }

    private Instrument currentInstrument;
    /**
     * Sum of all canvas translations made during the current onDraw; hit boxes are offset by it so
     * they are in view coordinates when handleTouch compares tap positions.
     */
    private PointF               canvasTranslation  = new PointF();
    /**
     * Chord hit boxes from the latest draw, each titled with the lookup name; entries added while
     * measuring keep null bounds, which handleTouch and chordnamesFromPosition skip.
     */
    private List<Chord>          chords             = new ArrayList<Chord>();
    /**
     * Chords defined inside the song by define directives; getTempChord searches them before the
     * instrument's own chord list.
     */
    private List<Chord>          tempchords         = new ArrayList<Chord>();
    private List<LinkInfo>       links              = new ArrayList<LinkInfo>();
    /**
     * Autoscroll pauses found during layout, each at the accumulated layout height where its
     * directive appeared.
     */
    private List<AutoscrollPause> pauses            = new ArrayList<AutoscrollPause>();
    /**
     * Row layout of the song built by calcLineInfos; onDraw only rebuilds it when it is empty, so
     * any change to text or settings needs refresh.
     */
    private List<LineInfo>       lines              = new ArrayList<LineInfo>();
    /**
     * Shared pen position read and advanced by every draw method; calcLineInfos resets it to 0,0
     * before measuring a row so pt.y afterwards is that row's height.
     */
    private PointF               pt                 = new PointF();
    public  Paint                textpaint          = new Paint();
    private Paint                chordpaint         = new Paint();
    private Paint                tabpaint           = new Paint();
    private Paint                highlightpaint     = new Paint();
    /**
     * Background colour for highlighted text, set from the highlight preference or an explicit
     * colour given in the soh directive.
     */
    private int                  highlightbackgroundcolor;
    private Paint                paint              = new Paint();
    /**
     * True between an soh and an eoh directive while drawing; onDraw resets it only once per draw,
     * so a highlight carries across rows until eoh is reached.
     */
    private boolean              highlight          = false;
    /**
     * In tab mode initPaints styles lyrics, chords and highlights with the tab preferences,
     * favoredTransposeChar gives no accidental preference, and drawText treats bare words the
     * instrument knows as chords.
     */
    public boolean               isTab              = false;
    public int                   numColumns;

    /**
     * Per-row scratch state passed between drawWord calls: chordx is the x where the next chord
     * may start, so chords never overlap; hasLyrics and hasComment decide whether the row gets a
     * lyric line height.
     */
    private static class WordInfo {
        float   chordx; // used to pass between drawWord calls
        boolean hasLyrics;
        boolean hasComment;
    }

    /**
     * One laid-out row: location and length index into song.text, height is in pixels at the
     * current scale, and the flags choose the draw method onDraw uses. A wrapped source line
     * produces several LineInfos, later ones starting mid-line.
     */
    private class LineInfo {
        int location;
        int length;
        float height;
        boolean tab;
        boolean chorus;
        boolean title;
        boolean subtitle;
        Bitmap bitmap;
        List<GridCell> gridCells;
    }

    /**
     * One space-separated token of a grid row; width is measured during parsing and then widened
     * to the column maximum when end_of_grid is reached.
     */
    private class GridCell {
        public String         text;
        public float          width;
        public Paint.Align textAlign;
        public Boolean        isChord;
        /**
         * Weak link back to the owning row so the end_of_grid pass can add height to it when a
         * cell wraps.
         */
        public WeakReference<LineInfo> lineinfo;

        public GridCell(String text) {
            this.text = text;
            isChord = false;
            textAlign = Paint.Align.LEFT;
        }

        /**
         * Bar-line tokens are recognised only by exact match against these six strings.
         */
        public Boolean isTakt() {
            return text.equals("|") || text.equals(":|") || text.equals("|:") || text.equals(":|:")
                           || text.equals("|.") || text.equals("||");
        }
    };

    private class LinkInfo {
        public String link;
        public RectF  bounds;
    }

    /**
     * A scroll pause: position is the layout y of the directive and length_s is the number parsed
     * from its value.
     */
    public class AutoscrollPause {
        float position = 0;
        float length_s;
    }

    /**
     * Used when created in code; unlike the layout constructor it leaves showChords at its default
     * of true instead of copying it from prefs.
     */
    public SongView(Context context) {
        super(context);
        prefs = Main.getPrefs(context);
        currentInstrument = Main.getCurrentInstrument(context);
        numColumns = 1;
    }

    /**
     * Used when inflated from a layout; takes the initial chord visibility from the stored
     * preferences.
     */
    public SongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = Main.getPrefs(context);
        showChords = prefs.showChords;
        currentInstrument = Main.getCurrentInstrument(context);
        numColumns = 1;

    }

    /**
     * Paints the background, optional end-of-song marker and then every stored row, laying out
     * lazily on the first draw. Rows are drawn top to bottom, switching columns or stopping at the
     * page end as needed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // A zero width means the view has not been measured yet; laying out against width zero
        // would produce useless rows.
        if (getWidth() == 0) { // do nothing
            return;
        }
        super.onDraw(canvas);
        // Recreated every draw so hit boxes built in this pass get only this pass's translations.
        canvasTranslation = new PointF(); // keep track of how much we translate, to apply to tappedrect

        Log.v("SongBook", "onDraw: " + getWidth() + " " + getHeight());
        Log.v(getClass().getSimpleName(), "onDraw for song " + song + " transpose " + this.transpose());

        // Drawing code does not go here but into drawXX methods, which are also called for pre-calculating the height
        if (isInEditMode()) {
            // In the layout editor only a yellow background is painted, since the return below
            // follows right after.
            paint.setColor(Color.YELLOW);
        } else {
            paint.setColor(prefs.textprefs.backgroundColor);
        }
        if (!printing) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        if (!printing && prefs.endOfSongIndicator) {
            drawEndOfSongIndicator(canvas);
        }
        if (isInEditMode() || song == null) {
            return; // only draw background
        }

        String songText = song.text;

        // first time, calc line info and store in lines
        if (lines.size() == 0) {
            // Uses the view width, then onDraw narrows w by the same border so measured and drawn
            // widths agree.
            calcLineInfos(getWidth(), this.showChords, prefs.showLyrics);
        }
        
        pt.y = 0;
        // Both hit lists are rebuilt by the drawing below, so stale boxes from the previous scroll
        // position cannot be hit.
        chords.clear(); // recalculate each time chords are drawn
        links.clear(); // and links, so only the boxes of this draw are hit

        float w = getWidth();
        	// Content is drawn inside the border: with width 1080 and border 20, w becomes 1040,
        	// or 520 per column with two columns.
        	canvas.translate(innerBorder, innerBorder);
        	canvasTranslation.offset(innerBorder, innerBorder);

            if (w >= innerBorder*2) {
                w-=innerBorder*2;
            }
            if (numColumns > 1) {
                w /= numColumns;
            }
        
        highlight = false;
        // Narrow songs are centred only in single-column screen display: with view width 1080,
        // border 20 and content width 600, w shrinks to 600 and the canvas shifts by (1080 - 600 -
        // 40) / 2 = 220.
        if (prefs.centerNarrowSongs && !printing && numColumns == 1) {
            if (maxwidth > 0 && Math.max(titlewidth, maxwidth) < w - innerBorder*2) {
                w = Math.max(titlewidth,maxwidth);
            	canvas.translate((getWidth() - w - innerBorder * 2) / 2, 0);
            	canvasTranslation.offset((getWidth() - w - innerBorder * 2) / 2, 0);
			}
        }
        
        for (LineInfo info : lines) {
            // Rows above the page start are skipped but still advance pt.y, so pt.y stays a
            // song-wide coordinate rather than a page one.
            if (printing && (int) pt.y < (int) printy) {
                pt.y += info.height;
                continue;
            }
            // Stops at the first row whose bottom would cross the page end; values are truncated
            // to int before comparing.
            if (printing && numColumns == 1 && ((int)(pt.y + info.height) > (int) (printy + this.printPageHeight))) {
                return;
            }
            if ( numColumns > 1) {
                // Column break: when the row would pass the bottom border, the pen returns to the
                // top and the canvas moves one column width right; canvasTranslation follows so
                // hit boxes stay aligned.
                if (pt.y + info.height + this.innerBorder > printy + getHeight()) {
                    pt.y = 0;
                    canvas.translate(w, 0);
                    canvasTranslation.offset(w, 0);
                }

            }
            pt.x = 0;

            // Guards against offsets that reach past the current text: a row running past the end
            // takes only the remainder, and one starting beyond the end becomes an empty string.
            String line = (info.location + info.length <=songText.length() ) ?
                    songText.substring(info.location, info.location + info.length) :
                    info.location <= songText.length() ?
                            songText.substring(info.location) :
                            "";
            // Same precedence of row kinds as calcLineInfos, which called these methods with a
            // null canvas to measure the heights being consumed here.
            if (info.title) {
                drawTitle(line, w, canvas);
            } else if (info.subtitle) {
                drawSubTitle(line, w, canvas);
            } else if (info.tab) {
                drawTabLine(line, w, canvas);
            } else if (info.bitmap != null) {
                drawImage(line, info.bitmap, w, canvas);
            } else if (info.gridCells != null) {
                drawGridLine(line, info.gridCells, w, canvas);
            } else {
                drawLine(line, w, info.chorus, showChords, prefs.showLyrics, canvas);
            }
        }

    }

    public float pixelsForLine(int line) {
        float pixels = 0;
        for (int i = 0; i < line && i < lines.size(); i++) {
            pixels+=lines.get(i).height;
        }
        return pixels;
    }

    /**
     * Inverse of pixelsForLine: counts rows until their summed height reaches pixels, so with
     * heights 40, 60, 40 a value of 50 returns 2 and any value up to zero returns 0.
     */
    public int lineForPixels(float pixels) {
        int l = 0;
        float curpixels = 0;
        while (curpixels < pixels && l < lines.size()) {
            curpixels += lines.get(l).height;
            l++;
        }
        return l;

    }

    /**
     * Draws a bracket at the bottom of the view in the text colour at alpha 150: two side bars
     * starting two scaled text sizes above the bottom and a bottom bar, all x thick.
     */
    private void drawEndOfSongIndicator(Canvas canvas) {
        float x = innerBorder;
        // With text size 16 and scale 1.5 the side bars start 48 px above the bottom.
        float t = getHeight() - prefs.textprefs.size*2*scale;

        // Bar thickness is one less than the border but at least 2, e.g. a border of 12 gives 11.
        if ((x-=1) < 2)
            x = 2;
        paint.setColor(Color.argb(150, Color.red(prefs.textprefs.color), Color.green(prefs.textprefs.color), Color.blue(prefs.textprefs.color)));
        canvas.drawRect(0, t, x, this.getHeight()-x, paint);
        canvas.drawRect(this.getWidth()-x, t, this.getWidth(), this.getHeight()-x, paint);
        canvas.drawRect(0, this.getHeight()-x, this.getWidth(), this.getHeight(), paint);
    }


    /**
     * Handles a tap in view coordinates; returns true when it consumed the tap. Chord boxes are
     * checked before links and the first hit wins. Nothing is clickable when clickable chords are
     * off or concert mode is on.
     */
    public boolean handleTouch(float x, float y) {
        if (!prefs.clickableChords || prefs.concertMode) {
            return false;
        }
        for (Chord chord : chords) {
            if ((chord.bounds != null && chord.bounds.contains(x, y))) {
                String title = chord.title;
                // A Nashville number is turned into a real chord name in the song key shifted by
                // transpose(), using a flat or sharp spelling when one of the accidental flags is
                // set and none otherwise.
                if (Chord.isNashvilleNumber(title) && this.song.getKey() != null) {
                    char accidental = 0;
                    if (this.allChordsFlat) {
                        accidental = 'b';
                    } else if (this.allChordsSharp) {
                        accidental = '#';
                    }

                    title = Chord.nameForNashvilleNumber(title, Chord.transpose(this.song.getKey(), this.transpose(), accidental), accidental);
                }

                // This local list shadows the chords field; it holds the instrument's fingerings
                // for the title, and the dialog opens if either those or a song-defined chord
                // exist.
                List<Chord> chords = currentInstrument.chordsForTitle(title);
                Chord tempchord = getTempChord(title);
                if ((tempchord != null || (chords != null && chords.size() != 0))) {

                    ChordViewFragment chordviewfragment = new ChordViewFragment();
                    // The parent must be a SongScrollView; its activity supplies the fragment
                    // manager the dialog is shown with.
                    SongScrollView    playparent        = (SongScrollView) this.getParent();

                    chordviewfragment.chordTitle = title;
                    if (tempchord != null) {
                        chordviewfragment.tempChord = tempchord.toString();
                    }
                    chordviewfragment.show(playparent.songViewActivity.getSupportFragmentManager(), "dialog");

                } else {
                    Toast.makeText(getContext(), title + " not found", Toast.LENGTH_SHORT).show();

                }
                return true;
            }
        }
        for (LinkInfo info : links) {
            if (info.bounds != null && info.bounds.contains(x, y)) {
                Log.v("SongBook","opening link " + info.link);
                String link = info.link;
                if (!link.startsWith("http") && !link.startsWith("file")) {
                    link = "http://" + link;}
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
                catch (ActivityNotFoundException e) {
                    Log.e("SongBook","Cannot open " + link,e);
                    Toast.makeText(getContext(),"Cannot open " + link, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row under a long press and opens a comment dialog for it; returns true when a row
     * was hit. Rows are walked with the same column-break rule onDraw uses, each column w /
     * numColumns wide starting at the border.
     */
    public boolean handleLongTap(float x, float y) {
        float w = 0, curx = 0, top = 0;
        float cury = this.innerBorder;
        w = this.getWidth();
        if (w>= this.innerBorder*2) {
            w-=this.innerBorder*2;
        }
        w/=this.numColumns;
        curx = this.innerBorder;
        top = this.innerBorder;

        for (LineInfo info : lines) {
            // Same test as onDraw's multi-column break: a row that would pass the bottom border
            // starts a new column at the top.
            if (cury + info.height + this.innerBorder > this.getHeight()) { // next column
                cury = top;
                curx+=w;
            }
            if (y >= cury && y < cury + info.height && x >= curx && x < curx + w) {
                // The row's exact text is taken from its stored offsets, so this relies on
                // song.text not having changed since the last layout.
                String text = song.text.substring(info.location, info.location + info.length);
                Log.v(getClass().getSimpleName(), "long tap at " + y + " " + text);
                // Only a row that is entirely one comment directive counts: group 1 is the tag (c,
                // comment, or c- with a suffix), group 2 its text.
                final Pattern pattern = Pattern.compile("^\\{(c|comment|c-\\w+):([^}]+)\\}$");
                final Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    editComment(matcher.group(1),matcher.group(2), info);
                }
                else {
                    // a wrapped row starts mid-line: the comment goes above the whole line
                    insertComment(song.text.lastIndexOf('\n', info.location - 1) + 1);
                }


                return true;
            }
            cury +=info.height;
        }
        return false;
    }


    /**
     * Edit dialog for an existing whole-line comment. OK replaces the row's text range with a
     * rebuilt directive that keeps the original tag, so suffixed comments stay suffixed; Delete
     * removes the row and its line break. Both save the song and refresh the parent, and both
     * depend on lineinfo offsets still matching song.text.
     */
    private void editComment(final String commentTag, String textorig,  final LineInfo lineinfo) {
        final EditText inputtext   = new EditText(getContext());
        inputtext.setPadding(10, 0, 10, 0);
        inputtext.setSingleLine();
        inputtext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputtext.setText(textorig);
        String title = getContext().getString(R.string.Comment);
            // A suffixed tag such as c-name shows the part after the hyphen in the dialog title.
            if (commentTag.contains("-")) {
                title += " (" + commentTag.substring(commentTag.indexOf("-") + 1) + ")";
            }

            AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String comment = String.valueOf(inputtext.getText());
                    song.text = song.text.substring(0, lineinfo.location) + "{" + commentTag + ":" + comment + "}" + song.text.substring(lineinfo.location + lineinfo.length);
                    song.save(getContext());
                    SongScrollView    playparent        = (SongScrollView) SongView.this.getParent();

                    playparent.refresh();

                }
            })
                                               .setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {

                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Skipping an optional carriage return and then a
                                                       // line feed removes both LF and CRLF endings, so no
                                                       // blank line is left behind.
                                                       int newlinestartpos = lineinfo.location + lineinfo.length;
                                                       if (newlinestartpos < song.text.length() && song.text.charAt(newlinestartpos) == '\r') {
                                                           newlinestartpos++;
                                                       }
                                                       if (newlinestartpos < song.text.length() && song.text.charAt(newlinestartpos) == '\n') {
                                                           newlinestartpos++;
                                                       }
                                                       song.text = song.text.substring(0, lineinfo.location) + song.text.substring(newlinestartpos);
                                                       song.save(getContext());
                                                       SongScrollView    playparent        = (SongScrollView) SongView.this.getParent();
                                                       playparent.refresh();
                                                   }
                                               })
                                               .create();
            int padding = Util.dp(getContext(), 10);
            dialog.setView(inputtext, padding, padding, padding, padding);
            dialog.show();
            inputtext.requestFocus();

    }

    /**
     * Dialog that inserts a new comment line at pos, which must be the start of a source line. The
     * directive carries the current user as a suffix when one is set; an empty entry changes
     * nothing.
     */
    private void insertComment(final int pos) {
        final EditText inputtext   = new EditText(getContext());
        inputtext.setPadding(10, 0, 10, 10);
        inputtext.setSingleLine();
        inputtext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The soft keyboard is forced visible only if the field took focus and the parent has an
        // activity.
        if( inputtext.requestFocus()) {
            if (((SongScrollView) getParent()).songViewActivity != null) {
                ((SongScrollView) getParent()).songViewActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        String title = getContext().getString(R.string.Comment);
        if (!TextUtils.isEmpty(Prefs.currentUser)) {
            title +=  " (" + Prefs.currentUser + ")";
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String comment = String.valueOf(inputtext.getText());
                        if (! comment.isEmpty()) {
                            String s = song.text.substring(0,pos);
                            if (TextUtils.isEmpty(Prefs.currentUser)) {
                                s = s + "{c:";
                            } else {
                                s = s + "{c-" + Prefs.currentUser +":";
                            }
                            // The inserted directive ends with its own line feed, so the original
                            // line is pushed down intact, e.g. pos 0 with text hello yields
                            // {c:hello} followed by a newline before the old first line.
                            s = s + comment + "}\n" + song.text.substring(pos);
                            song.text = s;
                            song.save(getContext());
                            SongScrollView    playparent        = (SongScrollView) SongView.this.getParent();
                            playparent.refresh();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        int padding = Util.dp(getContext(), 10);
        dialog.setView(inputtext, padding, padding, padding, padding);
        dialog.show();
        inputtext.requestFocus();

    }
    /**
     * Two-pointer events are not consumed here, so they are left for other handlers; all other
     * events get the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.v("SongBook", "SongView.onTouchEvent count=" + event.getPointerCount() + " " + event);
        if (event.getPointerCount() == 2) {
            Log.v("SongBook","two finger tap in songview");
            return false;
        }

        return super.onTouchEvent(event);
    }

    // recalculate all paint colors and sizes
    void initPaints() {
        // In tab mode lyrics, chords and highlights all take the tab style; the tab paint always
        // does. Each text size set by adjustPaint is then multiplied by scale.
        if (this.isTab) {
            prefs.tabprefs.adjustPaint(textpaint);
            prefs.tabprefs.adjustPaint(chordpaint);
            prefs.tabprefs.adjustPaint(highlightpaint);
        } else {
            prefs.textprefs.adjustPaint(textpaint);
            prefs.chordprefs.adjustPaint(chordpaint);
            prefs.highlightprefs.adjustPaint(highlightpaint);
        }
        prefs.tabprefs.adjustPaint(tabpaint);
        textpaint.setTextSize(textpaint.getTextSize()*scale);
        chordpaint.setTextSize(chordpaint.getTextSize()*scale);
        tabpaint.setTextSize(tabpaint.getTextSize()*scale);
        highlightpaint.setTextSize(highlightpaint.getTextSize()*scale);
    };

    /**
     * Decides text direction from at most the first 50 characters: any character with one of the
     * four right-to-left directionality classes makes it true, so right-to-left text that only
     * starts later is treated as left-to-right.
     */
    private static boolean isTextRightToLeft(String text) {
        int i = 0;
        while (i < text.length() && i < 50) {
            byte direction = Character.getDirectionality(text.charAt(i));
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                Log.i("SongBook","right to left character at " + i + " " + text.substring(Math.max(i-10,0),Math.min(i+10, text.length())));
                return true;
            }
            i++;
        }
        return false;
    }


    /**
     * Parses the whole song into rows and returns its total height including both borders. Each
     * source line is classified; control lines and hidden sections produce no row, other lines are
     * measured by the draw methods with a null canvas. Directive state (chorus, tab, grid, hidden)
     * carries from line to line. All derived state, including hit lists, pauses, temp chords and
     * widths, is reset first.
     */
    public float calcLineInfos(float w, boolean showChords, boolean showLyrics) {

        chordDiagramHeight = getResources().getDimension(R.dimen.chord_band_height)*(Main.getPrefs().largeChords ? 1.5f : 1.0f);
        chordDiagramWidth = getResources().getDimension(R.dimen.chord_band_height)/5*4*(Main.getPrefs().largeChords ? 1.5f : 1.0f);
        initPaints();
        // A zero border defaults to one space width at the current scale, but printing keeps
        // whatever border the caller set.
        if (this.innerBorder == 0 && !printing) {
            this.innerBorder = this.textpaint.measureText(" ");
        }
        if (w >= innerBorder*2) {
            w-=this.innerBorder*2;
        }
        Log.v("SongBook", "calcLineInfos for width " + w);

        String text;
        if (isInEditMode() || song == null) {
            // In the layout editor a fixed placeholder with just a title line is laid out.
            text = "{t: Greensleeves}\n";
        } else {
            text = this.song.text;
        }
        this.isRightToLeft = isTextRightToLeft(text);
        int location = 0;
        lines.clear();
        this.tempchords.clear();
        this.links.clear();
        this.chords.clear();
        this.pauses.clear();
        maxwidth = 0;
        titlewidth = 0;
        boolean chorus = false;
        boolean istab = false;
        float cury = 0;
        boolean controlline = false;
        boolean hideline = false;
        // Safety limit: after 10001 iterations layout stops and logs, keeping whatever rows were
        // built.
        int maxloop = 0;
        List<List<GridCell>> gridlines = new ArrayList<>();
        boolean isgrid = false;
        // Remainders of tab lines too wide for the view; they are appended to lines only at
        // end_of_tab, so they follow the section's other rows rather than sitting under the line
        // they came from.
        List<LineInfo> taflines = new ArrayList<>();
        while (location >= 0 && location < text.length()) {
            maxloop++;
            if (maxloop > 10001) {
                Log.e("SongBook", "internal error, max loop limit " + maxloop + " reached");
                break;
            }

            LineInfo line = new LineInfo();
            line.location = location;
            controlline = false;
            // A negative next-line result is treated as the last line: the rest of the text is
            // taken and the loop ends after this row.
            int nextlineloc = Util.nextLine(text, location);
            String s = Util.trimRight(nextlineloc < 0 ? text.substring(location) : text.substring(location, nextlineloc));
            line.title = controlline = false;
            line.subtitle = false;
            pt.y = 0;
            pt.x = 0;

            // Lines starting with # are never shown.
            if (s.indexOf('#') == 0) {
                controlline = true;
            } else if ((isKeyWordLine(s, "t:", "title:"))) {
                if (!prefs.showTitleSubtitle) {
                    controlline = true;
                } else {
                    line.title = true;
                }
            } else if ((isKeyWordLine(s, "st:", "subtitle:", "artist:"))) {
                if (!prefs.showTitleSubtitle) {
                    controlline = true;
                } else {
                    line.subtitle = true;
                }
            } else if (isKeyWordLine(s, "soc", "start_of_chorus")) {
                chorus = true;
                controlline = true;
            } else if (isKeyWordLine(s, "soc", "start_of_chorus", "sob", "start_of_bridge")) {
                chorus = true;
                controlline = true;
            } else if (isKeyWordLine(s, "soblk", "start_of_block")) {
                chorus = true;
                controlline = true;
            } else if (isKeyWordLine(s, "eoc", "end_of_chorus", "eob", "end_of_bridge")) {
                chorus = false;
                controlline = true;
            } else if (isKeyWordLine(s, "eoblk", "end_of_block")) {
                chorus = false;
                controlline = true;
            } else if (isKeyWordLine(s, "sot-")) {
                String sotuser = "sot-" + Prefs.currentUser + "}";
                String sottabtype = "sot-" + Prefs.instrument + "}";
                istab = true;
                controlline = true;
                hideline = false;
                if (!TextUtils.isEmpty(Prefs.currentUser) && isKeyWordLine(s, sotuser)) {
                } else if (!isKeyWordLine(s, sottabtype)) {
                    hideline = true;
                }
            } else if (isKeyWordLine(s, "sot", "start_of_tab")) {
                istab = true;
                controlline = true;
                // With chords hidden, an unsuffixed tab section is skipped entirely.
                if (!showChords) {
                    hideline = true;
                }
            } else if (isKeyWordLine(s, "sog-")) {
                String sogtab = "sog-" + Prefs.currentUser + "}";
                String sogtabtype = "sog-" + Prefs.instrument + "}";
                isgrid = true;
                controlline = true;
                gridlines = new ArrayList<>();
                if (!TextUtils.isEmpty(Prefs.currentUser) && isKeyWordLine(s, sogtab)) {
                    hideline = false;
                } else if (isKeyWordLine(s, sogtabtype)) {
                    hideline = false;
                } else {
                    hideline = true;
                }
            } else if (isKeyWordLine(s, "sog", "start_of_grid")) {
                isgrid = true;
                controlline = true;
                gridlines = new ArrayList<>();
                if (!showChords) {
                    hideline = true;
                }
            } else if (isKeyWordLine(s, "eot", "end_of_tab")) {
                istab = false;
                controlline = true;
                hideline = false;
                // Queued remainders of split tab lines are added here, only when chords are shown.
                for (LineInfo info : taflines) {
                    if (showChords) {
                        lines.add(info);
                    }
                }
                taflines.clear();
            } else if (isKeyWordLine(s, "eog", "end_of_grid")) {
                isgrid = false;
                controlline = true;
                hideline = false;
                int width = 0;
                boolean gotone = true;
                while (gotone) {
                    gotone = false;
                    // This local maxwidth is per column and ends with the loop body; the maxwidth
                    // used further down is the view's field.
                    float maxwidth = 0;
                    for (List<GridCell> gridline : gridlines) {
                        if (width < gridline.size()) {
                            maxwidth = Math.max(gridline.get(width).width, maxwidth);
                            gotone = true;
                        }
                    }
                    for (List<GridCell> gridline : gridlines) {
                        if (width < gridline.size()) {
                            gridline.get(width).width = maxwidth;
                        }
                    }
                    width++;
                }
                // Wrapping pass: a cell that would pass the content width starts a new visual row,
                // which adds one text line height both to the owning row and to the running total.
                float spacewidth = textpaint.measureText(" ");
                for (List<GridCell> gridline : gridlines) {
                    float x = 0;
                    for (GridCell cell : gridline) {
                        if (x + cell.width > w) {
                            x = 0;
                            LineInfo linfo = cell.lineinfo.get();
                            if (linfo != null) {
                                linfo.height += textpaint.getFontSpacing();
                            }
                            cury += textpaint.getFontSpacing();
                        }
                        x += cell.width + spacewidth;
                        if (x > maxwidth)
                            maxwidth = x;
                    }
                }
            } else if (isUserKeyWordLine(s, "image")) {
                controlline = true;
                // The image path comes from the src attribute of the directive value and is
                // resolved next to the song file, or else under the songbook folder and the song's
                // category folder.
                String v = Song.controlUserValue(s, "image");
                if (v != null) {
                    Pattern pattern = Pattern.compile("src=\"(.*?)\"");
                    Matcher matcher = pattern.matcher(v);
                    if (matcher.find()) {
                        File imgfile;
                        String filename = matcher.group(1);
                        if (this.song.path != null) {
                            imgfile = new File(this.song.path.getParentFile(), filename);
                        } else {
                            File path = Songs.getSongBookPath();
                            if (this.song.category == null || this.song.category.length() == 0) {
                                imgfile = new File(path, filename);
                            } else {
                                imgfile = new File(new File(path, this.song.category), filename);
                            }
                        }
                        if (imgfile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode reads the dimensions first; images wider than
                            // the content width are subsampled by the integer ratio, e.g. 2400 px
                            // in a 1000 px column gives inSampleSize 2.
                            options.inJustDecodeBounds = true;
                            options.inSampleSize = 1;
                            BitmapFactory.decodeFile(imgfile.getPath(), options);
                            if (options.outWidth != 0) {
                                if (options.outWidth > w && w != 0) {
                                    options.inSampleSize = (int) (options.outWidth / w);
                                    Log.v(this.getClass().getSimpleName(), "subsampling bitmap width " + options.outWidth + " " + options.inSampleSize);
                                }
                                options.inJustDecodeBounds = false;
                                line.bitmap = BitmapFactory.decodeFile(imgfile.getPath(), options);


                                // Only a successfully decoded image clears controlline, so a
                                // missing or unreadable file produces no row.
                                line.height = line.bitmap.getHeight();
                                maxwidth = Math.max(maxwidth, line.bitmap.getWidth());
                                controlline = false;

                            } else {
                                Log.w(this.getClass().getSimpleName(), "Could not decode image " + filename);
                            }
                        } else {
                            Log.w(this.getClass().getSimpleName(), "image src file " + imgfile + " not found");
                        }
                    }
                }
            } else if (isUserKeyWordLine(s, "define")) {
                controlline = true;
                // A define directive adds a song-local chord, flagged temp, when its value parses
                // to a chord with a title; it produces no row.
                String v = Song.controlUserValue(s, "define");
                if (v != null) {
                    Chord c = new Chord(v);
                    if (c.title != null) {
                        c.temp = true;
                        tempchords.add(c);
                        Log.v("SongBook", "Adding temp chord " + c);
                    }
                }
            } else if (isUserKeyWordLine(s, "soh", "eoh") || isUserKeyWordLine(s, "capo:")) {
                // highlight and capo directives are handled when drawing the line
                controlline = false;
            } else if (isUserKeyWordLine(s, "comment:", "c:", "c-", "comment-", "ci:", "cb:")) {
                // Comment lines are shown except whole-line suffixed comments whose suffix is
                // neither the current user nor the instrument, which isEmptyUserKeywordLine
                // reports.
                controlline = isEmptyUserKeywordLine(s, "c:", "comment:");
            } else if (isKeyWordLine(s, "pause")) {
                controlline = true;
                // The pause value must parse as a number; invalid or zero values store no pause,
                // and the position is the layout height accumulated before this line.
                String v = Song.controlValue(s, "pause");
                if (v != null) {
                    AutoscrollPause p = new AutoscrollPause();
                    p.position = cury;
                    try {
                        p.length_s = Float.valueOf(v);
                    } catch (NumberFormatException e) {
                        Log.v("SongBook", "Invalid pause value " + v, e);
                        p.length_s = 0;
                    }

                    if (p.length_s != 0) {
                        pauses.add(p);
                    }
                    Log.v("SongBook", "Adding scroll pause " + p.length_s + " at " + p.position);
                }

            } else if (isKeyWordLine(s, "")) {
                // Catch-all: any other line beginning with a brace is an unrecognised directive
                // and is skipped.
                controlline = true;
                Log.v("SongBook", "Ignoring line " + s);
            }
            if (controlline || hideline) {
                // control lines and hidden sections are not stored
            } else if (istab) {
                // A tab line is cut to what fits; a cut line keeps its first part here and gets a
                // queued remainder row one tab line high, and the remainder itself is not split
                // again.
                line.length = this.drawTabLine(s, w, null);

                if (line.length < s.length()) { // check if a tab line was split
                    LineInfo l = new LineInfo();
                    l.location = location + line.length;
                    l.length = s.length() - line.length;
                    l.tab = true;
                    l.height = this.pt.y;
                    cury += l.height;
                    taflines.add(l);

                }
            } else if (isgrid) {
                line.gridCells = new ArrayList<>();
                gridlines.add(line.gridCells);
                // Grid rows are parsed into cells now; their widths are fixed up later at
                // end_of_grid, which finds each row through the cell's back reference.
                line.length = drawGridLine(s, line.gridCells,  w, null);
                for (GridCell cell : line.gridCells) {
                    cell.lineinfo = new WeakReference<LineInfo>(line);
                }
            } else if (line.title) {
                line.length = drawTitle(s, w, null);
            } else if (line.subtitle) {
                line.length = drawSubTitle(s, w, null);

            } else if (line.bitmap != null) {

                if (line.bitmap.getWidth() != 0 && line.bitmap.getWidth() > w) {
                    // Image rows are as tall as the image drawn at the content width: a 1200x800
                    // bitmap in a 1000 px column is 800 * 1000 / 1200 ≈ 667 px.
                    pt.y = line.bitmap.getHeight() * w / line.bitmap.getWidth();
                } else {
                    pt.y = line.bitmap.getHeight();
                }
            } else {

                // drawLine returns where it stopped; when that is short of the line, the next row
                // starts there, so an 80-character line of which 45 fit continues at location +
                // 45.
                line.length = this.drawLine(s, w, chorus, showChords, showLyrics, null);

                if (line.length != 0 && line.length < s.length()) { // line was wrapped: continue with the rest
                    nextlineloc = location + line.length;
                }

            }

            if (!controlline && !hideline) {
                // The row height is whatever the measuring call left in pt.y, which started this
                // iteration at zero.
                line.height = pt.y;
                cury += line.height;
                line.tab = istab;
                line.chorus = chorus;
                // Tab rows are kept only when chords are shown.
                if (!istab || showChords) {
                    lines.add(line);
                }
            }
            location = nextlineloc;
        }
        return cury + this.innerBorder*2;
    }

    /**
     * Rewrites sharps as flats only if the chord contains '#' and flats as sharps only if it
     * contains 'b', then renders the name in the chosen naming system; other display types return
     * the chord unchanged.
     */
    public String chordDisplayName(String chord) {
        if (this.allChordsFlat && chord.contains("#")) {
            chord = Chord.flatChord(chord);
        } else if (this.allChordsSharp && chord.contains("b")) {
            chord = Chord.sharpChord(chord);
        }

        if (prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN) {
            return Chord.latinChordNameForChord(chord);
        } else if (prefs.chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN) {
            return Chord.germanChordNameForChord(chord);
        } else {
            return chord;
        }
    }

    /**
     * Widest title or subtitle of the layout; reset in calcLineInfos and used with maxwidth when
     * onDraw centres narrow songs.
     */
    private float titlewidth;
    /**
     * Draws one centred (or left-aligned) heading line and advances pt.y by one line of its paint.
     * A title wider than w shrinks the paint's size by w / width, e.g. 1200 px in 1000 px scales
     * it to 83%; the paint is a fresh copy from the callers, so the shrink does not persist.
     */
    private void drawTitleOrSubTitle(String title, Paint titlepaint, float w, Canvas canvas) {

        if (title == null || title.length() == 0) {
            return;
        }
        float titlewidth = titlepaint.measureText(title);
        if (titlewidth > w) { // make title fit
            titlepaint.setTextSize(titlepaint.getTextSize() * (w / titlewidth));
            titlewidth = titlepaint.measureText(title);
        }
        pt.x = (w - titlewidth)/2;
        if (prefs.leftAlignedTitle) {
            pt.x = !isRightToLeft ? 0 : w;
        }
        if (canvas != null) {
            canvas.drawText(title, pt.x, pt.y + titlepaint.getFontSpacing() - titlepaint.descent(), titlepaint);
        }
        pt.y += titlepaint.getFontSpacing();
        // The local titlewidth shadows this field; the field keeps the largest shrunk width across
        // all headings.
        this.titlewidth = Math.max(this.titlewidth,titlepaint.measureText(title));
    }

    /**
     * Draws the subtitle directive's value at 1.2 times text size, bold italic; a line without a
     * value takes no height. In concert mode with a known key it appends the key moved by
     * transposeStep alone, ignoring the capo. Always returns the full length, so subtitles never
     * wrap.
     */
    private int drawSubTitle(String line, float w, Canvas canvas) {
        String title = Song.controlValue(line, "st", "subtitle", "artist");
        if (title == null) {
            return line.length();
        }
        int transposeOnlyAccidentals = 0;
        if (Main.getPrefs().concertMode && this.song.getKey() != null) {
            if (this.allChordsFlat) {
                transposeOnlyAccidentals = 'b';
            } else if (this.allChordsSharp) {
                transposeOnlyAccidentals = '#';
            }
            String key = song.keyForTranspose(this.transposeStep, (char) transposeOnlyAccidentals);
            key = chordDisplayName(key);
            if (title.length() != 0) {
                title += " - ";
            }
            title += key;
        }
        Paint subtitlepaint = new Paint(this.textpaint);
        subtitlepaint.setTextSize(this.textpaint.getTextSize() * 1.2f);
        subtitlepaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        drawTitleOrSubTitle(title, subtitlepaint, w, canvas);
        return line.length();
    }
    /**
     * Draws the title directive's value at 1.5 times text size in bold, through the same
     * shrink-to-fit path; always returns the full length.
     */
    private int drawTitle(String line, float w, Canvas canvas) {
        String title = Song.controlValue(line, "t", "title");
        if (title == null) {
            return line.length();
        }
        Paint titlepaint = new Paint(this.textpaint);
        titlepaint.setTextSize(this.textpaint.getTextSize() * 1.5f);
        titlepaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        drawTitleOrSubTitle(title, titlepaint, w, canvas);
        return line.length();
    }

    /**
     * Draws a tab line as one string, estimating width as characters times the width of a space,
     * so columns align only with a fixed-width tab font. A line too wide is cut to floor(w / space
     * width) characters, e.g. 1000 / 12 gives 83, and that count is returned.
     */
    private int drawTabLine(String line, float w, Canvas canvas) {


        float spacewidth = tabpaint.measureText(" ");

        int l = line.length();
        if (l * spacewidth > w) { // cut off at end of line
            l = (int) (w / spacewidth);
        }
        String subl = line.substring(0, l);

        if (canvas != null) {
            canvas.drawText(subl, pt.x, pt.y + tabpaint.getFontSpacing() - tabpaint.descent(), tabpaint);
        }
        pt.y += tabpaint.getFontSpacing();
        pt.x += spacewidth * l;
        if (pt.x > maxwidth)
            maxwidth = pt.x;
        return l;
    }

    /**
     * Draws the image scaled to at most the content width and never enlarged, keeping its aspect
     * ratio, then moves the pen below it; layout used the same formula for the row height.
     */
    private void drawImage(String line,  Bitmap bitmap,  float w,  Canvas canvas) {

        if (bitmap.getWidth() == 0) {
            Log.w(this.getClass().getSimpleName(),"Invalid image");
            return;
        }
        w = Math.min(w, bitmap.getWidth());
        float h = bitmap.getHeight() * w / bitmap.getWidth();
        canvas.drawBitmap(bitmap, null, new RectF(pt.x, pt.y, pt.x + w, pt.y + h), null);
        pt.y += h;

    }

    /**
     * Two modes: with a null canvas it splits the line into cells and measures them; with a canvas
     * it draws already parsed cells, wrapping when a cell would pass w. Either way it advances
     * pt.y by one text line and returns the full length.
     */
    private int drawGridLine(String line,   List<GridCell> gridcells,  float w,  Canvas canvas) {
        float spacewidth = textpaint.measureText(" ");


        if (canvas == null) { // we are parsing: get width of cells

            // Splitting on single spaces makes empty tokens for runs of spaces; interior ones are
            // dropped, while a leading or trailing empty token is kept, and a lone dot becomes an
            // empty placeholder cell.
            ArrayList<String> splitted = new ArrayList<String>(Arrays.asList(line.split(" ")));
            int firsttakt = -1;
            int lasttakt = -1;

            for (int i = 0; i < splitted.size(); i++) {
                if (i > 0 && i < splitted.size() - 1 && splitted.get(i).length() == 0) {
                    splitted.remove(i);
                    i--;
                    continue;
                }
                if (splitted.get(i).equals(".")) { // handle . as spaces
                    splitted.set(i, "");
                }
                GridCell cell = new GridCell(splitted.get(i));
                if (cell.isTakt()) {
                    if (firsttakt < 0) {
                        firsttakt = gridcells.size();
                    }
                    lasttakt = gridcells.size();
                }
                gridcells.add(cell);
            }

            // re-merge unrecognized chords
            while(1 < firsttakt) {
                // Everything before the first bar line becomes one text cell: for My verse | G |
                // the tokens My and verse merge into cell 0.
                GridCell complexchord = gridcells.get(1);
                GridCell firstpart = gridcells.get(0);
                firstpart.text = firstpart.text + " " + complexchord.text;
                gridcells.remove(1);
                firsttakt--;
                lasttakt--;
            }
            // Everything after the cell following the last bar is merged into that cell. With no
            // bar at all both indexes are -1, so the whole line merges into cell 0 and is treated
            // as plain text.
            for (int i = lasttakt+2; i < gridcells.size();) {
                GridCell chord = gridcells.get(i);
                GridCell last = gridcells.get(lasttakt+1);
                last.text = last.text + " "  + chord.text;
                gridcells.remove(i);
            }

            for (int i = 0; i < gridcells.size(); i++) {
                GridCell cell = gridcells.get(i);
                // Cells up to the first bar, from the last bar on, and bar lines are text; the
                // rest are chords. For Verse | G . | C D | x2 the middle bar is centred, the final
                // bar right-aligned, and G, the placeholder, C and D are chords.
                if (i <= firsttakt || i >= lasttakt || cell.isTakt()) { // non chord
                    cell.width = textpaint.measureText(cell.text);
                    if (cell.isTakt()) {
                        if (i > firsttakt && i < lasttakt) { // middle takt divider
                            cell.textAlign = Paint.Align.CENTER;
                        } else if (i == lasttakt) { // end takt divider
                            cell.textAlign = Paint.Align.RIGHT;
                        }
                    }
                } else {
                    cell.isChord = true;

                    // I am a chord
                    String chord = cell.text;
                    // Widths are measured on the transposed display name so wider names such as
                    // sharps get room in the column.
                    if (this.transpose() != 0 && Chord.isValidChord(chord)) {
                        chord = Chord.transpose(chord, this.transpose(), this.favoredTransposeChar());
                    }
                    String chordname = chordDisplayName(chord);
                    cell.width = chordpaint.measureText(chordname);
                }
                pt.x += cell.width + spacewidth;
            }

        } else { // we are already parsed, just draw

            for (GridCell cell : gridcells) {
                // Draw-time wrapping repeats the end_of_grid calculation so rows land where that
                // pass added height.
                if (pt.x + cell.width > w) {
                    pt.x = 0;
                    pt.y += textpaint.getFontSpacing();
                }
                if (cell.isChord) {
                    String chord = cell.text;
                    if (this.transpose() != 0 && Chord.isValidChord(chord)) {
                        chord = Chord.transpose(chord, this.transpose(), this.favoredTransposeChar());
                    }
                    String chordname = chordDisplayName(chord);
                    Paint p = new Paint(chordpaint);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(prefs.chordprefs.backgroundColor);
                    float chordwidth = p.measureText(chordname);
                    // The chord background spans from the text descent to one text line, matching
                    // the baseline used for the chord name below.
                    RectF bounds = new RectF(pt.x, pt.y + textpaint.descent(), pt.x + chordwidth, pt.y + textpaint.getFontSpacing());
                    canvas.drawRect(bounds, p);

                    canvas.drawText(chordname, pt.x, pt.y + textpaint.getFontSpacing() - textpaint.descent(), chordpaint);

                    if (Chord.isValidChord(chord) || Chord.isNashvilleNumber(chord)) {
                        // Only valid chords or Nashville numbers get hit boxes, grown by 3 dp each
                        // side and moved into view coordinates.
                        bounds.inset(-dp2px(3), -dp2px(3));
                        bounds.offset(this.canvasTranslation.x, this.canvasTranslation.y);
                        Chord c = new Chord();
                        c.title = chord;
                        c.bounds = bounds;
                        chords.add(c);
                    }
                } else if (cell.textAlign == Paint.Align.CENTER) {
                    canvas.drawText(cell.text, pt.x + cell.width/2 - textpaint.measureText(cell.text)/2, pt.y + textpaint.getFontSpacing() - textpaint.descent(), textpaint); // the row's baseline, not the tab font's
                } else if (cell.textAlign == Paint.Align.RIGHT) {
                    canvas.drawText(cell.text, pt.x + cell.width - textpaint.measureText(cell.text), pt.y + textpaint.getFontSpacing() - textpaint.descent(), textpaint);
                } else {
                    canvas.drawText(cell.text, pt.x, pt.y + textpaint.getFontSpacing() - textpaint.descent(), textpaint);
                }

                pt.x += cell.width + spacewidth;
            }
        }
        if (pt.x > maxwidth)
            maxwidth = pt.x;
        pt.y += textpaint.getFontSpacing();
        return line.length();
    }

    /**
     * A word counts as a link when it starts with http or www or contains ://.
     */
    private boolean isLink(String word) {
        return word.startsWith("http") || word.startsWith("www") || word.contains("://");
    }

    /**
     * Picks the accidental for transposed chords from the target key: 'b' when the song key
     * shifted by transpose() is a flat key, in major or minor as the key is, otherwise '#'.
     * Without transposition, in tab mode, or with no key it returns a space for no preference.
     */
    private char favoredTransposeChar() {
        if (this.transpose() != 0 && !this.isTab) {
            String songkey = song.getKey();
            if (songkey == null) {
                return ' ';
            }
            if (Chord.isFlatTone(Chord.tone(songkey) + this.transpose(), Chord.isMinor(songkey))) {
                return 'b';
            } else {
                return '#';
            }
        }
        return ' ';
    }

    /**
     * Processes one word starting at start, up to the first whitespace outside a chord, comment or
     * directive, and returns that index. Bracketed chords are drawn above or inline, brace
     * directives switch comments and highlighting, and the text in between goes to drawText.
     * drawLine calls it twice per word, once to measure and once to draw, with chordx reset to the
     * same value each time.
     */
    private int drawWord(int start, String line,WordInfo lastwordinfo, float w, boolean drawchords, boolean drawlyrics, Canvas canvas) {
        boolean incomment = false;;
        boolean inbrackets = false;
        boolean directive = false;
        int commentstart = start;
        int lyricsstart = start;
        int chordstart = start;
        int i = start;
        for (i = start; i < line.length(); i++) {
            char c = line.charAt(i);

            // Whitespace inside brackets, comments or other directives does not end the word.
            if (incomment || inbrackets || directive || !Character.isWhitespace(c)) {
                if (inbrackets) {
                    if (c == ']') {
                        if (drawchords) {
                            String chord = line.substring(chordstart, i);
                            // Only names that parse as chords are transposed; other bracketed text
                            // is shown as written.
                            if (this.transpose() != 0 && Chord.isValidChord(chord)) {
                                chord = Chord.transpose(chord, this.transpose(), this.favoredTransposeChar());
                            }
                            // Both the pen and chordx move to the larger of the two, so a chord
                            // never starts over the previous one and lyrics after it start beneath
                            // it: chordx 120 with the pen at 80 moves the pen to 120.
                            if (lastwordinfo.chordx < pt.x) {
                                lastwordinfo.chordx = pt.x;
                            }
                            if (pt.x < lastwordinfo.chordx) {
                                pt.x = lastwordinfo.chordx;
                            }
                            Chord c1 = new Chord();
                            c1.title = chord;

                            // The lookup title drops surrounding parentheses and a trailing
                            // underscore or bar, while the displayed name keeps them.
                            if (c1.title.startsWith("(") && c1.title.endsWith(")")) { // strip parentheses
                                c1.title = c1.title.substring(1, c1.title.length() - 1);
                            }
                            if (c1.title.endsWith("_") || c1.title.endsWith("|")) {    // strip trailing _ or |
                                c1.title = c1.title.substring(0, c1.title.length() - 1);
                            }
                            String chordname = chordDisplayName(chord);
                            if (prefs.markChordsWithBrackets && Chord.isValidChord(chord)) {
                                chordname = '[' + chordname + ']';
                            }

                            if (canvas != null) {
                                RectF bounds;
                                // With diagrams on, a diagram box sits above the lyric row; it is
                                // drawn only when a fingering is found, yet a hit box is still
                                // recorded.
                                if (prefs.showChordDiagrams) {
                                    bounds = new RectF(pt.x, pt.y - chordDiagramHeight, pt.x + chordDiagramWidth, pt.y);
                                    Chord foundchord = findChord(chord);
                                    if (foundchord != null) {
                                        // shown in the instrument's tuning, as the chord dialog shows it
                                        Chord c2 = new Chord(currentInstrument.tunedChordForChord(foundchord).toString());
                                        // The diagram is labelled with the display name so it
                                        // matches the chosen naming system and brackets.
                                        c2.title = chordname;
                                        ChordView chordview = new ChordView(this.getContext(),null);
                                        chordview.showChordTitle = true;
                                        chordview.chordband = true;
                                        if (Main.getCurrentInstrument(this.getContext()).isKeyboard()) {
                                            chordview.drawPianoChord(c2, canvas, bounds);
                                        } else {
                                            chordview.drawChord(c2, canvas, bounds);
                                        }
                                    }
                                } else {

                                    Paint p = new Paint(chordpaint);
                                    p.setStyle(Paint.Style.FILL);
                                    p.setColor(prefs.chordprefs.backgroundColor);
                                    // Inline chords sit in the lyric row with a background box;
                                    // the pen is moved past them further down so the lyrics
                                    // continue after the chord.
                                    if (prefs.inlineChords) {
                                        bounds = new RectF(pt.x, pt.y, pt.x + p.measureText(chordname), pt.y + textpaint.getFontSpacing() - textpaint.descent() + chordpaint.descent());
                                        canvas.drawRect(bounds, p);
                                        canvas.drawText(chordname, lastwordinfo.chordx, pt.y + textpaint.getFontSpacing() - textpaint.descent(), chordpaint);
                                    } else {
                                        float chordwidth = p.measureText(chordname);
                                        bounds = new RectF(pt.x, pt.y - p.getFontSpacing(),  pt.x + chordwidth, pt.y);
                                        if (this.isRightToLeft) {
                                            // Right-to-left mirrors x inside the content width:
                                            // with w 1000, x 100 and width 40 the box spans 860 to
                                            // 900.
                                            bounds = new RectF(w - pt.x - chordwidth, pt.y - p.getFontSpacing(),
                                                               w - pt.x, pt.y);
                                        }
                                        canvas.drawRect(bounds, p);
                                        if (this.isRightToLeft) {
                                            canvas.drawText(chordname, w - lastwordinfo.chordx - chordwidth, pt.y - chordpaint.descent(), chordpaint);
                                        } else {
                                            canvas.drawText(chordname, lastwordinfo.chordx, pt.y - chordpaint.descent(), chordpaint);
                                        }
                                    }
                                }
                                // The box grows by 3 dp per side for easier tapping and is moved
                                // by the canvas translations into view coordinates.
                                bounds.inset(-dp2px(3), -dp2px(3));
                                bounds.offset(this.canvasTranslation.x, this.canvasTranslation.y);
                                c1.bounds = bounds;
                            }
                            // The validity test uses the unstripped name, while the stored title
                            // is the stripped lookup name.
                            if (Chord.isValidChord(chord) || Chord.isNashvilleNumber(chord)) {
                                chords.add(c1);
                            }
                            if (prefs.showChordDiagrams) {
                                // chordx advances past the diagram or chord name plus a space,
                                // setting where the next chord in this row may start.
                                lastwordinfo.chordx += chordDiagramWidth + chordpaint.measureText(" ");
                            } else {
                                lastwordinfo.chordx += chordpaint.measureText(chordname) + chordpaint.measureText(" ");
                            }
                            if (prefs.inlineChords) { // after chord follows text: move and continue printing lyrics
                                pt.x += chordpaint.measureText(chordname);
                            }
                            if (this.maxwidth < lastwordinfo.chordx)
                                this.maxwidth = lastwordinfo.chordx;
                        }
                        inbrackets = false;
                        lyricsstart = i + 1;
                    }
                } else if (c == '[') {
                    // Lyrics collected before the bracket are flushed first so the chord is placed
                    // at the pen position after them.
                    drawText(i, line, lastwordinfo, w, drawlyrics, canvas, lyricsstart);
                		inbrackets = true;
                        chordstart = i + 1;
                    

                } else if (c == '{') {
                    // Pending lyrics are flushed first. Comment tags, including user and
                    // instrument variants, move i to the colon so the shown text starts after it;
                    // a capo directive falls through with i on the brace, so its whole text, capo:
                    // included, is shown.
                    drawText(i, line, lastwordinfo, w, drawlyrics, canvas, lyricsstart);

                    if (startsWithUserKeyWordLine(line.substring(i), "c:")) {
                        i = line.indexOf(":", i);
                    }
                    else if (startsWithUserKeyWordLine(line.substring(i), "ci:")) {
                       i = line.indexOf(":", i);
                    }
                    else if (startsWithUserKeyWordLine(line.substring(i), "comment:")) {
                        i = line.indexOf(":", i);
                    }
                    else if (!startsWithUserKeyWordLine(line.substring(i), "capo:")) {
                        if (startsWithUserKeyWordLine(line.substring(i), "soh")) {
                            boolean doskip = false;
                            String linestart = line.substring(i).toLowerCase(Locale.US);
                            // For {soh} i moves onto the h, so the continue lands on the closing
                            // brace, which resets the lyric start; user and instrument variants
                            // skip their suffix in the same way.
                            if (linestart.startsWith("{soh ") || linestart.startsWith("{soh}")) {
                                doskip = true;
                                i+=3;
                            } else if (TextUtils.isEmpty(Prefs.currentUser) == false && (linestart.startsWith("{soh-" + Prefs.currentUser.toLowerCase(Locale.US) + "}") || linestart.startsWith("{soh-" + Prefs.currentUser.toLowerCase(Locale.US) + " "))) {
                                doskip = true;
                                i+=3 + Prefs.currentUser.toLowerCase(Locale.US).length() + 1;
                            }
                            if (!doskip) {
                                if (linestart.startsWith("{soh-" + Prefs.instrument.toLowerCase(Locale.US) + "}") || linestart.startsWith("{soh-" + Prefs.instrument.toLowerCase(Locale.US) + " ")) {
                                    doskip = true;
                                    i+=3 + Prefs.instrument.length()+1;
                                }
                            }
                            if (doskip) {
                                if (canvas != null) {
                                    // Highlighting is switched on only while drawing; measuring
                                    // leaves the flag alone.
                                    this.highlight = true;
                                }
                                this.highlightbackgroundcolor = prefs.highlightprefs.backgroundColor;
                                // An optional colour given as # and hex digits after one space
                                // replaces the preference colour; an invalid colour is logged and
                                // the preference colour kept, and either way i skips past it.
                                Pattern pattern = Pattern.compile("^ (#[0-9A-Fa-f]+)");
                                Matcher matcher = pattern.matcher(line.substring(i + 1));

                                if (matcher.find()) {
                                    String colorname = matcher.group(1);
                                    try {
                                        this.highlightbackgroundcolor = Color.parseColor(colorname);
                                    }
                                    catch (IllegalArgumentException e) {
                                        Log.e(getClass().getSimpleName(), "Invalid soh color string " + colorname, e);
                                    }
                                    i+=(colorname.length()+1);
                                }
                                continue;
                            }
                        }
                        else if (canvas != null && startsWithKeyWordLine(line.substring(i), "eoh")) {
                            this.highlight = false;
                            i+=3;
                            continue;
                        }
                        // Any other directive is skipped until its closing brace without drawing
                        // anything.
                        directive = true;
                        continue;
                    }
                    // comment text starts after the colon, capo text right after the brace
                    commentstart = i + 1;
                    incomment = true;

                } else if (c == '}') {
                    if (incomment) {
                        String comment = line.substring(commentstart, i);
                        // A suffixed capo, such as capo-name:3, is shown as capo:3.
                        if (comment.startsWith("capo-") && comment.indexOf(":") > 0) {
                            comment = "capo" + comment.substring(comment.indexOf(":"));
                        }
                        Paint tp = new Paint(textpaint);
                        prefs.commentprefs.adjustPaint(tp);
                        // The comment paint is rebuilt from the text paint each time, so its size
                        // must be scaled here again.
                        tp.setTextSize(tp.getTextSize()*scale);
                        if (canvas != null) {
                            float w2 = tp.measureText(comment);
                            // The comment background uses the text line height, so comments fit
                            // the lyric row they sit in.
                            RectF bounds = new RectF(pt.x, pt.y, pt.x + w2, pt.y + textpaint.getFontSpacing());
                            if (this.isRightToLeft) {
                                bounds = new RectF(w - pt.x - w2, pt.y, w - pt.x, pt.y + textpaint.getFontSpacing());
                            }
                            tp.setColor(prefs.commentprefs.backgroundColor);
                            tp.setStyle(Paint.Style.FILL);
                            canvas.drawRect(bounds, tp);
                            tp.setColor(prefs.commentprefs.color);
                            if (this.isRightToLeft) {
                                canvas.drawText(comment, w - pt.x - w2, pt.y + tp.getFontSpacing() - tp.descent(), tp);
                            } else {
                                canvas.drawText(comment, pt.x, pt.y + tp.getFontSpacing() - tp.descent(), tp);
                            }
                        }
                        // The pen advances in both passes so measuring sees the comment's width,
                        // and hasComment gives the row a lyric line even when no lyrics are
                        // present.
                        pt.x += tp.measureText(comment);
                        lastwordinfo.hasComment = true;
                        incomment = false;
                    }
                	// Text resumes after the closing brace whether or not it ended a comment, and
                	// this closes a plain directive.
                	lyricsstart = i + 1;
                    directive = false;
                }
            } else {

                break;
            }
        }

        // Lyrics after the last bracket or brace are flushed when the word ends.
        if (lyricsstart < i)  {
            drawText(i, line, lastwordinfo, w, drawlyrics, canvas, lyricsstart);
        }

        return i;
    }

	/**
	 * Draws the lyric text from lyricsstart to i and advances the pen by its width in both passes.
	 * Links get underlined hit boxes; in tab mode, words the instrument knows as chords are drawn
	 * as chords with their own hit box. Highlighted text uses the highlight paint plus a
	 * background box.
	 */
	private void drawText(int i, String line, WordInfo lastwordinfo, float w, boolean drawlyrics, Canvas canvas, int lyricsstart) {
		Paint usepaint;
		if (this.highlight) {
		    usepaint = this.highlightpaint;
		} else {
			usepaint = this.textpaint;;
		}
		// An empty range draws nothing and does not mark the row as having lyrics.
		if (lyricsstart != i) {
			lastwordinfo.hasLyrics = true;
		    String word = line.substring(lyricsstart, i);
		    String nextword;

		    if (this.isLink(word)) {
		        LinkInfo info = new LinkInfo();
		        info.link = word;
		        float wi = usepaint.measureText(word);
		        info.bounds = new RectF(pt.x, pt.y,pt.x + wi,pt.y + usepaint.getFontSpacing());
                if (this.isRightToLeft) {
                    info.bounds = new RectF(w - pt.x - wi, pt.y,w - pt.x,pt.y + usepaint.getFontSpacing());
                }
		        info.bounds.offset(this.canvasTranslation.x, this.canvasTranslation.y);
		        // During measuring every row starts at the top, so link boxes are kept only when
		        // drawing.
		        if (canvas != null) // measuring puts each line at the top: only drawn links are hit
		            links.add(info);
		        // The underline is set on the shared paint only for this word and cleared again
		        // after the pen advances.
		        usepaint.setUnderlineText(true);
		    } else if (isTab &&
                    currentInstrument.isChord(word) &&
		             (! (word.equals("A") || word.equals("Am") || word.equals("E")) ||
		               (nextword = nextWordInText(line,i+1)) == null || nextword.length() == 0 ||
		                  currentInstrument.isChord(nextword)) // do not translate chords which also spell full word
		            ) {
		        // In tab mode A, Am and E are treated as chords only when the next word is empty
		        // or also a chord, so A minor keeps A as text while A D marks both.
		        if (this.transpose() != 0) {
		            word = Chord.transpose(word, this.transpose(), this.favoredTransposeChar());
		        }
		        Chord c = new Chord();
		        c.title = word;
		        
		        if (canvas != null) {
		            Paint p = new Paint(this.chordpaint);
		            p.setStyle(Paint.Style.FILL);
		            p.setColor(prefs.chordprefs.backgroundColor);
			        RectF bounds = new RectF(pt.x, pt.y, pt.x + chordpaint.measureText(word), pt.y + chordpaint.getFontSpacing());
		            bounds.inset(-dp2px(3), -dp2px(3));
		            c.bounds = bounds;
                    chords.add(c);
                    canvas.drawRect(bounds, p);
		            c.bounds.offset(this.canvasTranslation.x, this.canvasTranslation.y);
                    p = new Paint(chordpaint);
                    p.setColor(prefs.chordprefs.color);
                    
                    canvas.drawText(word, pt.x, pt.y + chordpaint.getFontSpacing() - chordpaint.descent(), p);

                    pt.x += chordpaint.measureText(word);
                    // A tab chord returns early after drawing, so it is not drawn a second time as
                    // lyrics.
                    return;
                }

		    } 
		    if (canvas != null && drawlyrics) {
                    
		        if (this.highlight) {
		            Paint p = new Paint(usepaint);
		            p.setStyle(Paint.Style.FILL);
		            p.setColor(this.highlightbackgroundcolor);
		            float wi = p.measureText(word);
		            RectF bounds = new RectF(pt.x,pt.y,pt.x + wi,pt.y + usepaint.getFontSpacing());
		            // Highlight backgrounds are drawn before the text and mirrored for
		            // right-to-left rows.
		            canvas.drawRect(this.isRightToLeft ? new RectF(w - pt.x - wi, pt.y, w - pt.x,pt.y + usepaint.getFontSpacing()) : bounds, p);

		        }
                if (isRightToLeft) {
                    canvas.drawText(word, w - pt.x - usepaint.measureText(word), pt.y + usepaint.getFontSpacing() - usepaint.descent(), usepaint);
                } else {
                    canvas.drawText(word, pt.x, pt.y + usepaint.getFontSpacing() - usepaint.descent(), usepaint);
                }
            }
            pt.x += usepaint.measureText(word);
            usepaint.setUnderlineText(false);
		}
	}

	/**
	 * Returns the characters from pos up to the next whitespace or the end; the result is empty
	 * when pos is already on whitespace or past the end.
	 */
	private String nextWordInText(String line, int pos) {
		StringBuffer sb = new StringBuffer();
		int i = pos;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				break;
			} 
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

    /**
     * Lays out one source line, or the rest of a wrapped one, word by word and returns the index
     * where it stopped; a value short of the line length means the rest wraps. Each word is
     * measured first and the row breaks before a word that would pass w, except the first word,
     * which is always placed so layout makes progress. pt.y ends at the bottom of the row.
     */
    private int drawLine(String line, float w, boolean chorus, boolean drawchords, boolean drawlyrics, Canvas canvas) {
        WordInfo wordinfo;
        // A chord band is reserved only when chords are shown and the text contains a bracket;
        // inline chords need no band.
        boolean hasChords = drawchords && line.indexOf('[') >= 0;
        pt.x = 0;
        float lineheight = textpaint.getFontSpacing();
        float chordheight = 0;
        if (hasChords && ! prefs.inlineChords) {
            if (prefs.showChordDiagrams) {
                chordheight = this.chordDiagramHeight;
            } else if (!drawlyrics) {
                chordheight = chordpaint.getFontSpacing();
            } else {
                chordheight = chordpaint.getFontSpacing();
            }
        }
        float prevy = pt.y;
        float oldpx;
        // Chorus lines are indented by two spaces unless the chorus is shown as a shade.
        if (chorus && prefs.chorus != Prefs.ChorusType.CHORUS_SHADE) {
            pt.x += textpaint.measureText(" ")*2;
        }

        if (hasChords) {
            pt.y += chordheight;
        }
        float xincrement=pt.x;

        wordinfo = new WordInfo();
        wordinfo.hasLyrics = false;
        wordinfo.hasComment = false;

        int i = 0;
        boolean firstword = true;
        while (i < line.length()) {
            oldpx = pt.x;
            int nexti;
            wordinfo.chordx = xincrement;  // silent parse
            nexti = drawWord(i, line, wordinfo, w, drawchords, drawlyrics, null);
            if ((pt.x > w || wordinfo.chordx > w) && !firstword) {
                break; // wrap: the rest goes to the next line
            }
            pt.x = oldpx;
            wordinfo.chordx = xincrement;
            drawWord(i, line, wordinfo, w, drawchords, drawlyrics, canvas);
            xincrement = wordinfo.chordx;

            // A word that left the pen at 0 while chords moved chordx makes the pen jump to
            // chordx, so the next word does not sit under those chords.
            if (pt.x == 0 && xincrement != 0) {
                pt.x = xincrement;
            }
            i = nexti;
            // Spaces between words advance the pen one space each; inside a highlight each space
            // also gets the background so highlighted runs look continuous.
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                if (this.highlight) {
                    Paint p = new Paint(highlightpaint);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(this.highlightbackgroundcolor);
                    RectF bounds = new RectF(pt.x, pt.y, pt.x + p.measureText(" "), pt.y + highlightpaint.getFontSpacing());
                    if (canvas != null) {
                        canvas.drawRect(bounds, p);
                    }
                    pt.x += (p.measureText(" "));
                } else {
                    pt.x += textpaint.measureText(" ");
                }

                i++;
            }
            firstword = false;
        }
            
            // While measuring a wrapped row that has no bracket before the break, the chord band
            // is removed, because all chords fall in later rows.
            if (canvas == null && (i < line.length() && hasChords && line.substring(0, i).indexOf('[') < 0)) {
                pt.y -= chordheight;
            }
            // Row height rules: lyrics or a comment add one text line below the band; a
            // chords-only row is exactly the band high; an empty line with lyrics shown still
            // takes one text line, and with lyrics hidden and no chords the row takes no height.
            if (drawlyrics && wordinfo.hasLyrics || wordinfo.hasComment) {
                pt.y += lineheight;
            } else if (hasChords) {
                if (prefs.showChordDiagrams) {
                    pt.y = prevy + chordheight;
                } else {
                    pt.y = prevy + chordpaint.getFontSpacing();
                }
            } else if (drawlyrics) {
                pt.y += lineheight;
            }
            // The chorus bar is one space wide at the left edge, spanning the row from its top to
            // its bottom.
            if (chorus && prefs.chorus == Prefs.ChorusType.CHORUS_BAR) {
                float spacewidth = textpaint.measureText(" ");
                if (canvas != null) {
                    Paint p = new Paint(textpaint);
                    canvas.drawRect(0,prevy,spacewidth,pt.y,p);
                }
            }
            else if (chorus && prefs.chorus == Prefs.ChorusType.CHORUS_SHADE) {
                if (canvas != null) {
                    Paint p = new Paint(textpaint);
                    p.setAlpha(25);
                    // The chorus shade spans the widest content found so far, so rows drawn before
                    // a wider one may have shorter shades.
                    canvas.drawRect(-1,prevy,maxwidth+2,pt.y,p);
                }
            }        	
            if (pt.x > maxwidth)
                maxwidth = pt.x;

        return i;
    }

    /**
     * True when the lowercased, trimmed line starts with a brace followed by any keyword; this is
     * a prefix test, so an empty keyword matches every line starting with a brace.
     */
    private boolean isKeyWordLine(String s, final String... keywords) {
        s = s.toLowerCase(Locale.US).trim();
        for (String keyword : keywords) {
            if (s.indexOf(("{" + keyword).toLowerCase(Locale.US)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also accepts instrument- and user-suffixed forms of each keyword: a keyword with a colon
     * gets the suffix before the colon (c: becomes c-<instrument>:), others get it appended. The
     * user form is tried only when a current user is set.
     */
    private boolean isUserKeyWordLine(String s, final String... keywords) {
        for (String keyword : keywords) {
            if (isKeyWordLine(s, keyword)) {
                return true;
            }
            int colonpos = keyword.indexOf(':');
            if (isKeyWordLine(s, colonpos > 0 ? keyword.substring(0, colonpos) + "-" + Prefs.instrument + ":" : keyword + "-" + Prefs.instrument)) {
                return true;
            }
            if (!TextUtils.isEmpty(Prefs.currentUser) && isKeyWordLine(s, colonpos > 0 ? keyword.substring(0, colonpos) + "-" + Prefs.currentUser + ":" :  keyword + "-" + Prefs.currentUser)) {
                return true;
            }

        }
        return false;
    }

    // is a user line with only up/downloaded (category) not user comment or instrument
    private boolean isEmptyUserKeywordLine(String s, final String... keywords) {
        // True if any keyword marks the line as a suffixed directive meant for someone else.
        for (String keyword : keywords) {
            if (isEmptyKeyWordLine(s, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a whole-line directive of the form {keyword-suffix:text} whose suffix is neither
     * the instrument nor the current user. The keyword must contain a colon, and its text goes
     * into the regex unescaped and case-sensitive.
     */
    private boolean isEmptyKeyWordLine(String s, String keyword) {
        int colonpos = keyword.indexOf(':');
        if (colonpos < 0) {
            Log.e(this.getClass().getSimpleName(), keyword + " must have :");
            return false;
        }
        if ( s.matches("^\\{" + keyword.substring(0,colonpos) + "\\-.*?:.*?\\}$") == false) {
            return false;
        }
        return isUserKeyWordLine(s, keyword) == false;
    }

    /**
     * Same prefix test as isKeyWordLine, used on the remainder of a line from a brace onward.
     */
    private boolean startsWithKeyWordLine(String s, final String... keywords) {
        s = s.toLowerCase(Locale.US);
        for (String keyword : keywords) {
            if (s.trim().indexOf(("{" + keyword).toLowerCase(Locale.US)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the instrument-suffixed form, then the user-suffixed form when a user is set, then the
     * plain keyword.
     */
    private boolean startsWithUserKeyWordLine(String s, final String... keywords) {
        for (String keyword : keywords) {
            int colonpos = keyword.indexOf(':');
            if (startsWithKeyWordLine(s, colonpos > 0 ? keyword.substring(0, colonpos) + "-" + Prefs.instrument + ":"
                                                               : keyword + "-" + Prefs.instrument)) {
                return true;
            }
            if (!TextUtils.isEmpty(Prefs.currentUser) && startsWithKeyWordLine(s, colonpos > 0 ? keyword.substring(0, colonpos) + "-" + Prefs.currentUser + ":"
                                                                                        : keyword + "-" + Prefs.currentUser)) {
                return true;
            }
            if (startsWithKeyWordLine(s, keyword)) {
                return true;
            }

        }
        return false;
    }


    public void refresh() {
        // Lays out with chords and lyrics shown or hidden as onDraw draws them.
        calcLineInfos(getWidth(), this.showChords, prefs.showLyrics);
        // Repaint after layout, because onDraw only rebuilds rows when none exist.
        this.invalidate();
    }

    /**
     * Simulates column breaks for the given size and returns the resulting column count, or 1 when
     * the columns would not fit side by side. Each column is taken as maxwidth wide: with maxwidth
     * 400, width 1000 and border 20, two columns need 800 and fit within 960, but a third break
     * needs 1200 and the result drops to 1.
     */
    public int numColumnsForSize(float width, float height) {
        // test if it fits into numColumns
        int ncolumns = 0;
        float prevxoffset = 0;
        float prevx = 0;
        float cury = this.innerBorder;
        for (LineInfo info : lines) {
            cury += info.height;
            if (cury + this.innerBorder > height) { // new column
                ncolumns++;
                prevx = this.maxwidth;
                prevxoffset += prevx;
                if (prevx + prevxoffset > width - innerBorder*2) { // does not fit
                    ncolumns = 0;
                    break;
                }
                // The row that forced the break starts the new column, so its height seeds the new
                // running total.
                cury = info.height + this.innerBorder;
            }
        }
        ncolumns++;
        Log.v("SongBook", "numColumns " + ncolumns + " for w=" + width + " h=" + height + " scale=" + scale + " maxw=" + this.maxwidth + " innerBorder=" + this.innerBorder);
        return ncolumns;
    }

    /**
     * Total height of all rows at the current scale plus both borders.
     */
    float heightOfSong() {
        float height = 0;
        for (LineInfo info : lines) {
            if (info.height != 0) {
                height += info.height; }
        }
        Log.v("SongBook","heightOfSong: " + height);
        return height + this.innerBorder*2;
    }

    /**
     * Zoom so that heightOfSong == height of screen, then for width change columns if maxwidth < width of screen.
     * @param width available width
     * @param height available height
     */
    public void autozoom(float width, float height) {


        // Without content there is nothing to fit, so zoom and columns return to defaults.
        float soh = this.heightOfSong();
        if (soh == 0 || this.maxwidth == 0) {
            this.scale = 1;
            this.numColumns = 1;
            return;
        }

        // normalize sizes to scale 1

        soh /= this.scale;
        // These locals shadow the fields and are scale-1 values, assuming sizes scale linearly
        // with the zoom.
        float maxwidth = this.maxwidth / this.scale;
        float innerBorder = this.innerBorder / this.scale;
        this.scale = 1;

        // Tries 4 down to 1 columns and keeps the first count whose fitted height exceeds what one
        // fewer column could hold. Example: height 3000, width 400, border 10, view 1600x1000:
        // four columns give min(1.33, 0.95) = 0.95 and 2850 is not over 3000, so it continues;
        // three give min(1.0, 1.28) = 1.0 and 3000 is over 2000, so three are used.
        for (int ncolumns = 4; ncolumns > 0; ncolumns--) {
            this.numColumns = ncolumns;
            this.scale = Math.min(	ncolumns * height / soh,
                    					   (width / ncolumns - (innerBorder * 2))/maxwidth);
            float desiredheight = this.scale * soh;
            if (desiredheight > (ncolumns - 1.0) * height) {
                break;
            }

        }
        Log.v("SongBook", "Auto-zoom calculates numColumns " + this.numColumns + " scale " + this.scale + " for w=" + width + " h=" + height + " (normalized maxwidth=" + maxwidth + ", heightOfSong=" + soh +  " innerBorder=" + innerBorder + ")");
        // leave a 3% margin
        this.scale*=.97;

        // For several columns, the layout is rebuilt at the new zoom and checked with
        // numColumnsForSize; if the count differs, the zoom drops another 3%, at most five times.
        if (this.numColumns > 1) {// just in case this does not fit: reduce zoom 3% per step (up to 5)
            for (int i = 0; i < 5; i++) {
                this.refresh();
                if (this.numColumnsForSize(width, height) == this.numColumns) {
                    break;
                }
                this.scale*=.97;
            }
        }

    }

    /**
     * Converts density-independent pixels to pixels with a half-pixel offset left in the float: 3
     * dp at density 2.0 gives 6.5.
     */
    private float dp2px(float dipValue) {
          float scale = getContext().getResources().getDisplayMetrics().density;
          return (dipValue * scale + 0.5f);
    }

    /**
     * Returns the distinct chord titles whose hit boxes start at or below height, in drawing
     * order; only chords from the latest draw have bounds, and positions include canvas
     * translations.
     */
    public List<String> chordnamesFromPosition(float height) {

        List<String> chordnames = new ArrayList<String>();
        for (Chord chordinfo : chords) {
             if (chordinfo != null && chordinfo.bounds != null && chordinfo.bounds.top >= height) {
                if (! chordnames.contains(chordinfo.title)) {
                    chordnames.add(chordinfo.title);
                }
            }
        }
        return chordnames;
    }

    /**
     * Keyboard instruments never use song-defined chords; otherwise the first define with exactly
     * this title is returned.
     */
    public Chord getTempChord(String name) {
        if (Main.getCurrentInstrument(getContext()).isKeyboard()) {
            return null;
        }
        for (Chord chord : tempchords) {
            if (chord.title.equals(name)) {
                return chord;
            }
        }
        return null;
    }

    /**
     * Song-defined chords take precedence; otherwise a valid name returns the instrument's first
     * fingering, and an invalid name or empty list returns null.
     */
    public Chord findChord(String chord) {
        Chord c = getTempChord(chord);
        if (c != null) {
            return c;
        }
        if (!Chord.isValidChord(chord)) {
            return null;
        }
        List<Chord> chordlist = currentInstrument.chordsForTitle(chord);
        return chordlist.isEmpty() ? null : chordlist.get(0);
    }

    /**
     * A pause matches positions from its start up to one text line further: with a pause at 500
     * and line spacing 40, positions 500 up to but not including 540 return it.
     */
    public AutoscrollPause pauseForPosition(float position) {
        for (AutoscrollPause pause : pauses) {
            if (position >= pause.position && position < pause.position + this.textpaint.getFontSpacing()) {
                return pause;
            }
        }
        return null;
    }

    /**
     * Counts pages with the same break rule as the columns: a row that would pass the bottom
     * border opens a new page. Three rows of 400 on a 1000 page with border 20 give running totals
     * 420 and 820, then 1240 breaks, so two pages.
     */
    public int numPrintPages(int pageHeight) {
        int num = 0;
        float cury = this.innerBorder;
        for (LineInfo info : lines) {
            cury += info.height;
            if (cury + this.innerBorder > pageHeight) { // next page
                num++;
                cury = info.height + this.innerBorder;
            }
        }
        num++;
        return num;
    }

    /**
     * Returns the song y where the given page starts, the sum of the earlier pages' row heights.
     * Breaks compare against printPageHeight without borders, truncated to int: with rows of 400
     * and page height 1000, page 1 starts at 800.
     */
    public float printOffsetForPage(int page) {
        if (page == 0) {
            return 0;
        }
        int curpage = 0;
        float offset = 0;
        float cury = 0;
        for (LineInfo info : lines) {

            if ((int) cury + info.height > (int) printPageHeight) { // new page
                if (curpage == page)  {
                    break;
                }
                curpage++;
                offset += cury;
                cury = 0;
            }
            cury += info.height;

        }
        return offset;
    }

}
