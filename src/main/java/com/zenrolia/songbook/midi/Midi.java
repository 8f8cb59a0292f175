/*
 * Connects to every Android MIDI device that exposes ports. Bytes arriving from any of them are
 * framed into MidiEvent objects, and each event is recorded in a short most-recent-first history.
 * That history is matched against an index of songs keyed by the last event of each song's
 * selection sequence, and the result is reported to the song-selection and page-scroll handlers.
 * Device and port lists are shared state that open() rebuilds from scratch whenever a device is
 * added or removed. Events can also be sent out to every open input port.
 */
package com.zenrolia.songbook.midi;

import static android.os.Build.VERSION_CODES.M;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.data.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class Midi {
    public static boolean isMidiSupported(Context ctx) {
    	return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI);
    }

    private final MidiManager midiManager;
    private final List<MidiInputPort> inputPorts;
    private final List<MidiOutputPort> outputPorts;
    private final List<MidiDevice> devices;
    /**
     * When set, logOutput appends each message here on the UI thread as well as to the log.
     */
    public TextView logView;
    /**
     * Every opened output port is connected to this framer, so all devices feed one stream. The
     * stream is split into complete messages before it reaches onMidiEvent.
     */
    private MidiFramer midiFramer;
    
    private final Activity ctx;
    /**
     * Used by sendEvents to space scheduled notes 100 ms apart (NANOS_PER_SECOND / 10).
     */
    final long NANOS_PER_SECOND = 1000000000L;

    /**
     * Upper bound on lastMidiCommands. It also bounds how many received events a song sequence can
     * be matched against.
     */
    final int MAX_MIDI_EVENTS = 10;

    /**
     * Key is the final event of a song's selection sequence. The value lists the absolute paths of
     * every song ending with that event, since several songs may share it.
     */
    private LinkedHashMap<MidiEvent, List<String>> midiSelectSongs = new LinkedHashMap<>(); // last MidiEvent to Songs map
    /**
     * Insertion order is kept, so the oldest event is first and the newest last.
     */
    public LinkedHashSet<MidiEvent> lastMidiCommands = new LinkedHashSet<>();

    /**
     * The framer and midiManager must exist before open() runs, because open() connects output
     * ports to the framer. The device callback is registered only after the first open, and it
     * runs on the main looper.
     */
    @TargetApi(M)
	public Midi(Activity ctx) {
        this.ctx = ctx;
        inputPorts = new ArrayList<>();
        outputPorts = new ArrayList<>();
        devices = new ArrayList<>();
        midiFramer = new MidiFramer(new MidiReceiver() {
            @Override
            public void onSend(byte[] bytes, int start_ndx, int count, long timestamp) throws IOException {
                // Only the slice belonging to this message is copied. Bytes that
                // midiEventFromBytes turns into null are dropped without a log entry.
                MidiEvent event= MidiEvent.midiEventFromBytes(Arrays.copyOfRange(bytes, start_ndx, start_ndx + count));
                if(event != null) {
                    Log.v(getClass().getSimpleName(), "Received MIDI event "+event);
                    Midi.this.onMidiEvent(event);
                }

            }
        });
        midiManager = (MidiManager)ctx.getSystemService(Context.MIDI_SERVICE);
        open();
        midiManager.registerDeviceCallback(deviceCallback, new Handler(ctx.getMainLooper()));

    }

    /**
     * Any device added or removed triggers a full close-and-reopen of every device, not just the
     * one that changed.
     */
    private MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
            Log.v(getClass().getSimpleName(), "Device addded "+deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
            super.onDeviceAdded(deviceInfo);
            open();
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
            Log.v(getClass().getSimpleName(), "Device removed "+deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
            super.onDeviceRemoved(deviceInfo);
            open();
        }
    };

    /**
     * Feeds a fixed event sequence through onMidiEvent as if it had been received, which exercises
     * matching and scrolling without hardware.
     */
    public void test() {
        MidiEvent[] events = MidiEvent.midiEventsFromString("CC99.3 CC99.22 CC98.6 CC6.2 CC38.1");
        for(MidiEvent event : events) {
            onMidiEvent(event);
        }

    }
	
	/**
	 * Returns a comma-separated list of device names, or an empty string when no device is open.
	 * Each name falls back through name, Bluetooth device, product and manufacturer, and finally
	 * the info's toString.
	 */
	@TargetApi(M)
	public String connectedDevices() {
		StringBuffer sb = new StringBuffer();
		Iterator<MidiDevice> it = devices.iterator();
		MidiDevice dev;
		while(it.hasNext()) {
			dev = it.next();
			if (sb.length() != 0) {
				sb.append(", ");
			}
			String name = dev.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
			if(name == null)
				name = dev.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
			if(name == null)
				name = dev.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
			if(name == null)
				name = dev.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
			if(name == null)
				name = dev.getInfo().toString();
			sb.append(name);
		}
		return sb.toString();
	}
	
	/**
	 * The callback is unregistered first, so later device changes no longer call open() and reopen
	 * ports after they are closed.
	 */
	public void close() {
        midiManager.unregisterDeviceCallback(deviceCallback);
		closePorts();
        closeDevices();
	}
	
	@TargetApi(M)
	private void closeDevices() {
		for(MidiDevice dev : devices) {
			try {
				dev.close();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Could not close device "+dev);
			}
		}
		devices.clear();
	}
	
	@TargetApi(M)
	private void closePorts() {
		for(MidiInputPort port : inputPorts) {
			try {
				port.close();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Could not close port "+port);
			}
		}
		inputPorts.clear();
		for(MidiOutputPort port : outputPorts) {
			try {
				port.disconnect(midiFramer);
				port.close();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Could not close port "+port);
			}
		}
		outputPorts.clear();
	}

    /**
     * The index is cleared first, so the result reflects only the given songs.
     */
    public void indexSongs(List<Song> songs) {
        Log.v(getClass().getSimpleName(),"MIDI indexSongs "+songs.size());
        midiSelectSongs.clear();
        for(Song s : songs)
            indexSong(s);
    }

    private void indexSong(Song s) {
        MidiEvent[] midiEvents = s.midiEventsToSelect();
        // Songs without a selection sequence are left out of the index entirely.
        if(midiEvents != null &&  midiEvents.length > 0) {
            List<String> songList = midiSelectSongs.get(midiEvents[midiEvents.length-1]);
            if(songList == null) {
                songList = new ArrayList<>();
                midiSelectSongs.put(midiEvents[midiEvents.length-1], songList);
            }
            songList.add(s.path.getAbsolutePath());
        }
    }

    /**
     * Deleting first keeps the path from appearing twice, and it moves the song if its final
     * selection event changed.
     */
    public void updateSongInIndex(Song s) {
        deleteSongFromIndex(s);
        indexSong(s);
    }

    private MidiEvent keyForSongInIndex(Song s) {
        for(MidiEvent midiEvent : midiSelectSongs.keySet()) {
            if(midiSelectSongs.get(midiEvent).equals(s.path.getAbsolutePath()))
                return midiEvent;
        }
        return null;
    }
    /**
     * Removes the path from every list. Lists left empty stay in the map as keys.
     */
    public void deleteSongFromIndex(Song s) {

        for(List<String> songList : midiSelectSongs.values())
            songList.remove(s.path.getAbsolutePath());
    }
	
	private void logOutput(final String str) {
		Log.i(getClass().getSimpleName(), str);

		if(logView != null)
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String newText = logView.getText()+"\n"+str;
					logView.setText(newText);
				}
			});
	}

	/**
	 * Everything is closed first, then each device with at least one port is opened
	 * asynchronously. The listener runs on the main looper, so devices and ports are added there.
	 */
	@TargetApi(M)
	private void open() {
		
		closePorts();
        closeDevices();

		for(MidiDeviceInfo devInfo : midiManager.getDevices()) {
			Log.v(getClass().getSimpleName(), "opening MIDI device "+devInfo);
			if(devInfo.getInputPortCount() != 0 ||
                    devInfo.getOutputPortCount() != 0) {
				midiManager.openDevice(devInfo, new MidiManager.OnDeviceOpenedListener() {
					@Override
					public void onDeviceOpened(MidiDevice device) {
						if(device != null) {
							Log.v(getClass().getSimpleName(), "opened device "+device);
							devices.add(device);
							for(MidiDeviceInfo.PortInfo portInfo :  device.getInfo().getPorts()) {
								Log.v(getClass().getSimpleName(), "MIDI port "+portInfo);
								
								// A device's output port is what this app receives from, so it
								// goes to the framer. Input ports are kept for sendEvents.
								if(portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
									MidiOutputPort midioutPort = device.openOutputPort(portInfo.getPortNumber());
									if(midioutPort != null) {
										logOutput("Opened output "+portInfo.getPortNumber()+" on device "+device);
										outputPorts.add(midioutPort);
                                        midioutPort.connect(midiFramer);
									}
								}
								if(portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
									MidiInputPort midiInputPort = device.openInputPort(portInfo.getPortNumber());
									if(midiInputPort != null) {
										logOutput("Opened input "+portInfo.getPortNumber()+" on device "+device);
										inputPorts.add(midiInputPort);
									}
								}
							}
						} else {
							Log.e(getClass().getSimpleName(), "could not open device "+device);
						}
						// This runs after each device finishes opening. With two devices, the
						// toast and handler can fire twice, the first time naming only the devices
						// opened so far.
						if(inputPorts.size() != 0 || outputPorts.size() != 0) {
							String connDev = connectedDevices();
							Toast.makeText(ctx, "Connected to "+connDev, Toast.LENGTH_SHORT).show();
								if(midiConnectionHandler != null)
									midiConnectionHandler.onMidiDevicesConnected(connDev);
						}
					}
				}, new Handler(ctx.getMainLooper()));
			}
		}
	}

    /**
     * All of the work below runs on the UI thread, so updates to lastMidiCommands from here do not
     * overlap one another.
     */
    private void onMidiEvent(final MidiEvent event) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update last midi commands
                lastMidiCommands.remove(event);
                lastMidiCommands.add(event);
                while(lastMidiCommands.size() > MAX_MIDI_EVENTS) { // remove oldest
                    Iterator<MidiEvent> it = lastMidiCommands.iterator();
                    it.next();
                    it.remove();
                }

                if(midiEventHandler != null) {
                    // The copy is reversed so that index 0 holds the newest event, which
                    // songForMidiEvents uses as the lookup key.
                    List<MidiEvent> lme = new ArrayList<>(lastMidiCommands);
                    Collections.reverse(lme);
                    Song s = songForMidiEvents(lme);
                    if(s != null)
                        midiEventHandler.onMidiSongSelected(s.path.getAbsolutePath());
                }
                if(midiPageScrollHandler != null) {
                    // Preferences are read on every event, so a changed scroll mapping takes
                    // effect immediately. The match compares against the event's string form.
                    String midiScrollDown = Main.getPrefs(ctx).midiScrollDown;
                    String midiScrollUp = Main.getPrefs(ctx).midiScrollUp;
                    if(!TextUtils.isEmpty(midiScrollDown) && event.toString().equals(midiScrollDown))
                        midiPageScrollHandler.onMidiPageScroll(true);
                    else if(!TextUtils.isEmpty(midiScrollUp) && event.toString().equals(midiScrollUp))
                        midiPageScrollHandler.onMidiPageScroll(false);
                }
            }
        });
    }

    /**
     * midiEvents is newest first. Each candidate's sequence is walked from its last event back,
     * and each step scans forward through the received events, with gaps allowed. goScore ends as
     * the number of received events consumed, and the smallest wins; on a tie the earlier path in
     * the list wins. For example, received [C,X,B,A] against sequence A,B,C consumes 4, while
     * sequence B,C consumes 3 and is chosen.
     */
    private Song songForMidiEvents(List<MidiEvent> midiEvents) {
        if(midiEvents.size() == 0)
            return null;
        Song found = null;
        // goScore can never exceed midiEvents.size(), which is at most MAX_MIDI_EVENTS here, so
        // any match beats this start value.
        int minGoScore = 1000;

        MidiEvent firstMidiEvent = midiEvents.get(0);
        // Only songs whose final selection event equals the newest received event are candidates.
        List<String> songList = midiSelectSongs.get(firstMidiEvent);
        if(songList == null)
            return null;
        for(String path : songList) {
            // Each candidate is reread from disk, so the index only narrows the search. The song's
            // current sequence decides the match.
            Song s = new Song(new File(path));
            s.refresh();
            // The file may have lost its {midi-index:} since it was indexed.
            if (s.midiEventsToSelect() == null)
                continue;

            Log.d(getClass().getSimpleName(), "MIDI Searching for song " + s.path+" midi-index: "+
                    MidiEvent.stringFromMidiEvents(Arrays.asList(s.midiEventsToSelect())) +" to match "+
                    MidiEvent.stringFromMidiEvents(midiEvents));
            // Reversing puts the song's final event first, matching the newest-first order of
            // midiEvents.
            List<MidiEvent>reverseMidiEvents = Arrays.asList(s.midiEventsToSelect());
            Collections.reverse(reverseMidiEvents);

            int goScore = 0;
            // If a song's sequence is empty, the loop never runs and matched stays false, so that
            // song is skipped.
            boolean matched = false;
            for(MidiEvent midiEvent : reverseMidiEvents) {
                matched = false;
                while(goScore < midiEvents.size() && !matched) {
                    if(midiEvents.get(goScore).toString().equals(midiEvent.toString())) {
                        matched = true;
                    }
                    goScore++;
                }
                // Running out of received events before one sequence step is found rejects the
                // song.
                if(!matched)
                    break;
            }
            if(matched) {
                if(goScore < minGoScore) {
                    found = s;
                    minGoScore = goScore;
                }
            }
        }
        if(found != null) {
            Log.d(getClass().getSimpleName(), "Found " + found);
        } else {
            Log.d(getClass().getSimpleName(), "So song found for "+MidiEvent.stringFromMidiEvents(midiEvents));
        }
        return found;
    }


    // Public interfaces

    public interface MidiConnectionHandler {
        /**
         * Receives the comma-separated device names built by connectedDevices.
         */
        void onMidiDevicesConnected(String devices);
    }
    public MidiConnectionHandler midiConnectionHandler;

    public interface MidiEventHandler {
        /**
         * Receives the absolute path of the song chosen by songForMidiEvents.
         */
        void onMidiSongSelected(String path);
    }
    public MidiEventHandler midiEventHandler;

    public interface MidiPageScrollHandler {
        /**
         * true when the event matched the scroll-down preference, false for scroll-up.
         */
        void onMidiPageScroll(boolean next);
    }

    public MidiPageScrollHandler midiPageScrollHandler;

    /**
     * The whole event list is sent to each input port in turn, so pauses are repeated per port.
     * Thread.sleep blocks the calling thread.
     */
    public void sendEvents(MidiEvent[] events) {
        for(MidiInputPort port : inputPorts) {
            // Counts 100 ms slots per port. It keeps growing across notes, so the third note's
            // note-on lands at slot 4, 400 ms after that note's own now.
            long msgIndex = 0;
            for(MidiEvent event: events) {
                if(event.eventType == MidiEvent.MidiEventType.MidiEventPause) {
                    Log.v(getClass().getSimpleName(), "MIDI pause " + event.pause+ " ms");
                    try {
                        Thread.sleep(event.pause);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), "MIDI pause interrupted", e);
                    }

                } else {
                    byte[] bytes = event.bytes();
                    Log.i(getClass().getSimpleName(), "Sending MIDI " + event.toString()+ " ("+ bytes.length +" bytes)");
                    try {
                        if (event.eventType == MidiEvent.MidiEventType.MidiEventNote) {
                            long now = System.nanoTime();

                            // Schedule the note-on in the next 100 ms time slot
                            port.send(bytes, 0, bytes.length, now + msgIndex++ * NANOS_PER_SECOND / 10);

                            // schedule the note-off one time slot later
                            bytes = event.noteOffBytes();
                            port.send(bytes, 0, bytes.length, now + msgIndex++ * NANOS_PER_SECOND / 10);
                        } else {
                            // Non-note events carry no timestamp and go out at once, ahead of any
                            // notes still waiting for their slot.
                            port.send(bytes, 0, bytes.length);
                        }
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Error sending Midi " + event.toString()+" to "+port);
                    }
                }
            }
        }
    }
}
