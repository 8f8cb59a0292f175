/*
 * Runs StartScreen through JUnit outside the test suite, prints the trace of each failure to
 * stderr, and exits with 0 on success and 1 otherwise.
 */
package com.zenrolia.songbook;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): boots the app under Robolectric, its host here, on the song folder
 * named by -Dsongs, starts the launcher activity and prints what the screen shows (-Dpng=FILE also
 * writes a picture of the window where this machine can draw it).
 */
public class Start {

    public static void main(String[] args) {
        String png = System.getProperty("png", "");
        // Native graphics is asked for only when a picture is wanted and os.arch contains 64 but
        // not aarch.
        if (!png.isEmpty() && System.getProperty("os.arch").contains("64") && !System.getProperty("os.arch").contains("aarch"))
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
