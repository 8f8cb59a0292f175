/*
 * Stand-in for a MIDI device plugged into the phone (one input port and one output port) and for
 * the system's MIDI service that announces it. Under Robolectric there is no MIDI service:
 * install() registers one with FEATURE_MIDI on; plugIn() and unplug() add and remove the device
 * the way the system does, telling every registered DeviceCallback. What the app sends to the
 * device's input port is kept; play() sends bytes from the device's output port to the app.
 */
package com.zenrolia.songbook.stubs.devices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class MidiStandIn {
    private static final List<MidiStandIn> pluggedIn = new ArrayList<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private static int nextId = 1;

    final MidiDeviceInfo info;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final List<MidiInputPort> inputPorts = new ArrayList<>();
    final List<MidiOutputPort> outputPorts = new ArrayList<>();

    public MidiStandIn(String name) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        // The device reports fixed port names in and out and an id from a counter kept here,
        // rather than an id handed out by the system service.
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 1, 1, new String[]{"in"}, new String[]{"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** The system's MIDI service, with no device plugged in. */
    public static synchronized void install(Context context) {
        pluggedIn.clear();
        callbacks.clear();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        // createNullProxy answers every IMidiManager call with null, zero or false, so none of the
        // system service's own bookkeeping happens; the device list and callbacks kept here stand
        // in for it.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    public void plugIn() {
        synchronized (MidiStandIn.class) {
            pluggedIn.add(this);
        }
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks().entrySet()) {
            post(e.getValue(), () -> e.getKey().onDeviceAdded(info));
        }
    }

    /** Pulled out: its ports close and the device is gone from the list. */
    public void unplug() {
        synchronized (MidiStandIn.class) {
            pluggedIn.remove(this);
        }
        closePorts();
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks().entrySet()) {
            post(e.getValue(), () -> e.getKey().onDeviceRemoved(info));
        }
    }

    /** Bytes from the device, to every receiver connected to its output port. */
    public void play(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        for (MidiOutputPort port : new ArrayList<>(outputPorts)) {
            ShadowMidiOutputPort shadow = Shadow.extract(port);
            shadow.deliver(bytes);
        }
    }

    /** All bytes the app sent to the device so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    synchronized void receive(byte[] msg, int offset, int count) {
        received.write(msg, offset, count);
    }

    synchronized boolean isPluggedIn() {
        synchronized (MidiStandIn.class) {
            return pluggedIn.contains(this);
        }
    }

    MidiDevice open() {
        MidiDevice device = ReflectionHelpers.callConstructor(MidiDevice.class,
                ClassParameter.from(MidiDeviceInfo.class, info),
                ClassParameter.from(android.media.midi.IMidiDeviceServer.class, null),
                ClassParameter.from(IMidiManager.class, null),
                ClassParameter.from(android.os.IBinder.class, null),
                ClassParameter.from(android.os.IBinder.class, null));
        ShadowMidiDevice shadow = Shadow.extract(device);
        shadow.standIn = this;
        return device;
    }

    void closePorts() {
        for (MidiInputPort port : new ArrayList<>(inputPorts)) {
            ((ShadowMidiInputPort) Shadow.extract(port)).closed = true;
        }
        for (MidiOutputPort port : new ArrayList<>(outputPorts)) {
            ((ShadowMidiOutputPort) Shadow.extract(port)).receivers.clear();
        }
        inputPorts.clear();
        outputPorts.clear();
    }

    static synchronized MidiDeviceInfo[] devices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[pluggedIn.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = pluggedIn.get(i).info;
        }
        return infos;
    }

    static synchronized MidiStandIn forInfo(MidiDeviceInfo info) {
        for (MidiStandIn d : pluggedIn) {
            if (d.info.equals(info)) {
                return d;
            }
        }
        return null;
    }

    static synchronized void register(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    static synchronized void unregister(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    private static synchronized Map<MidiManager.DeviceCallback, Handler> callbacks() {
        return new LinkedHashMap<>(callbacks);
    }

    static void post(Handler handler, Runnable r) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(r);
    }
}
