/*
 * Stand-in for the system MIDI service behind android.media.midi.MidiManager under Robolectric:
 * lists and opens the MidiStandIn devices that are plugged in and tells registered callbacks
 * about devices coming and going.
 */
package com.zenrolia.songbook.stubs.devices;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiManager.class)
public class ShadowMidiManager {

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return MidiStandIn.devices();
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        MidiStandIn.register(callback, handler);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        MidiStandIn.unregister(callback);
    }

    /** A device that is no longer plugged in opens as null, as with the system service. */
    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiStandIn standIn = MidiStandIn.forInfo(info);
        final MidiDevice device = standIn != null ? standIn.open() : null;
        MidiStandIn.post(handler, () -> listener.onDeviceOpened(device));
    }
}
