/*
 * Part of the stand-in for the device's PDF writer (see ShadowPdfDocument): the canvas of a PDF
 * page, writing what the app draws on it (text, rectangles, lines, circles, bitmaps, with
 * translate, save and restore) into the page's pdfbox-android content stream, in points with the
 * origin at the top left of the page's content rectangle.
 */
package com.zenrolia.songbook.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;

public class PdfBoxCanvas extends Canvas {

    private static final float KAPPA = 0.5523f; // control distance of a quarter circle's Bézier

    private final PDDocument document;
    private final PDPageContentStream stream;
    private final PDFont font = PDType1Font.HELVETICA;
    private int saveCount = 1;

    PdfBoxCanvas(PDDocument document, PDPage page, Rect contentRect) throws IOException {
        this.document = document;
        stream = new PDPageContentStream(document, page);
        float left = contentRect != null ? contentRect.left : 0;
        float top = contentRect != null ? contentRect.top : 0;
        // y grows downwards on a canvas, upwards in PDF
        stream.transform(new Matrix(1, 0, 0, -1, left, page.getMediaBox().getHeight() - top));
    }

    void finish() throws IOException {
        stream.close();
    }

    private void fail(IOException e) {
        throw new IllegalStateException("Cannot write PDF page", e);
    }

    @Override
    public int save() {
        try {
            stream.saveGraphicsState();
        } catch (IOException e) {
            fail(e);
        }
        return saveCount++;
    }

    @Override
    public void restore() {
        if (saveCount <= 1) {
            throw new IllegalStateException("Underflow in restore");
        }
        try {
            stream.restoreGraphicsState();
        } catch (IOException e) {
            fail(e);
        }
        saveCount--;
    }

    @Override
    public int getSaveCount() {
        return saveCount;
    }

    /**
     * Only translation reaches the page. Scale, rotate, concat and clip calls are not overridden
     * here and change nothing in the PDF, unlike Android's PDF canvas.
     */
    @Override
    public void translate(float dx, float dy) {
        try {
            stream.transform(Matrix.getTranslateInstance(dx, dy));
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Only colour and width are set, and alpha is dropped, so a Paint's transparency, stroke cap
     * and join do not show as they would on an Android canvas. A width of 0, which Android draws
     * as a hairline, becomes 0.1 point.
     */
    private void color(Paint paint, boolean stroke) throws IOException {
        int c = paint != null ? paint.getColor() : Color.BLACK;
        if (stroke) {
            stream.setStrokingColor(Color.red(c), Color.green(c), Color.blue(c));
            stream.setLineWidth(Math.max(paint != null ? paint.getStrokeWidth() : 0, 0.1f));
        } else {
            stream.setNonStrokingColor(Color.red(c), Color.green(c), Color.blue(c));
        }
    }

    private void paintPath(Paint paint) throws IOException {
        Paint.Style style = paint != null ? paint.getStyle() : Paint.Style.FILL;
        if (style == Paint.Style.STROKE) {
            color(paint, true);
            stream.stroke();
        } else if (style == Paint.Style.FILL_AND_STROKE) {
            color(paint, true);
            color(paint, false);
            stream.fillAndStroke();
        } else {
            color(paint, false);
            stream.fill();
        }
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // the PDF's standard font has no glyph for some characters
        StringBuilder shown = new StringBuilder();
        // The Paint's typeface is ignored, so all text is Helvetica. Each character that font
        // cannot encode shows as '?', where Android would draw it with a fallback font.
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            try {
                font.encode(ch);
                shown.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                shown.append('?');
            }
        }
        try {
            float size = paint.getTextSize();
            float width = font.getStringWidth(shown.toString()) / 1000 * size;
            if (paint.getTextAlign() == Paint.Align.CENTER) {
                x -= width / 2;
            } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
                x -= width;
            }
            stream.saveGraphicsState();
            color(paint, false);
            stream.beginText();
            stream.setFont(font, size);
            // upright glyphs inside the flipped page
            stream.setTextMatrix(new Matrix(1, 0, 0, -1, x, y));
            stream.showText(shown.toString());
            stream.endText();
            stream.restoreGraphicsState();
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        try {
            stream.addRect(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
            paintPath(paint);
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        try {
            stream.moveTo(startX, startY);
            stream.lineTo(stopX, stopY);
            color(paint, true);
            stream.stroke();
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        float k = radius * KAPPA;
        try {
            stream.moveTo(cx + radius, cy);
            stream.curveTo(cx + radius, cy + k, cx + k, cy + radius, cx, cy + radius);
            stream.curveTo(cx - k, cy + radius, cx - radius, cy + k, cx - radius, cy);
            stream.curveTo(cx - radius, cy - k, cx - k, cy - radius, cx, cy - radius);
            stream.curveTo(cx + k, cy - radius, cx + radius, cy - k, cx + radius, cy);
            stream.closePath();
            paintPath(paint);
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        // The Paint is ignored here, so its alpha and filtering have no effect, unlike
        // Canvas.drawBitmap.
        Bitmap part = src == null ? bitmap : Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
        try {
            stream.saveGraphicsState();
            // the image's own y axis points up
            stream.transform(new Matrix(dst.width(), 0, 0, -dst.height(), dst.left, dst.bottom));
            stream.drawImage(LosslessFactory.createFromImage(document, part), 0, 0, 1, 1);
            stream.restoreGraphicsState();
        } catch (IOException e) {
            fail(e);
        }
    }
}
