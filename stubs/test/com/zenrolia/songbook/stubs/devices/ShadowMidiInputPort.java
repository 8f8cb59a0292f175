/*
 * Stand-in for android.media.midi.MidiInputPort under Robolectric: the bytes the app sends go to
 * the MidiStandIn device; a closed port (the device was unplugged) refuses them.
 */
package com.zenrolia.songbook.stubs.devices;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {
    MidiStandIn standIn;
    volatile boolean closed;
    private int portNumber;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        this.portNumber = portNumber;
    }

    @Implementation
    protected int getPortNumber() {
        return portNumber;
    }

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        if (closed) {
            throw new IOException("MIDI input port is closed");
        }
        // Android's MidiInputPort rejects an offset or count outside msg, or too large a count,
        // with IllegalArgumentException; here neither is checked.
        standIn.receive(msg, offset, count);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
