/*
 * Checks PalmDatabase against the Guitar.pdb asset shipped with the app, and against bytes that
 * form no database. For such bytes load must return false, while readIn must throw IOException.
 */
package com.zenrolia.songbook.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PalmDatabaseTest {

    /**
     * Reads the whole asset into memory 4096 bytes at a time and stops when read returns no more
     * bytes.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0)
                out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void shippedGuitarDatabaseHoldsItsChords() throws Exception {
        PalmDatabase pdb = new PalmDatabase();
        assertTrue(pdb.load(asset("Guitar.pdb")));
        Map<String, byte[]> chords = new HashMap<>();
        for (int i = 0; i < pdb.size(); i++) {
            byte[] data = pdb.getPalmRecord(i).getData();
            // Records shorter than two bytes, or starting with either marker byte, are skipped
            // rather than read as chords.
            if (data.length < 2 || data[0] == (byte) 0xFE || data[0] == (byte) 0xCE)
                continue;
            // The chord name is the text from byte 8 to the end of the record. The first six bytes
            // are kept as the frets, in the string order the C major check uses.
            chords.put(PalmDatabase.stringFromBytes(data, 8, data.length - 8), Arrays.copyOf(data, 6));
        }
        // A later record with the same name replaces the earlier one, so six means six distinct
        // names.
        assertTrue(chords.size() >= 6);
        // C major: x32010, muted is 15
        assertArrayEquals(new byte[]{15, 3, 2, 0, 1, 0}, chords.get("C"));
        assertArrayEquals(new byte[]{0, 2, 2, 0, 0, 0}, chords.get("Em"));
    }

    @Test
    public void refusesDataThatIsNoPalmDatabase() {
        assertFalse(new PalmDatabase().load("{title: not a database}".getBytes()));
        // Plain text and a block of zero bytes must both be refused with false, not with an
        // exception.
        assertFalse(new PalmDatabase().load(new byte[10]));
        byte[] text = "{title: not a database}".getBytes();
        // readIn, called directly, reports the same input as an IOException.
        assertThrows(IOException.class, () -> new PalmDatabase().readIn(new DataInputStream(new ByteArrayInputStream(text)), text.length));
    }
}
