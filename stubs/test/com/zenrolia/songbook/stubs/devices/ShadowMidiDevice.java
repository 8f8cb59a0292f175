/*
 * Stand-in for an opened android.media.midi.MidiDevice under Robolectric: its ports lead to the
 * MidiStandIn it was opened on.
 */
package com.zenrolia.songbook.stubs.devices;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    MidiStandIn standIn;
    private MidiDeviceInfo info;
    private final List<Object> ports = new ArrayList<>();

    @Implementation
    protected void __constructor__(MidiDeviceInfo deviceInfo, IMidiDeviceServer server, IMidiManager midiManager,
                                   IBinder clientToken, IBinder deviceToken) {
        info = deviceInfo;
    }

    @Implementation
    protected MidiDeviceInfo getInfo() {
        return info;
    }

    @Implementation
    public String toString() {
        return "MidiDevice: " + info;
    }

    /** The device's input: what the app sends reaches the stand-in. Null once it is unplugged. */
    @Implementation
    protected MidiInputPort openInputPort(int portNumber) {
        // Each call builds a new port, so the same input port can be open several times at once,
        // whereas Android's MIDI service gives null for an input port that is already open.
        if (!standIn.isPluggedIn() || portNumber != 0) {
            return null;
        }
        MidiInputPort port = ReflectionHelpers.callConstructor(MidiInputPort.class, ports(portNumber));
        ShadowMidiInputPort shadow = Shadow.extract(port);
        shadow.standIn = standIn;
        standIn.inputPorts.add(port);
        ports.add(port);
        return port;
    }

    /** The device's output: what the stand-in plays reaches the connected receivers. */
    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
        if (!standIn.isPluggedIn() || portNumber != 0) {
            return null;
        }
        MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class, ports(portNumber));
        standIn.outputPorts.add(port);
        ports.add(port);
        return port;
    }

    @Implementation
    protected void close() {
        for (Object port : ports) {
            standIn.inputPorts.remove(port);
            standIn.outputPorts.remove(port);
        }
        ports.clear();
    }

    private static ClassParameter<?>[] ports(int portNumber) {
        return new ClassParameter<?>[]{
                ClassParameter.from(IMidiDeviceServer.class, null),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(FileDescriptor.class, null),
                ClassParameter.from(int.class, portNumber)};
    }
}
