/*
 * Helpers for the device tests. resetMain clears static state, song writes a song file, lines
 * builds song text, and show builds the intent that opens a song in SongViewActivity. idle runs
 * the Robolectric main looper. await alternates idling with sleeps until a condition holds, while
 * waitFor only sleeps, for cases where the looper must not be run.
 */
package com.zenrolia.songbook.devices;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.util.Prefs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What the device tests share: a fresh Main for each test, songs in the song folder, waiting for
 * work done on other threads.
 */
final class Devices {
    private Devices() {
    }

    /** Main's and App's static state, which outlives Robolectric's per-test reset. */
    static void resetMain() throws Exception {
        TestState.reset();
    }

    /** A song file in the song folder; written before the library is first loaded. */
    static File song(String name, String text) throws IOException {
        // The folder is the one in Main's current prefs; mkdirs creates it on first use.
        File dir = Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A song of the given number of lines, long enough to scroll. */
    static String lines(String head, int count) {
        StringBuilder sb = new StringBuilder(head);
        for (int i = 1; i <= count; i++) {
            sb.append("[C]Line ").append(i).append(" of the [G]song\n");
        }
        return sb.toString();
    }

    static Intent show(File song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongViewActivity.class);
        // The song is passed as a File extra under SONGPATH, the same key that MidiTest reads
        // back.
        intent.putExtra("SONGPATH", song);
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for other threads, without running the main looper (a running animation never idles). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 checks 25 ms apart, about ten seconds in all; the result is the condition's
        // last value, so it is false on timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    /** Idles the main looper until the condition holds, for work that other threads finish. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idle, check and a 50 ms sleep, about twenty seconds; the looper runs
        // before each check, so that work other threads post to the main thread is delivered.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the final sleep, without idling first.
        return condition.getAsBoolean();
    }
}
