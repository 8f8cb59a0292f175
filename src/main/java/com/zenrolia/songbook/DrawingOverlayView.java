/*
 * Freehand drawing layer that records strokes for each page index and draws those of the current
 * page. Touch events build currentPath, and on release it is copied into a StrokePath with the
 * colour and width in effect and appended to the current page's list. While a stroke is in
 * progress every ancestor view is asked not to intercept touches. setPage selects the list that
 * onDraw, undo and canUndo use. convertedPaths maps a page's strokes through the inverse of a
 * ZoomImageView matrix so they can be exported in the image's own coordinates.
 */
package com.zenrolia.songbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.zenrolia.songbook.util.ZoomImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingOverlayView extends View {

    public static class StrokePath {
        public Path path;
        public int  color;
        public float width;
        /**
         * The path is copied, so resetting currentPath after a stroke leaves the stored stroke
         * intact.
         */
        StrokePath(Path p, int c, float w) { path = new Path(p); color = c; width = w; }
    }

    // ────────────────────────────────────────────────────────────
    // STATE
    // ────────────────────────────────────────────────────────────

    // Map: pageIndex → list of completed stroke paths
    private final Map<Integer, List<StrokePath>> strokePathsPerPage = new HashMap<>();

    /**
     * Key into strokePathsPerPage; a page with no strokes has no entry.
     */
    private int   currentPage        = 0;
    private int   currentColor       = Color.RED;
    /**
     * Stored into each StrokePath when the stroke ends, so changing it later does not alter
     * earlier strokes.
     */
    private float baseStrokeWidth    = 10f;

    private Path  currentPath;
    private Paint paint;

    // ────────────────────────────────────────────────────────────
    // INITIALIZATION
    // ────────────────────────────────────────────────────────────

    public DrawingOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (attrs != null) {
            // Reads android:enabled from the layout, true by default; while disabled, onTouchEvent
            // passes every event on.
            setEnabled(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
        }
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps keep the many short line segments of a stroke looking continuous.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        currentPath = new Path();
    }

    // ────────────────────────────────────────────────────────────
    // PAGE MANAGEMENT
    // ────────────────────────────────────────────────────────────

    public void setPage(int page) {
        currentPage = page;
        invalidate();
    }

    private List<StrokePath> strokePathsForCurrentPage() {
        List<StrokePath> paths = strokePathsPerPage.get(currentPage);
        // An empty list is returned without being stored, so any caller that adds to it must pass
        // it to setStrokePathsForCurrentPage, as ACTION_UP does.
        if (paths == null) paths = new ArrayList<>();
        return paths;
    }

    private void setStrokePathsForCurrentPage(List<StrokePath> paths) {
        strokePathsPerPage.put(currentPage, paths);
    }

    // ────────────────────────────────────────────────────────────
    // DRAWING CONTROLS
    // ────────────────────────────────────────────────────────────

    public void setCurrentColor(int color) {
        currentColor = color;
    }

    public void setStrokeWidth(int width) {
        // Held as a float; getStrokeWidth truncates it back to an int.
        baseStrokeWidth = width;
    }

    public int getStrokeWidth() {
        return (int) baseStrokeWidth;
    }

    public void undo() {
        List<StrokePath> paths = strokePathsForCurrentPage();
        if (paths.size() > 0) {
            // Only the newest stroke of the current page is removed; an emptied list stays in the
            // map and canUndo then reports false.
            paths.remove(paths.size() - 1);
            setStrokePathsForCurrentPage(paths);
        }
        invalidate();
    }

    public boolean canUndo() {
        return strokePathsForCurrentPage().size() > 0;
    }

    /**
     * Returns all strokes of the specified page transformed by the inverse of the
     * ZoomImageView matrix, with the stroke width corrected by the scale factor.
     *
     * @param zoomImageView the ZoomImageView used to extract the zoom matrix
     * @param page          the page to export strokes for
     */
    public List<StrokePath> convertedPaths(ZoomImageView zoomImageView, int page) {
        List<StrokePath> out = new ArrayList<>();
        Matrix zoomInverse = new Matrix();

        // A non-invertible matrix, such as one with zero scale, gives an empty export.
        if (!zoomImageView.matrix.invert(zoomInverse)) {
            Log.w(getClass().getSimpleName(), "Cannot transform zoomImageView matrix");
            return out;
        }

        // Extract scale from the zoom matrix
        float scaleFactor = 1 / getMatrixScaleFactor(zoomImageView.matrix);

        // Reads the requested page directly, not currentPage; a page without strokes exports an
        // empty list.
        List<StrokePath> strokes = strokePathsPerPage.get(page);

        if (strokes == null)
            return out;

        for (StrokePath stroke : strokes) {
            Path transformed = new Path(stroke.path);
            // The copy is transformed, so the stored strokes keep their screen coordinates.
            transformed.transform(zoomInverse);
            float correctedWidth = stroke.width * scaleFactor;
            out.add(new StrokePath(transformed, stroke.color, correctedWidth));
        }

        return out;
    }

    private float getMatrixScaleFactor(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float skewX  = values[Matrix.MSKEW_X];
        // The length of the first matrix row gives the uniform scale even with rotation: scale 2
        // rotated 90 degrees stores 0 and -2, and the square root gives 2.
        return (float) Math.sqrt(scaleX * scaleX + skewX * skewX);
    }

    // ────────────────────────────────────────────────────────────
    // DRAWING LOGIC
    // ────────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The shared paint is reset for each stroke, then the live path is drawn last so it lies
        // on top.
        for (StrokePath stroke : strokePathsForCurrentPage()) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }

        if (!currentPath.isEmpty()) {
            paint.setColor(currentColor);
            paint.setStrokeWidth(baseStrokeWidth);
            canvas.drawPath(currentPath, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled overlay pass touches to the views beneath.
        if (!isEnabled()) return false;

        // events from tool types 13 and unknown are consumed without drawing
        int toolType = event.getToolType(0);
        if (toolType == 13 || toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        // The action is compared without masking, so secondary-pointer actions fall to the default
        // branch and are not consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ancestors are told not to intercept so a scrolling or zooming parent cannot take
                // over the gesture; returning true keeps the following move and up events coming
                // here.
                toggleParentIntercept(true);
                currentPath.moveTo(x, y);
                return true;

            case MotionEvent.ACTION_MOVE:
                int historySize = event.getHistorySize();
                // Batched intermediate points are added in order so fast strokes keep their shape.
                for (int i = 0; i < historySize; i++) {
                    float hx = event.getHistoricalX(i);
                    float hy = event.getHistoricalY(i);
                    currentPath.lineTo(hx, hy);
                }
                currentPath.lineTo(x, y);
                break;

            case MotionEvent.ACTION_UP:
                currentPath.lineTo(x, y);
                List<StrokePath> paths = strokePathsForCurrentPage();
                // StrokePath copies the path, so the reset below only clears the live stroke.
                paths.add(new StrokePath(currentPath, currentColor, baseStrokeWidth));
                setStrokePathsForCurrentPage(paths);
                currentPath.reset();

                toggleParentIntercept(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards the unfinished stroke without storing it.
                currentPath.reset();
                toggleParentIntercept(false);
                break;

            default:
                return false;
        }

        invalidate();
        return true;
    }

    private void toggleParentIntercept(boolean intercept) {
        ViewParent parent = getParent();
        // Walks every ancestor up to the root; true is sent on down, false on up or cancel.
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(intercept);
            parent = parent.getParent();
        }
    }

    // ────────────────────────────────────────────────────────────
    // CLEANUP
    // ────────────────────────────────────────────────────────────

    // Clears drawings on current page
    public void clearCanvas() {
        // Removing the entry also makes canUndo false for this page, and any stroke in progress is
        // dropped.
        strokePathsPerPage.remove(currentPage);
        currentPath.reset();
        invalidate();
    }

    // Clears all drawings
    public void clear() {
        // The page index is kept, so drawing continues on the same page.
        strokePathsPerPage.clear();
        currentPath.reset();
        invalidate();
    }
}
