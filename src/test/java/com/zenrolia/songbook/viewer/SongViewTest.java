/*
 * Exercises the song viewer from end to end under Robolectric. Each test writes ChordPro text into
 * the song folder through Viewer and starts SongViewActivity on that file. It then drives the
 * activity with menu clicks, key presses, touches, sensor events and main-looper clock advances.
 * Results are read back in two ways: by drawing the song into a Viewer.TextCanvas, which records
 * strings, their points, rectangles and a line count, and by rereading the file the viewer edits.
 * Chord and link positions come from drawing, so a test draws before it taps and draws again after
 * anything that lays the song out anew. Main's shared state is reset on both sides of every test.
 */
package com.zenrolia.songbook.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.songbook.ChordView;
import com.zenrolia.songbook.ChordViewFragment;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TaglistActivity;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.zenrolia.songbook.shadows.ShadowPaintMetrics;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

// lines of text need the height of the font
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPaintMetrics.class)
public class SongViewTest {

    // with the capo on 2, D A E G are played as C G D F
    static final String SONG = "{title: Test Song}\n{subtitle: Someone}\n{key: D}\n{capo: 2}\n{define: Xq base-fret 1 frets 0 2 2 1 0 0}\n"
            + "[D]Hello [A]world, [E]here we [Xq]go\n{c: a comment}\nSecond [G]line, see www.example.com now\n";

    @Before
    public void setUp() throws Exception {
        // Resetting here and again in tearDown means neither what an earlier test set through
        // Viewer.prefs() nor what this one sets depends on the order the tests run in.
        Viewer.resetMain();
    }

    @After
    public void tearDown() throws Exception {
        Viewer.resetMain();
    }

    static SongScrollView scrollView(SongViewActivity a) {
        // Null when the activity set up no view with this id, which songFileGone expects for a
        // missing file.
        return a.findViewById(R.id.songScrollView);
    }

    /**
     * Draws the song as the screen would, which also records where its chords and links are.
     */
    static Viewer.TextCanvas draw(SongViewActivity a) {
        SongScrollView sv = scrollView(a);
        Viewer.TextCanvas c = new Viewer.TextCanvas();
        // Bitmap.createBitmap throws for a width or height of zero, which a view not yet laid out
        // reports, hence the floor of 1 px; the height spans the whole song, not only the screen.
        c.setBitmap(Bitmap.createBitmap(Math.max(sv.getWidth(), 1), Math.max((int) sv.getSongHeight(), 1), Bitmap.Config.ARGB_8888));
        // Every string drawn goes through the TextCanvas overrides, so c.texts lists them in
        // drawing order.
        sv.songView.draw(c);
        return c;
    }

    static SongViewActivity open(String text) throws Exception {
        // Always writes the same name into the root song folder, overwriting an earlier song of
        // the same test, and returns the activity after setup and an idle main looper.
        return Viewer.open(Viewer.writeSong(null, "Test Song.pro", text)).get();
    }

    // J31: a ChordPro song opened as the song list opens it shows its title, lyrics, comments
    // and chords
    @Test
    public void showsChordProSong() throws Exception {
        SongViewActivity a = open(SONG);
        assertEquals("Test Song", a.getTitle().toString());
        Viewer.TextCanvas c = draw(a);
        // Lyrics are expected word by word, each word its own entry; Xq is the chord named in
        // {define}, drawn under that name.
        assertTrue(c.texts.toString(), c.texts.containsAll(Arrays.asList("Test Song", "Hello", "world,", "Second", "Xq")));
        // The comment is drawn with the space that follows the colon in {c: a comment}.
        assertTrue(c.texts.toString(), c.texts.contains(" a comment"));
    }

