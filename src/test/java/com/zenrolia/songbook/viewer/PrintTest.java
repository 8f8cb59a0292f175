/*
 * Drives printing and PDF export from the song view and the playlist screen through
 * ShadowPrintManager, which records print jobs so a test can run one into a file. Each result is
 * read back with PDFBox to check page size, page order and text. ShadowPrintManager is reset
 * before each test, so getJobs holds only that test's jobs. Main is reset before and after each
 * test, and PDFBox is initialised before any document is loaded.
 */
package com.zenrolia.songbook.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.zenrolia.songbook.PlaylistActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.shadows.ShadowPaintMetrics;
import com.zenrolia.songbook.shadows.ShadowPrintManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

// lines of text need the height of the font
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPaintMetrics.class)
public class PrintTest {

    @Before
    public void setUp() throws Exception {
        Viewer.resetMain();
        ShadowPrintManager.reset();
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Viewer.resetMain();
    }

    /**
     * Extracts the text of all pages in page order, then closes the document.
     */
    static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    // J41: printing writes the song, transposed as shown, into a PDF of the paper size asked for
    @Test
    public void printSongOnA4() throws Exception {
        SongViewActivity a = Viewer.open(Viewer.writeSong(null, "Test Song.pro", SongViewTest.SONG)).get();
        // Transposing before printing checks that the print follows the key shown.
        shadowOf(a).clickMenuItem(R.id.songviewTransposeUp);
        shadowOf(a).clickMenuItem(R.id.songviewPrint);
        // The print menu item must record exactly one job.
        assertEquals(1, ShadowPrintManager.getJobs().size());
        File out = new File(a.getCacheDir(), "printed.pdf");
        // A4 at 300 dpi with no margins; the resolution's id and label are mere names here.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // printJob runs the recorded job into the out file; a non-null result is taken as the job
        // having written it.
        assertNotNull(ShadowPrintManager.printJob(ShadowPrintManager.getJobs().get(0), a4, out));
        try (PDDocument doc = PDDocument.load(out)) {
            PDRectangle page = doc.getPage(0).getMediaBox();
            // A4 is 8.27 by 11.69 inches, which at 72 points per inch is about 595 by 842 points,
            // checked within 1.
            assertEquals(8.27 * 72, page.getWidth(), 1);
            assertEquals(11.69 * 72, page.getHeight(), 1);
        }
        String text = text(out);
        assertTrue(text, text.contains("Hello") && text.contains("Test Song"));
        // one semitone up from the capo's C G D F
        assertTrue(text, text.contains("Db") || text.contains("C#"));
    }

    // J41: export to PDF writes a letter-size PDF of the song and shares it
    @Test
    public void exportToPdf() throws Exception {
        SongViewActivity a = Viewer.open(Viewer.writeSong(null, "Test Song.pro", SongViewTest.SONG)).get();
        shadowOf(a).clickMenuItem(R.id.songviewExportPDF);
        // Export starts a chooser activity, the next one the application started.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which must carry the PDF type.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // The exported file lies in the external cache and is named after the song title.
        File pdf = new File(a.getExternalCacheDir(), "Test Song.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Letter size is 8.5 by 11 inches, which is 612 by 792 points.
            assertEquals(612, doc.getPage(0).getMediaBox().getWidth(), 0.5);
            assertEquals(792, doc.getPage(0).getMediaBox().getHeight(), 0.5);
        }
        String text = text(pdf);
        assertTrue(text, text.contains("Hello") && text.contains("www.example.com"));
    }

    // J41: printing a playlist merges its songs, a PDF song as it is, in the playlist's order
    @Test
    public void printPlaylist() throws Exception {
        Viewer.writeSong(null, "Go.pro", "{title: Go}\n[C]Short title\n");
        Viewer.writeSong(null, "Test Song.pro", SongViewTest.SONG);
        PdfSongTest.writePdf("Sheet.pdf", 792, 396);
        // After the line Gig the file lists Go, Sheet and Test Song, in that order.
        Viewer.writeSong(null, "Gig.lst", "Gig\nGo\nSheet\nTest Song\n");
        // The playlist is chosen in the preferences before PlaylistActivity is built.
        Viewer.prefs().playlist = "Gig";
        PlaylistActivity p = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        Viewer.idle();
        shadowOf(p).clickMenuItem(R.id.print);
        assertEquals(1, ShadowPrintManager.getJobs().size());
        File out = new File(p.getCacheDir(), "printed.pdf");
        // Default attributes name no paper size.
        assertNotNull(ShadowPrintManager.printJob(ShadowPrintManager.getJobs().get(0), new PrintAttributes.Builder().build(), out));
        try (PDDocument doc = PDDocument.load(out)) {
            // Go fills page 0, the PDF's two pages come next and Test Song comes last. Page 2 is
            // therefore the PDF's 396-point second page, kept at its own size.
            assertEquals(4, doc.getNumberOfPages());
            assertEquals(396, doc.getPage(2).getMediaBox().getHeight(), 0.5);
        }
        String text = text(out);
        // Go's line comes before Test Song's text, following the playlist's order.
        assertTrue(text, text.indexOf("Short title") < text.indexOf("Hello"));
    }
}
