package com.zenrolia.songbook.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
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
        for (Field f : Main.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType().isPrimitive() ? (f.getType() == boolean.class ? (Object) false : (Object) 0) : null);
            }
        }
        App.songViewActivityForPeer2Peer = null;
    }

    static File songFolder() {
        return Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
    }

    /**
     * Writes a song file into the song folder (a category subfolder if given).
     */
    static File writeSong(String category, String name, String text) throws IOException {
        File dir = category == null ? songFolder() : new File(songFolder(), category);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the viewer with the song's file, as SongListActivity does.
     */
    static ActivityController<SongViewActivity> open(File path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
        intent.putExtra("SONGPATH", path);
        ActivityController<SongViewActivity> controller = Robolectric.buildActivity(SongViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Prefs prefs() {
        return Main.getPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * A canvas that keeps the strings drawn on it.
     */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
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
