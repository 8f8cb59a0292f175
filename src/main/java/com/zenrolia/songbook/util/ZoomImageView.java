package com.zenrolia.songbook.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits a new image into the view and lets the user zoom it with two fingers
 * and pan it when zoomed in. Taps and vertical flings that cannot pan any further go to the
 * listener.
 */
public class ZoomImageView extends AppCompatImageView {

    public interface ZoomImageViewListener {
        boolean onDoubleTap(MotionEvent me);
        boolean onSingleTap(MotionEvent me);
        /** A fling towards the end of the document (the finger moves up). */
        boolean onFlingDown();
        /** A fling towards the start of the document (the finger moves down). */
        boolean onFlingUp();
    }

    private static final float MAX_ZOOM = 5f;

    public ZoomImageViewListener listener;
    /**
     * The image matrix: from the image's pixels to the view.
     */
    public Matrix matrix = new Matrix();

    private float fitScale = 1f;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener != null && listener.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                clampMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (listener == null || Math.abs(velocityY) <= Math.abs(velocityX)) {
                    return false;
                }
                RectF r = imageRect();
                if (r == null) {
                    return false;
                }
                // Only at the edge of the image: until then the finger pans it.
                if (velocityY < 0 && r.bottom <= getHeight() + 1) {
                    return listener.onFlingDown();
                }
                if (velocityY > 0 && r.top >= -1) {
                    return listener.onFlingUp();
                }
                return false;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                float factor = detector.getScaleFactor();
                // Not smaller than fitting the view, not larger than MAX_ZOOM times that.
                if (scale * factor < fitScale) {
                    factor = fitScale / scale;
                } else if (scale * factor > fitScale * MAX_ZOOM) {
                    factor = fitScale * MAX_ZOOM / scale;
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampMatrix();
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before the fields are there.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Scales the image to fit the view, centred.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        fitScale = Math.min((float) w / dw, (float) h / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((w - dw * fitScale) / 2, (h - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    /**
     * Keeps the image on the view: centred where it is smaller than the view, else covering it.
     */
    private void clampMatrix() {
        RectF r = imageRect();
        if (r == null) {
            return;
        }
        float dx = 0, dy = 0;
        int w = getWidth();
        int h = getHeight();
        if (r.width() <= w) {
            dx = (w - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < w) {
            dx = w - r.right;
        }
        if (r.height() <= h) {
            dy = (h - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < h) {
            dy = h - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
