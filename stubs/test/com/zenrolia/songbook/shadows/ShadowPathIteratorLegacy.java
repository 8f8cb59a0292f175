/*
 * Stand-in for the device's path iterator (android.graphics.PathIterator, native Skia code on a
 * device) under Robolectric's legacy graphics (a shadow, compiled with the tests), where
 * Robolectric's own iterator reports no segments. It walks the segments that Robolectric's
 * legacy Path keeps, giving each as Android does: the segment's start point first, then its
 * control and end points. Listed in robolectric.properties.
 */
package com.zenrolia.songbook.shadows;

import android.graphics.Path;
import android.graphics.PathIterator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

@Implements(PathIterator.class)
public class ShadowPathIteratorLegacy {

    private final List<Integer> verbs = new ArrayList<>();
    private final List<float[]> points = new ArrayList<>();
    private int index;

    @Implementation
    protected void __constructor__(Path path) {
        Shape shape = ReflectionHelpers.callInstanceMethod(Shadow.extract(path), "getJavaShape");
        java.awt.geom.PathIterator it = shape.getPathIterator(null);
        float[] c = new float[6];
        float lastX = 0, lastY = 0, startX = 0, startY = 0;
        for (; !it.isDone(); it.next()) {
            // Only move, line, quad, cubic and close come out here, never VERB_CONIC, which a
            // device gives for ovals, circles and arcs that Skia keeps as conics.
            switch (it.currentSegment(c)) {
                case java.awt.geom.PathIterator.SEG_MOVETO:
                    add(PathIterator.VERB_MOVE, c[0], c[1]);
                    lastX = startX = c[0];
                    lastY = startY = c[1];
                    break;
                case java.awt.geom.PathIterator.SEG_LINETO:
                    add(PathIterator.VERB_LINE, lastX, lastY, c[0], c[1]);
                    lastX = c[0];
                    lastY = c[1];
                    break;
                case java.awt.geom.PathIterator.SEG_QUADTO:
                    add(PathIterator.VERB_QUAD, lastX, lastY, c[0], c[1], c[2], c[3]);
                    lastX = c[2];
                    lastY = c[3];
                    break;
                case java.awt.geom.PathIterator.SEG_CUBICTO:
                    add(PathIterator.VERB_CUBIC, lastX, lastY, c[0], c[1], c[2], c[3], c[4], c[5]);
                    lastX = c[4];
                    lastY = c[5];
                    break;
                default:
                    add(PathIterator.VERB_CLOSE, lastX, lastY);
                    lastX = startX;
                    lastY = startY;
                    break;
            }
        }
    }

    private void add(int verb, float... p) {
        verbs.add(verb);
        points.add(p);
    }

    @Implementation
    protected boolean hasNext() {
        return index < verbs.size();
    }

    @Implementation
    protected int peek() {
        return hasNext() ? verbs.get(index) : PathIterator.VERB_DONE;
    }

    @Implementation
    protected int next(float[] p, int offset) {
        if (p.length < offset + 8) {
            throw new ArrayIndexOutOfBoundsException("points array must be able to hold at least 8 entries");
        }
        if (!hasNext()) {
            return PathIterator.VERB_DONE;
        }
        float[] segment = points.get(index);
        System.arraycopy(segment, 0, p, offset, segment.length);
        return verbs.get(index++);
    }
}
