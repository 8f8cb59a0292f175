/*
 * Stand-in for the device's font metrics (android.graphics.Paint's ascent, descent, font
 * spacing, font metrics and text widths, native text code on a device) under Robolectric's
 * legacy graphics, where the metrics are all 0 (every line of text would be 0 pixels high) and a
 * letter is 1 pixel wide at any size. It gives the proportions of the device's default sans-serif
 * font at the paint's text size, an average letter being 0.55 of it wide, and a copied paint
 * keeps the text size; all else is Robolectric's ShadowPaint. Used by the viewer's tests through @Config(shadows = ...).
 */
package com.zenrolia.songbook.shadows;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowPaintMetrics extends ShadowPaint {

    private static final float LETTER = 0.55f;
    private static final float TOP = -1.056f, ASCENT = -0.928f, DESCENT = 0.244f, BOTTOM = 0.271f;

    @Implementation
    @Override
    protected void __constructor__(Paint otherPaint) {
        super.__constructor__(otherPaint);
        setTextSize(otherPaint.getTextSize());
    }

    @Implementation
    protected float measureText(String text) {
        // Each character gets the same width whatever the glyph, typeface or letter spacing,
        // unlike a real font: 10 letters at size 20 give 110.
        return text.length() * LETTER * getTextSize();
    }

    @Implementation
    protected float measureText(String text, int start, int end) {
        // Unlike Paint, there is no range check here, so an end before start gives a negative
        // width.
        return (end - start) * LETTER * getTextSize();
    }

    @Implementation
    protected float measureText(CharSequence text, int start, int end) {
        return (end - start) * LETTER * getTextSize();
    }

    @Implementation
    protected float measureText(char[] text, int index, int count) {
        return count * LETTER * getTextSize();
    }

    @Implementation
    protected float ascent() {
        return ASCENT * getTextSize();
    }

    @Implementation
    protected float descent() {
        return DESCENT * getTextSize();
    }

    @Implementation
    protected float getFontSpacing() {
        return (DESCENT - ASCENT) * getTextSize();
    }

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        if (metrics != null) {
            metrics.top = TOP * getTextSize();
            metrics.ascent = ascent();
            metrics.descent = descent();
            metrics.bottom = BOTTOM * getTextSize();
            metrics.leading = 0;
        }
        return getFontSpacing();
    }
}
