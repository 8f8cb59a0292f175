package com.zenrolia.songbook.midi;

import android.media.midi.MidiReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Splits a MIDI byte stream into whole messages and hands each on to the receiver: running status
 * is expanded, real-time bytes pass on at once, and a SysEx goes on whole from F0 to F7.
 */
public class MidiFramer extends MidiReceiver {

    private final MidiReceiver receiver;
    private final byte[] message = new byte[3];
    private int runningStatus;
    private int count;
    private int needed;
    private ByteArrayOutputStream sysex;

    public MidiFramer(MidiReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Data bytes that follow the status byte.
     */
    private static int dataLength(int status) {
        if (status < 0xF0) {
            int type = status & 0xF0;
            return (type == 0xC0 || type == 0xD0) ? 1 : 2;
        }
        switch (status) {
            case 0xF1:
            case 0xF3:
                return 1;
            case 0xF2:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public synchronized void onSend(byte[] msg, int offset, int length, long timestamp) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            int b = msg[i] & 0xFF;
            if (b >= 0xF8) {
                receiver.send(new byte[]{(byte) b}, 0, 1, timestamp);
            } else if (b >= 0x80) {
                if (sysex != null && b != 0xF0) {
                    if (b == 0xF7)
                        sysex.write(b);
                    byte[] s = sysex.toByteArray();
                    sysex = null;
                    receiver.send(s, 0, s.length, timestamp);
                    if (b == 0xF7)
                        continue;
                }
                runningStatus = 0;
                if (b == 0xF0) {
                    sysex = new ByteArrayOutputStream();
                    sysex.write(b);
                } else if (b != 0xF7) {
                    message[0] = (byte) b;
                    count = 1;
                    needed = dataLength(b);
                    if (needed == 0)
                        receiver.send(message, 0, 1, timestamp);
                    else
                        runningStatus = b;
                }
            } else if (sysex != null) {
                sysex.write(b);
            } else if (runningStatus != 0) {
                message[count++] = (byte) b;
                if (count > needed) {
                    receiver.send(message, 0, count, timestamp);
                    count = 1;
                    // System common messages have no running status.
                    if (runningStatus >= 0xF0)
                        runningStatus = 0;
                }
            }
        }
    }
}
