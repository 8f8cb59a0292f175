/*
 * Stand-in for a page of the device's PDF renderer (android.graphics.pdf.PdfRenderer.Page)
 * under Robolectric (a shadow, compiled with the tests): the page's size in points and its
 * drawing into a bitmap by pdfbox-android's renderer, scaled to fill the bitmap or the given
 * clip, or placed by the given matrix. Listed in robolectric.properties.
 */
package com.zenrolia.songbook.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.RenderParams;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer renderer;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) size()[0];
    }

    @Implementation
    protected int getHeight() {
        return (int) size()[1];
    }

    /**
     * Width and height in points as the page is shown, its rotation applied.
     */
    private float[] size() {
        throwIfClosed();
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new float[]{turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()};
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        // A destClip reaching past the bitmap is only clipped here, and a non-affine transform is
        // accepted, while the real page throws IllegalArgumentException for either.
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        float[] size = size();
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(clip);
        if (transform != null) {
            canvas.concat(transform);
        } else {
            canvas.translate(clip.left, clip.top);
        }
        float scaleX = transform != null ? 1 : clip.width() / size[0];
        float scaleY = transform != null ? 1 : clip.height() / size[1];
        try {
            new PDFRenderer(renderer.document).renderPageToGraphics(index, new Paint(), canvas, scaleX, scaleY);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + index, e);
        }
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, RenderParams params) {
        // Only the render mode is passed on, and the render flags of params are ignored here,
        // unlike the real page, which applies them.
        render(destination, destClip, transform, params.getRenderMode());
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        renderer.pageClosed();
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }
}
