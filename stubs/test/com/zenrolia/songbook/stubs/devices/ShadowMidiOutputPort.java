/*
 * Stand-in for android.media.midi.MidiOutputPort under Robolectric: bytes that the MidiStandIn
 * device plays reach every receiver connected to the port.
 */
package com.zenrolia.songbook.stubs.devices;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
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
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
    }

    void deliver(byte[] bytes) throws IOException {
        for (MidiReceiver receiver : receivers) {
            receiver.send(bytes, 0, bytes.length, System.nanoTime());
        }
    }
}
