/*
 * Tests Util's file and text helpers on files in a JUnit temporary folder, which the rule deletes
 * after each test. It also tests the song folder Main chooses when shared storage is unavailable.
 */
package com.zenrolia.songbook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.TestState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates or overwrites the named file in the temporary folder with exactly these bytes.
     */
    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void readsUtf8WithBomAndFallsBackToSingleByte() throws Exception {
        byte[] utf8 = "{title: Für Elise}".getBytes(StandardCharsets.UTF_8);
        // Three more bytes make room for the UTF-8 byte order mark in front.
        byte[] withBom = new byte[utf8.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, withBom, 3, utf8.length);
        // The byte order mark is dropped, so the text reads the same with and without it.
        assertEquals("{title: Für Elise}", Util.readFileWithGuessedEncoding(write("bom.pro", withBom)));
        assertEquals("{title: Für Elise}", Util.readFileWithGuessedEncoding(write("utf8.pro", utf8)));
        byte[] latin1 = "Café Señor".getBytes(StandardCharsets.ISO_8859_1);
        // In ISO-8859-1 "é" and "ñ" are single bytes followed by ASCII, which is not valid UTF-8.
        // The reader must therefore fall back to a single-byte charset and keep the accents.
        assertEquals("Café Señor", Util.readFileWithGuessedEncoding(write("latin1.pro", latin1)));
        // A missing file yields null, not an exception.
        assertNull(Util.readFileWithGuessedEncoding(new File(tmp.getRoot(), "missing.pro")));
    }

    @Test
    public void splitsCrLfAndCrlfIntoAChangeableList() {
        // Each of \r\n, \r and \n ends one line, and the empty line between two \n is kept.
        List<String> lines = Util.allLines("a\r\nb\rc\n\nd");
        assertEquals(Arrays.asList("a", "b", "c", "", "d"), lines);
        // remove must not throw, so the list must be changeable, unlike a fixed-size
        // Arrays.asList.
        lines.remove(0);
        assertTrue(Util.allLines(null).isEmpty());
        // A trailing newline yields a final empty line; null yields an empty list.
        assertEquals(Arrays.asList("x", ""), Util.allLines("x\n"));
    }

    @Test
    public void nextLineStepsOverEachKindOfLineEnd() {
        String text = "ab\r\ncd\ref\ngh";
        // nextLine returns the index after a line end. "ab\r\n" ends at 4, "cd\r" at 7 and "ef\n"
        // at 10; "gh" has no end, so the result is negative.
        assertEquals(4, Util.nextLine(text, 0));
        assertEquals(7, Util.nextLine(text, 4));
        assertEquals(10, Util.nextLine(text, 7));
        assertTrue(Util.nextLine(text, 10) < 0);
        // Only trailing spaces and tabs are removed.
        assertEquals("ab", Util.trimRight("ab \t"));
    }

    @Test
    public void uniquePathKeepsTheExtension() throws Exception {
        // A name not yet taken is returned unchanged.
        assertEquals("Song.pro", Util.getUniqueDefaultPath(tmp.getRoot(), "Song.pro").getName());
        write("Song.pro", new byte[0]);
        write("Song 2.pro", new byte[0]);
        // With Song.pro and Song 2.pro taken, the number goes before the extension, giving Song
        // 3.pro.
        assertEquals("Song 3.pro", Util.getUniqueDefaultPath(tmp.getRoot(), "Song.pro").getName());
    }

    @Test
    public void copyDirectoryMovesSubfolders() throws Exception {
        File src = tmp.newFolder("old");
        File sub = new File(src, "Folk");
        assertTrue(sub.mkdir());
        Files.write(new File(src, "a.pro").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sub, "b.pro").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        File dest = new File(tmp.getRoot(), "new");
        // cancelCopy is static, so it is cleared to keep an earlier cancel from stopping this
        // copy.
        Util.cancelCopy = false;
        assertEquals(3, Util.copyDirectory(src, dest, true));
        assertEquals("B", Util.readFileWithGuessedEncoding(new File(dest, "Folk/b.pro")));
        assertEquals("A", Util.readFileWithGuessedEncoding(new File(dest, "a.pro")));
        // Passing true as the third argument removes the source folder after copying.
        assertFalse(src.exists());
    }

    @Test(expected = java.io.IOException.class)
    public void copyDirectoryOfAMissingFolderFails() throws Exception {
        // A missing source folder throws IOException rather than returning a count.
        Util.copyDirectory(new File(tmp.getRoot(), "none"), new File(tmp.getRoot(), "dest"), false);
    }

    @Test
    public void withoutSharedStorageTheSongFolderIsTheFixedPath() throws Exception {
        // unavailable storage: the platform lists the app's external files folder as null
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        try {
            // Resetting after the state change makes Main compute its preferences anew under the
            // unknown state. The reset in finally keeps later tests from inheriting this path.
            TestState.reset();
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenrolia.songbook/files/SongBook"),
                    Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath);
        } finally {
            TestState.reset();
        }
    }
}
