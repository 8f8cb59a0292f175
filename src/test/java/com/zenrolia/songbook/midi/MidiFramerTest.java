/*
 * Feeds raw MIDI bytes into MidiFramer in chunks and records each complete message it passes on as
 * a hex string. The tests check running status, real-time bytes, SysEx and stray data bytes.
 */
package com.zenrolia.songbook.midi;

import static org.junit.Assert.assertEquals;

import android.media.midi.MidiReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiFramerTest {

    private final List<String> messages = new ArrayList<>();

    private final MidiFramer framer = new MidiFramer(new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            StringBuilder sb = new StringBuilder();
            // Only count bytes starting at offset belong to the message, so they are copied out
            // before each is written as two hex digits.
            for (byte b : Arrays.copyOfRange(msg, offset, offset + count))
                sb.append(String.format("%02X", b & 0xFF));
            messages.add(sb.toString());
        }
    });

    private void feed(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            b[i] = (byte) bytes[i];
        framer.send(b, 0, b.length);
    }

    @Test
    public void expandsRunningStatusAcrossChunks() throws Exception {
        // The status 0x90 arrives in one chunk and its first data byte in the next. The later pair
        // reuses 0x90, and 0xC1 takes one data byte, so 05 and 07 each make their own message.
        feed(0x90, 0x3C);
        feed(0x40, 0x3E, 0x40, 0xC1, 0x05, 0x07);
        assertEquals(Arrays.asList("903C40", "903E40", "C105", "C107"), messages);
    }

    @Test
    public void passesRealTimeBytesAndWholeSysEx() throws Exception {
        // 0xF8 goes out at once, even in the middle of a message or a SysEx. The trailing 0x01
        // after F7 has no status to belong to and is dropped.
        feed(0xB0, 0x40, 0xF8, 0x7F, 0xF0, 0x7E, 0x01, 0xF8, 0x02, 0xF7, 0x01);
        assertEquals(Arrays.asList("F8", "B0407F", "F8", "F07E0102F7"), messages);
    }

    @Test
    public void dropsStrayDataAndEndsRunningStatusAtSystemCommon() throws Exception {
        // 0x12 and 0x34 come before any status and are dropped. After F3 02, the 05 is also
        // dropped because F3 ended running status, and F6 stands alone.
        feed(0x12, 0x34, 0xF3, 0x02, 0x05, 0xF6);
        assertEquals(Arrays.asList("F302", "F6"), messages);
    }
}
