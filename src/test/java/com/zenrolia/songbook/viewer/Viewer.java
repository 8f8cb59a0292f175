/*
 * Helpers the viewer tests share, all built on the Prefs object that Main holds for the
 * application. writeSong puts song text into the folder those prefs name, and open starts
 * SongViewActivity through setup() and then runs the main looper. finger, pinch, stroke and tap
 * build MotionEvents and dispatch them to a view, advancing the looper clock where a gesture needs
 * time to be recognised. TextCanvas is handed to a view's draw and records strings, the points to
 * touch them, rectangles and a count of lines instead of drawing them. resetMain is called before
 * and after each test so prefs and other state set by one test don't reach the next.
 */
package com.zenrolia.songbook.viewer;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers of the viewer tests: a clean Main, songs in the song folder, the viewer started
 * as the song list starts it, and a canvas that records the text drawn on it.
 */
final class Viewer {

    private Viewer() {
    }

    /**
     * Clears Main's static state, which outlives Robolectric's per-test reset.
     */
    static void resetMain() throws Exception {
        TestState.reset();
    }

    static File songFolder() {
        // Files go wherever the app's own prefs place the song book.
        return Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
    }

    /**
     * Writes a song file into the song folder (a category subfolder if given).
     */
    static File writeSong(String category, String name, String text) throws IOException {
        // A null category means the root of the song folder.
        File dir = category == null ? songFolder() : new File(songFolder(), category);
        // mkdirs returns false when the folder already exists, and that result is not checked.
        dir.mkdirs();
        File f = new File(dir, name);
        // FileOutputStream truncates an existing file, so writing the same name twice replaces the
        // song.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String read(File f) throws IOException {
        // Reads the whole file as UTF-8, the same encoding writeSong uses.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the viewer with the song's file, as SongListActivity does.
     */
    static ActivityController<SongViewActivity> open(File path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
        // The File itself goes in as a Serializable extra under "SONGPATH".
        intent.putExtra("SONGPATH", path);
        return open(intent);
    }

    /**
     * Starts the viewer with the intent another screen started it with.
     */
    static ActivityController<SongViewActivity> open(Intent intent) {
        // the phone's screen takes two fingers, so the song view offers pinch zoom
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        // setup() runs create, start, postCreate, resume and visible in that order.
        ActivityController<SongViewActivity> controller = Robolectric.buildActivity(SongViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only tasks already due, without moving the clock; delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Prefs prefs() {
        return Main.getPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * A single pointer with id 0, at full pressure; the remaining obtain arguments are meta state,
     * button state, x and y precision of 1, device, edge flags, source and flags, all 0 apart from
     * the precisions.
     */
    static MotionEvent finger(long down, long time, int action, float x, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 1;
        pc.size = 1;
        return MotionEvent.obtain(down, time, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers at a height of the view moving apart from 100 to 100 + spread px, in 40 ms.
     */
    static void pinch(View v, float y, float spread) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(finger(t, t, MotionEvent.ACTION_DOWN, 100, y));
        for (int i = 0; i <= 5; i++) {
            // Pointer index 1 shifted into the action refers to the second finger, which goes down
            // at step 0 and up at step 5; the steps in between are moves.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == 5 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // With a spread of 100, d is 100, 125, 150, 175, 200 and again 200 over steps 0 to 5,
            // so the second finger goes from x 200 to 300.
            float d = 100 + spread * Math.min(i, 4) / 4;
            MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int p = 0; p < 2; p++) {
                pp[p].id = p;
                pp[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                // The first finger stays at x 100 throughout.
                pc[p].x = p == 0 ? 100 : 100 + d;
                pc[p].y = y;
                pc[p].pressure = 1;
                pc[p].size = 1;
            }
            // The events are 10 ms apart, running from t to t + 50.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts last, also at t + 50.
        v.dispatchTouchEvent(finger(t, t + 50, MotionEvent.ACTION_UP, 100, y));
    }

    /**
     * A finger moving from the first point to the second in 40 ms.
     */
    static void stroke(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(finger(t, t, MotionEvent.ACTION_DOWN, x1, y1));
        for (int i = 1; i <= 4; i++) {
            // Even steps: from (0, 0) to (100, 40), the moves land at (25, 10), (50, 20), (75, 30)
            // and (100, 40).
            v.dispatchTouchEvent(finger(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
        }
        v.dispatchTouchEvent(finger(t, t + 40, MotionEvent.ACTION_UP, x2, y2));
    }

    /**
     * A tap (or, held a second, a long press) at a point of the view, and the time it takes the
     * gesture detector to take it as such.
     */
    static void tap(View v, float x, float y, boolean longPress) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(finger(t, t, MotionEvent.ACTION_DOWN, x, y));
        if (longPress) {
            // Holding the finger for a second outlasts the platform's default long-press timeout
            // of 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The up time is read after the idle, so a long press lifts a second after going down and
        // a tap lifts at the same instant.
        long up = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(finger(t, up, MotionEvent.ACTION_UP, x, y));
        // The second of clock after lifting also lets delayed work posted on the up run, such as a
        // gesture detector's single-tap confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A canvas that keeps the strings drawn on it, and where: the point below the middle of the
     * string's baseline, in the coordinates of the view drawn.
     */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<PointF> points = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();
        /**
         * Counts drawLine calls only; other line-drawing methods are not counted.
         */
        int lines;
        /**
         * Running sums of every translate, applied to the points drawText records.
         */
        private float dx, dy;

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only counted; super is not called, so nothing reaches the bitmap.
            lines++;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only recorded, in drawing order; nothing is drawn.
            rects.add(new RectF(left, top, right, bottom));
        }

        @Override
        public void translate(float x, float y) {
            // super still moves the canvas, so later drawing lands where the view means it to.
            super.translate(x, y);
            dx += x;
            dy += y;
        }

        PointF at(String text) {
            // Gives the first string equal to text, or null if none was drawn.
            int i = texts.indexOf(text);
            return i < 0 ? null : points.get(i);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // The point is the middle of the text's width, a third of the text size above the
            // baseline: "Hello" 50 px wide at (10, 100), size 30, after a translate of (0, 200),
            // gives (35, 290).
            points.add(new PointF(dx + x + paint.measureText(text) / 2, dy + y - paint.getTextSize() / 3));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            texts.add(new String(text, index, count));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }
    }
}
