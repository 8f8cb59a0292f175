/*
 * Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument and so
 * PrintedPdfDocument, native code on a device) under Robolectric (a shadow, compiled with the
 * tests): each page is a pdfbox-android page of the size asked for, drawn on through a
 * PdfBoxCanvas, and writeTo saves a real PDF. Listed in robolectric.properties.
 */
package com.zenrolia.songbook.shadows;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private PDDocument document;
    private boolean closed;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private PdfBoxCanvas currentCanvas;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        if (document == null) {
            if (!PDFBoxResourceLoader.isReady()) {
                PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
            }
            document = new PDDocument();
        }
        // A null pageInfo fails here with NullPointerException, while PdfDocument.startPage throws
        // IllegalArgumentException first.
        PDPage page = new PDPage(new PDRectangle(pageInfo.getPageWidth(), pageInfo.getPageHeight()));
        document.addPage(page);
        try {
            currentCanvas = new PdfBoxCanvas(document, page, pageInfo.getContentRect());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, currentCanvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        try {
            currentCanvas.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pages.add(page.getInfo());
        ReflectionHelpers.callInstanceMethod(page, "finish");
        currentPage = null;
        currentCanvas = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        if (document == null) {
            document = new PDDocument();
        }
        // pdfbox closes the stream it saves to; the caller's stream stays open
        document.save(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        });
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        // Closing with a page still open goes ahead here, while PdfDocument.close throws
        // IllegalStateException until that page is finished.
        closed = true;
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // nothing more to free
            }
            document = null;
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }
}