    // J32: the capo shows the chord shapes; transposing up by 2 shows the sounding chords
    @Test
    public void transposeAndCapo() throws Exception {
        SongViewActivity a = open(SONG);
        Viewer.TextCanvas c = draw(a);
        assertTrue(c.texts.toString(), c.texts.containsAll(Arrays.asList("C", "G", "D", "F")));
        shadowOf(a).clickMenuItem(R.id.songviewTransposeUp);
        shadowOf(a).clickMenuItem(R.id.songviewTransposeUp);
        c = draw(a);
        // Two presses raise the chords two semitones and cancel the capo's two: C G D F become D A
        // E G again, while the defined Xq keeps its name.
        assertTrue(c.texts.toString(), c.texts.containsAll(Arrays.asList("D", "A", "E", "G", "Xq")));
        // No chord of the song sounds as C, so a C still drawn would mean the earlier layout was
        // drawn.
        assertFalse(c.texts.contains("C"));
    }

    // J32: a song opened from the current playlist is transposed to the playlist entry's key
    @Test
    public void playlistKey() throws Exception {
        File song = Viewer.writeSong(null, "Test Song.pro", SONG);
        Viewer.writeSong(null, "Gig.lst", "Gig\nTest Song [F]\n");
        // Makes Gig the current playlist; its only entry asks for this song in F.
        Viewer.prefs().playlist = "Gig";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
        intent.putExtra("SONGPATH", song);
        // Index 0 is that first and only entry of Gig.
        intent.putExtra(SongViewActivity.PLAYLISTINDEX, 0);
        SongViewActivity a = Robolectric.buildActivity(SongViewActivity.class, intent).setup().get();
        Viewer.idle();
        // in F, with the capo on 2, D A E G are played as Eb Bb F Ab
        Viewer.TextCanvas c = draw(a);
        // From the key of D up to F is three semitones; less the capo's two, that leaves one up,
        // so D A E G are shown as Eb Bb F Ab.
        assertTrue(c.texts.toString(), c.texts.containsAll(Arrays.asList("Eb", "Bb", "F", "Ab")));
    }

