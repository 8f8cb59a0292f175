/*
 * Opens PDF files as songs in SongViewActivity through Viewer and checks page display, page turns
 * by fling, drawing saved into the PDF, and the message for an unreadable file. PDFBox's resource
 * loader is initialised with the application before each test, ahead of writing any PDF. Main is
 * reset before and after each test so no test sees another's state. Page slides are animated on
 * the main looper, so tests advance it with idleFor before looking at the shown page.
 */
package com.zenrolia.songbook.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.zenrolia.songbook.DrawingOverlayView;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.util.ZoomImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfSongTest {

    @Before
    public void setUp() throws Exception {
        Viewer.resetMain();
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Viewer.resetMain();
    }

    /**
     * A PDF of portrait pages of the given heights (612 points wide).
     */
    static File writePdf(String name, float... heights) throws Exception {
        // The folder is created before save because the document cannot be written into a missing
        // folder.
        File f = new File(Viewer.songFolder(), name);
        Viewer.songFolder().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (float h : heights) {
                // Every page is 612 points wide; a height of 792 gives a letter-size portrait page
                // and 396 a page half as high.
                doc.addPage(new PDPage(new PDRectangle(612, h)));
            }
            // try-with-resources closes the document after it is saved.
            doc.save(f);
        }
        return f;
    }

    /**
     * Returns null when no ZoomImageView sits beside the overlay.
     */
    static ZoomImageView image(SongViewActivity a) {
        // the page shown is the last image added to the container
        ZoomImageView image = null;
        // The page images share their container with the drawing overlay.
        android.view.ViewGroup parent = (android.view.ViewGroup) a.findViewById(R.id.drawing_overlay).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // The loop does not break, so the last image in child order is kept.
            if (parent.getChildAt(i) instanceof ZoomImageView) {
                image = (ZoomImageView) parent.getChildAt(i);
            }
        }
        return image;
    }

    // J40: a PDF song shows its first page, the next page on a fling up; a stroke drawn and
    // saved is written into the PDF file
    @Test
    public void pageTurnsAndDrawing() throws Exception {
        // Two pages are written, 792 and 396 points high.
        File pdf = writePdf("Sheet.pdf", 792, 396);
        SongViewActivity a = Viewer.open(pdf).get();
        // The title is the file name without .pdf.
        assertEquals("Sheet", a.getTitle().toString());
        ZoomImageView first = image(a);
        BitmapDrawable page = (BitmapDrawable) first.getDrawable();
        assertNotNull(page);
        // fitted to the screen's height: a 612x792 page
        assertEquals(612f / 792, page.getBitmap().getWidth() / (float) page.getBitmap().getHeight(), 0.01);

        // A drag from (100,600) up to (100,100) on the page image is the upward fling that turns
        // to the next page.
        Viewer.stroke(first, 100, 600, 100, 100);
        // the pages' slide ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The image is looked up again because after the turn a different view shows the page.
        ZoomImageView second = image(a);
        // the second page is half as high
        BitmapDrawable page2 = (BitmapDrawable) second.getDrawable();
        // 612/396 is about 1.545, double the first page's ratio.
        assertEquals(612f / 396, page2.getBitmap().getWidth() / (float) page2.getBitmap().getHeight(), 0.01);

        // The draw menu item enables the overlay for strokes.
        shadowOf(a).clickMenuItem(R.id.songviewDraw);
        Viewer.idle();
        DrawingOverlayView overlay = a.findViewById(R.id.drawing_overlay);
        assertTrue(overlay.isEnabled());
        // a diagonal stroke on the page shown
        Viewer.stroke(overlay, 10, 10, 200, 300);
        // the stroke's end, from the screen through the page image to the page's points
        float[] p = {200, 300};
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap pixels to the screen, so its inverse takes the screen point
        // (200,300) back to bitmap pixels.
        image(a).matrix.invert(inverse);
        inverse.mapPoints(p);
        // The shown bitmap's size is needed to scale pixels to PDF points below.
        android.graphics.Bitmap shown = ((BitmapDrawable) image(a).getDrawable()).getBitmap();
        a.findViewById(R.id.songviewDrawSave).performClick();
        Viewer.idle();
        // The toast confirms the drawing was saved.
        assertEquals(a.getString(R.string.SongViewDrawingSaved), ShadowToast.getTextOfLatestToast());

        try (PDDocument doc = PDDocument.load(pdf)) {
            // Page index 1 is the second page, the one shown while drawing.
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(1));
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<String> ops = new ArrayList<>();
            float[] end = null;
            boolean marked = false;
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                // Operators count only after the SongBookStroke name, so the page's own content
                // before it is ignored.
                if (token instanceof COSName && ((COSName) token).getName().equals("SongBookStroke")) {
                    marked = true;
                } else if (token instanceof Operator && marked) {
                    ops.add(((Operator) token).getName());
                    if (((Operator) token).getName().equals("l")) {
                        // For a line-to operator "l" the two numbers before it are its x and y;
                        // the last one found is kept as the stroke's end.
                        end = new float[]{((COSNumber) tokens.get(i - 2)).floatValue(), ((COSNumber) tokens.get(i - 1)).floatValue()};
                    }
                }
            }
            assertTrue(ops.toString(), ops.contains("m") && ops.contains("S"));
            // x in points is the pixel x times 612 over the bitmap width, within 1 point.
            assertEquals(p[0] * 612 / shown.getWidth(), end[0], 1);
            // PDF y grows upward from the bottom, so the pixel y is scaled to 396 and subtracted
            // from the page height.
            assertEquals(396 - p[1] * 396 / shown.getHeight(), end[1], 1);
        }
    }

    // a second fling up while the pages still slide shows the third page, alone
    @Test
    public void quickPageTurns() throws Exception {
        // Three pages are written, 792, 396 and 198 points high.
        SongViewActivity a = Viewer.open(writePdf("Three.pdf", 792, 396, 198)).get();
        // Both flings run with no idling between them, so the second starts while the first slide
        // is still running.
        Viewer.stroke(image(a), 100, 600, 100, 100);
        Viewer.stroke(image(a), 100, 600, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.view.ViewGroup parent = (android.view.ViewGroup) image(a).getParent();
        int images = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            images += parent.getChildAt(i) instanceof ZoomImageView ? 1 : 0;
        }
        // Once the slides end, only one page image is left in the container.
        assertEquals(1, images);
        android.graphics.Bitmap shown = ((BitmapDrawable) image(a).getDrawable()).getBitmap();
        // 612/198 is about 3.09, which only the third page has.
        assertEquals(612f / 198, shown.getWidth() / (float) shown.getHeight(), 0.01);
    }

    // a file named .pdf that is no PDF shows no page, with a message
    @Test
    public void unreadablePdf() throws Exception {
        // The file gets plain text under a .pdf name.
        File f = Viewer.writeSong(null, "Broken.pdf", "not a pdf");
        SongViewActivity a = Viewer.open(f).get();
        assertEquals(a.getString(R.string.SongViewCannotOpenPDF, "Broken.pdf"), ShadowToast.getTextOfLatestToast());
        // No page image view exists when the file cannot be read.
        assertEquals(null, a.findViewById(R.id.imageView));
    }
}