    // J33: chord diagrams inline show the fingerings in the song; the chords bar shows the
    // song's chords as played
    @Test
    public void chordDiagramsAndChordsBar() throws Exception {
        SongViewActivity a = open(SONG);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the instrument loads
        Viewer.TextCanvas plain = draw(a);
        Viewer.prefs().showChordDiagrams = true;
        Viewer.TextCanvas diagrams = draw(a);
        // Chord names alone draw no lines; lines counts only drawLine calls, so diagram grids show
        // up as a positive count.
        assertEquals(0, plain.lines);
        assertTrue(String.valueOf(diagrams.lines), diagrams.lines > 0);
        Viewer.prefs().showChordDiagrams = false;
        draw(a);

        // The menu item switches the chords bar on.
        shadowOf(a).clickMenuItem(R.id.songviewChordsBar);
        ChordView bar = a.findViewById(R.id.songviewBottomChords);
        assertEquals(View.VISIBLE, bar.getVisibility());
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Chord chord : bar.chords) {
            titles.add(chord.title);
        }
        // The bar holds the names as played under the capo, in order of first appearance, and the
        // expected list leaves out Xq.
        assertEquals(Arrays.asList("C", "G", "D", "F"), titles);
    }

    // issue 15: a song tapped in the list, with the bar on, shows its chords there once drawn,
    // though never scrolled
    @Test
    public void chordsBarFilledWhenTheSongOpens() throws Exception {
        Viewer.writeSong(null, "Test Song.pro", "{title: Test Song}\n[G]One\n[C]Two\n[D]Three\n[Em]Four\n");
        // The song list is built first so that the viewer is started by the list's own intent.
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the instrument loads
        Viewer.prefs().showSongChordsView = true;
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Only create() runs here, so the listener below is in place before the first layout and
        // draw.
        ActivityController<SongViewActivity> c = Robolectric.buildActivity(SongViewActivity.class, shadowOf(list).getNextStartedActivity()).create();
        // the screen draws the song once it is laid out
        c.get().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> draw(c.get()) != null);
        // Runs the rest of the lifecycle without any scroll taking place.
        c.start().postCreate(null).resume().visible();
        Viewer.idle();
        ChordView bar = c.get().findViewById(R.id.songviewBottomChords);
        // No capo in this song, so the names are G C D Em as written, in order of first
        // appearance.
        assertEquals(Arrays.asList("G", "C", "D", "Em"), bar.chords.stream().map(ch -> ch.title).collect(Collectors.toList()));
    }

    // J34: tapping a chord opens its diagrams; "define in song" adds a {define} line to the file
    @Test
    public void tapChordAndDefineInSong() throws Exception {
        File f = Viewer.writeSong(null, "Test Song.pro", SONG);
        // The file is kept because the test rereads it after the define.
        SongViewActivity a = Viewer.open(f).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the instrument loads
        Viewer.TextCanvas c = draw(a);
        // The first "G" drawn is the song's A shown under capo 2; at gives its point in view
        // coordinates.
        PointF at = c.at("G");
        Viewer.tap(scrollView(a), at.x, at.y, false);
        ChordViewFragment dialog = (ChordViewFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        assertEquals("G", dialog.chordTitle);
        ChordView diagrams = dialog.getView().findViewById(R.id.chordScrollView) != null
                ? ((com.zenrolia.songbook.ChordScrollView) dialog.getView().findViewById(R.id.chordScrollView)).chordView : null;
        assertFalse(diagrams.chords.isEmpty());
        // Touching the first diagram brings up the list of commands for that fingering.
        dialog.onChordTouch(diagrams.chords.get(0));
        AlertDialog commands = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = Shadow.<ShadowAlertDialog>extract(commands).getItems();
        // The item is found by its label, so the test does not depend on the order of the items.
        int define = Arrays.asList(items).indexOf(a.getString(R.string.DefineChordInSong));
        assertTrue(define >= 0);
        Shadow.<ShadowAlertDialog>extract(commands).clickOnItem(define);
        Viewer.idle();
        // (?s) lets the dot cross line breaks, so the whole file matches when any {define: G or
        // {define:G line is in it.
        assertTrue(Viewer.read(f), Viewer.read(f).matches("(?s).*\\{define: ?G .*"));
        assertTrue(a.containsDefinedChordName("G"));
    }

    // J26 with J31: the chorus style chosen in Settings is the one the viewer draws: a bar one
    // space wide at its left, or a shade across the page
    @Test
    public void chorusStyleFromSettings() throws Exception {
        // {soc} goes before Second and {eoc} at the end, so the chorus holds the last lyric line,
        // which comes after the comment.
        ActivityController<SongViewActivity> c = Viewer.open(Viewer.writeSong(null, "Test Song.pro", SONG.replace("Second", "{soc}\nSecond").concat("{eoc}\n")));
        float width = scrollView(c.get()).getWidth();
        java.util.List<RectF> rects = draw(c.get()).rects;
        // The chorus marker is taken as the last rectangle drawn; the default style must give a
        // bar at x 0, below the top and narrower than a tenth of the view.
        RectF bar = rects.get(rects.size() - 1);
        assertTrue(bar.toString(), bar.top > 0 && bar.left == 0 && bar.width() < width / 10);
        // The setting is written while the activity is paused, and Prefs is reloaded before
        // resume, as when the user comes back from Settings.
        c.pause();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("chorus", Prefs.ChorusType.CHORUS_SHADE.name()).commit();
        Viewer.prefs().load(RuntimeEnvironment.getApplication());
        c.resume();
        rects = draw(c.get()).rects;
        RectF shade = rects.get(rects.size() - 1);
        // The shade must start at the same top as the bar but span more than half the view.
        assertTrue(shade.toString(), shade.top == bar.top && shade.width() > width / 2);
    }

    // J35: tapping a link opens it
    @Test
    public void tapLink() throws Exception {
        SongViewActivity a = open(SONG);
        Viewer.TextCanvas c = draw(a);
        // The link's point is taken from the first layout.
        PointF at = c.at("www.example.com");
        // laid out again, as a transpose does: a tap on the titles above the link opens nothing
        shadowOf(a).clickMenuItem(R.id.songviewTransposeUp);
        // x is that of the link, y is halfway between title and subtitle, and the tap there must
        // start no activity.
        Viewer.tap(scrollView(a), at.x, (c.at("Test Song").y + c.at("Someone").y) / 2, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Drawing again records the link's place in the new layout before the real tap.
        draw(a);
        Viewer.tap(scrollView(a), at.x, at.y, false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.com", started.getDataString());
    }

    // auto-zoom with chords hidden zooms a song as it zooms the same lyrics without chords
    @Test
    public void autoZoomWithChordsHidden() throws Exception {
        // Chords are hidden for both runs.
        Viewer.prefs().showChords = false;
        float[] scales = new float[2];
        for (int i = 0; i < 2; i++) {
            // Run 0 has 60 chorded lines and run 1 the same 60 lines without chords; with the
            // brackets gone, both read "la la la la".
            String text = "{title: Long}\n" + String.join("", java.util.Collections.nCopies(60, i == 0 ? "[C]la la [G]la la\n" : "la la la la\n"));
            SongViewActivity a = open(text);
            shadowOf(a).clickMenuItem(R.id.songviewAutoZoom);
            scales[i] = scrollView(a).getSongView().scale;
        }
        // Equal within 0.001, so hidden chords must take no room in the zoom.
        assertEquals(scales[1], scales[0], 0.001);
    }

    /**
     * Searches depth first in child order and returns the view itself if it is an EditText, else
     * the first one found below it, or null when there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    // J36: a long press on a line adds a comment above it; on a comment it edits or deletes it
    @Test
    public void longPressComments() throws Exception {
        File f = Viewer.writeSong(null, "Test Song.pro", SONG);
        SongViewActivity a = Viewer.open(f).get();
        Viewer.TextCanvas c = draw(a);
        PointF at = c.at("Second");
        // A long press on the lyric line Second.
        Viewer.tap(scrollView(a), at.x, at.y, true);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText("louder");
        // The positive button saves the new comment.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Viewer.idle();
        // Expected with no space after the colon, directly above the line that was pressed.
        assertTrue(Viewer.read(f), Viewer.read(f).contains("{c:louder}\nSecond [G]line"));

        c = draw(a);
        // The comment is drawn with its leading space, which is how at finds it.
        at = c.at(" a comment");
        Viewer.tap(scrollView(a), at.x, at.y, true);
        d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The edit box is filled with the comment as drawn, space included.
        assertEquals(" a comment", editText(d.getWindow().getDecorView()).getText().toString());
        // The negative button deletes the comment from the file.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Viewer.idle();
        assertFalse(Viewer.read(f), Viewer.read(f).contains("a comment"));
    }

    // J37: auto zoom fits the song to the screen, and the zoom is kept in the song
    @Test
    public void zoomSavedInSong() throws Exception {
        File f = Viewer.writeSong(null, "Test Song.pro", SONG);
        SongViewActivity a = Viewer.open(f).get();
        float before = scrollView(a).getSongView().scale;
        shadowOf(a).clickMenuItem(R.id.songviewAutoZoom);
        Viewer.idle();
        float zoomed = scrollView(a).getSongView().scale;
        // Auto zoom must change the scale the song opened with.
        assertTrue(before + " " + zoomed, zoomed != before);
        shadowOf(a).clickMenuItem(R.id.songviewSaveZoom);
        // Saving writes a {zoom directive into the song file.
        assertTrue(Viewer.read(f), Viewer.read(f).contains("{zoom"));
        SongViewActivity again = Viewer.open(f).get();
        // A fresh activity on the same file must open at the saved scale, within 0.01.
        assertEquals(zoomed, scrollView(again).getSongView().scale, 0.01);
    }

    // J37: spreading two fingers zooms the song in
    @Test
    public void pinchZoom() throws Exception {
        SongViewActivity a = open(SONG);
        float before = scrollView(a).getSongView().scale;
        // At y 100 with a spread of 100, the fingers go from 100 px to 200 px apart.
        Viewer.pinch(scrollView(a), 100, 100);
        Viewer.idle();
        assertTrue(before + " " + scrollView(a).getSongView().scale, scrollView(a).getSongView().scale > before);
    }

    // J37: on a wide screen a long song of short lines is laid out in columns
    @Test
    @Config(qualifiers = "w1280dp-h400dp-land")
    public void columns() throws Exception {
        // At 1280 by 400 dp in landscape, 80 lines cannot fit one column.
        SongViewActivity a = open(longSong("Wide"));
        Viewer.TextCanvas c = draw(a);
        // the last line stands at the top of the last column, and there is nothing to scroll
        assertTrue(c.at("79").toString(), c.at("79").x > scrollView(a).getWidth() / 2 && c.at("79").y < scrollView(a).getHeight() / 2);
        // Song height equals view height within 1 px, which leaves nothing to scroll.
        assertEquals(scrollView(a).getHeight(), scrollView(a).getSongHeight(), 1);
    }

    static String longSong(String title) {
        // Builds 80 lines numbered 0 to 79, each with a C and a G; the only "}\n" in the text ends
        // the title line, which nextSongOfTagList relies on.
        StringBuilder sb = new StringBuilder("{title: " + title + "}\n");
        for (int i = 0; i < 80; i++) {
            sb.append("[C]Line ").append(i).append(" of the [G]song\n");
        }
        return sb.toString();
    }

    // J38: page down scrolls, and at the end of the song shows the next song of its category
    @Test
    public void pageDownThenNextSongOfCategory() throws Exception {
        // AB Other sorts between the two Folk songs but is in Rock, so landing on B Second shows
        // the next song is taken within Folk only.
        File first = Viewer.writeSong("Folk", "A First.pro", longSong("A First"));
        Viewer.writeSong("Folk", "B Second.pro", longSong("B Second"));
        Viewer.writeSong("Rock", "AB Other.pro", longSong("AB Other"));
        Viewer.prefs().category = "Folk";
        SongViewActivity a = Viewer.open(first).get();
        SongScrollView sv = scrollView(a);
        // Keys go straight to the activity, and 2 seconds of clock let the scroll finish.
        a.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sv.getScrollY() > 0);
        // Stops as soon as the title changes, with at most 50 pages.
        for (int i = 0; i < 50 && a.getTitle().toString().equals("A First"); i++) {
            a.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("B Second", a.getTitle().toString());
        // The next song must open at its top.
        assertEquals(0, scrollView(a).getScrollY());
    }

    // J38: a song opened from a tag list steps on to the next song of the tag, not of the category
    @Test
    public void nextSongOfTagList() throws Exception {
        // The replace hits only the title line, so the tag lands right after the title.
        Viewer.writeSong("Folk", "A First.pro", longSong("A First").replace("}\n", "}\n{tag: xmas}\n"));
        // Untagged and sorted between the two tagged songs, so arriving at C Third shows the tag
        // list sets the order.
        Viewer.writeSong("Folk", "B Second.pro", longSong("B Second"));
        Viewer.writeSong("Folk", "C Third.pro", longSong("C Third").replace("}\n", "}\n{tag: xmas}\n"));
        Viewer.prefs().category = "Folk";
        Viewer.prefs().tag = "xmas";
        TaglistActivity tags = Robolectric.buildActivity(TaglistActivity.class).setup().get();
        // Item 0 of the tag list is A First.
        shadowOf(tags.getListView()).performItemClick(0);
        // Opened with the intent the tag list started.
        SongViewActivity a = Viewer.open(shadowOf(tags).getNextStartedActivity()).get();
        assertEquals("A First", a.getTitle().toString());
        for (int i = 0; i < 50 && a.getTitle().toString().equals("A First"); i++) {
            a.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("C Third", a.getTitle().toString());
    }

    // J39: auto-scroll moves the text, and waits at a {pause}
    @Test
    public void autoScrollWithPause() throws Exception {
        String text = longSong("Scrolling").replace("[C]Line 1 of", "{pause: 30}\n[C]Line 1 of").replace("{title: Scrolling}", "{title: Scrolling}\n{time: 1:00}");
        SongViewActivity a = open(text);
        SongScrollView sv = scrollView(a);
        shadowOf(a).clickMenuItem(R.id.songviewAutoScroll);
        assertTrue(a.isAutoScrolling());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int paused = sv.getScrollY();
        assertTrue(paused > 0);
        // Still in the same place at 23 s; a 30 s pause begun within the first 3 s ends by 33 s,
        // so by 38 s the text must have moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(paused, sv.getScrollY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(sv.getScrollY() > paused);
        // A second click stops auto-scroll.
        shadowOf(a).clickMenuItem(R.id.songviewAutoScroll);
        assertFalse(a.isAutoScrolling());
    }

    // J39: in concert mode the song fills the screen; a tap brings the title bar back
    @Test
    public void concertMode() throws Exception {
        Viewer.prefs().concertMode = true;
        SongViewActivity a = open(SONG);
        // In concert mode the activity opens with its action bar hidden.
        assertFalse(a.getSupportActionBar().isShowing());
        // Any tap will do; this one lands at 50, 50.
        Viewer.tap(scrollView(a), 50, 50, false);
        assertTrue(a.getSupportActionBar().isShowing());
    }

    // J42: the flashing metronome counts in two bars, then the song scrolls
    @Test
    public void metronomeCountIn() throws Exception {
        Viewer.prefs().metronome = Prefs.MetronomeType.METRONOME_FLASH_COUNT_IN;
        // The song's {metronome: 240} sets the tempo.
        SongViewActivity a = open(longSong("Counted").replace("{title: Counted}", "{title: Counted}\n{metronome: 240}"));
        shadowOf(a).clickMenuItem(R.id.songviewMetronome);
        // No scrolling during the count-in.
        assertFalse(a.isAutoScrolling());
        // eight beats at 240 bpm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // At 240 bpm a beat lasts 0.25 s, so eight beats take 2 s and 3 s of clock get past them;
        // the flash view must then be gone.
        assertEquals(View.GONE, a.findViewById(R.id.songviewFlash).getVisibility());
        assertTrue(a.isAutoScrolling());
    }

    // J43: the song's music file plays
    @Test
    public void playsMusicFile() throws Exception {
        // The file holds no audio; the shadow player is told its length instead.
        File music = Viewer.writeSong(null, "tune.mp3", "not really sound");
        // 60000 ms long with a preparation delay of 0, so preparing completes as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The music path is relative: tune.mp3 sits in the same folder as the song.
        SongViewActivity a = open(SONG.replace("{capo: 2}", "{capo: 2}\n{musicpath: tune.mp3}"));
        shadowOf(a).clickMenuItem(R.id.songviewPlayMusic);
        Viewer.idle();
        // Reads the activity's private mediaPlayer field by reflection.
        MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
        assertTrue(player.isPlaying());
        shadowOf(a).clickMenuItem(R.id.songviewPlayMusic);
        // A second click stops the music and leaves the field null.
        assertEquals(null, ReflectionHelpers.getField(a, "mediaPlayer"));
    }

    // J44: with accelerometer page turns on, a jolt turns the page
    @Test
    public void accelerometerTurnsPage() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A shadow accelerometer registered with the sensor manager; with both settings on, the
        // activity must register as its listener when it opens.
        shadowOf(sm).addSensor(sensor);
        Viewer.prefs().accelerometerScroll = true;
        Viewer.prefs().hasAccelerometer = true;
        SongViewActivity a = open(longSong("Shaken"));
        assertTrue(shadowOf(sm).hasListener(a));
        // At rest only gravity acts, on z, and the page must not turn.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0, 0, 9.8f}).setTimestamp(1).build());
        assertEquals(0, scrollView(a).getScrollY());
        // A jolt of 15 on y; timestamps 1 and 2 keep the two events in order.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0, 15, 9.8f}).setTimestamp(2).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(scrollView(a).getScrollY() > 0);
    }

    // a song file that is gone shows an empty page and says so
    @Test
    public void songFileGone() throws Exception {
        // Never written, so the file does not exist.
        File gone = new File(Viewer.songFolder(), "Gone.pro");
        SongViewActivity a = Viewer.open(gone).get();
        // The toast names the missing file.
        assertEquals(a.getString(R.string.SongViewSongNotFound, "Gone.pro"), ShadowToast.getTextOfLatestToast());
        // No scroll view is set up at all.
        assertEquals(null, scrollView(a));
    }
}
