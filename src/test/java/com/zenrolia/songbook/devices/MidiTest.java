/*
 * Tests MIDI with Robolectric shadows of the MIDI classes and a MidiStandIn keyboard. setUp turns
 * MIDI on in Prefs, with control changes for scrolling and the metronome tap, writes three short
 * songs, and collects any thread's uncaught exceptions in crashes. The song list starts MIDI and
 * reports the connection in a toast; song views then send a song's MIDI and act on the keyboard's
 * messages. Each test checks the bytes the keyboard received or what the view shows.
 */
package com.zenrolia.songbook.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.stubs.devices.MidiStandIn;
import com.zenrolia.songbook.stubs.devices.ShadowMidiDevice;
import com.zenrolia.songbook.stubs.devices.ShadowMidiInputPort;
import com.zenrolia.songbook.stubs.devices.ShadowMidiManager;
import com.zenrolia.songbook.stubs.devices.ShadowMidiOutputPort;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J53: the app finds a MIDI device through MidiManager, sends a song's {midi:} on show, and turns
 * pages, selects songs and taps the metronome by MIDI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiDevice.class, ShadowMidiInputPort.class, ShadowMidiOutputPort.class})
public class MidiTest {
    private MidiStandIn keyboard;
    private File grace;
    private File moon;
    private File rain;
    // Filled by the default uncaught exception handler, so a crash on a background thread is
    // caught by the tests that check this list.
    private final List<Throwable> crashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        Devices.resetMain();
        MidiStandIn.install(RuntimeEnvironment.getApplication());
        keyboard = new MidiStandIn("Stage Piano");
        keyboard.plugIn();
        Prefs prefs = Main.getPrefs();
        // These settings are saved before any activity is built, so the list and the views read
        // them.
        prefs.midi = true;
        prefs.midiScrollDown = "CC64.127";
        prefs.midiScrollUp = "CC64.1";
        prefs.midiMetronomeTap = "CC80.1";
        prefs.metronome = Prefs.MetronomeType.METRONOME_FLASH;
        prefs.save();
        // short songs: a page down at their end goes on to the next song
        grace = Devices.song("Amazing Grace.pro", "{title: Amazing Grace}\n{midi: PC5}\n[G]Amazing grace\n");
        moon = Devices.song("Blue Moon.pro", "{title: Blue Moon}\n[C]Blue moon\n");
        // Its midi-index sequence is what the first test plays to select this song.
        rain = Devices.song("Cold Rain.pro", "{title: Cold Rain}\n{midi-index: CC0.1 PC7}\n[Am]Cold rain\n");
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier handler is kept so that tearDown can put it back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        Devices.resetMain();
    }

    private SongListActivity list() {
        // Building the list is what starts MIDI and connects to the keyboard in these tests.
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        Devices.idle();
        return list;
    }

    private SongViewActivity view(Intent intent) {
        SongViewActivity view = Robolectric.buildActivity(SongViewActivity.class, intent).setup().get();
        Devices.idle();
        return view;
    }

    @Test
    public void songSendsItsMidiAndTheDeviceTurnsPagesAndSelectsSongs() throws Exception {
        SongListActivity list = list();
        assertEquals("Connected to Stage Piano", ShadowToast.getTextOfLatestToast());
        SongViewActivity view = view(Devices.show(grace));
        // The send comes from another thread, so it is awaited; the two bytes are the program
        // change for {midi: PC5}, status 0xC0 and program 5.
        assertTrue(Devices.await(() -> keyboard.received().length == 2));
        assertArrayEquals(new byte[]{(byte) 0xC0, 5}, keyboard.received());

        // This matches the scroll-down setting; the short song is already at its end, so the view
        // moves on to the next song, Blue Moon.
        keyboard.play(0xB0, 64, 127);
        Devices.idle();
        assertEquals("Blue Moon", view.getTitle().toString());
        // This matches the scroll-up setting and goes back to the previous song.
        keyboard.play(0xB0, 64, 1);
        Devices.idle();
        assertEquals("Amazing Grace", view.getTitle().toString());

        // the song's select sequence, with running status for the program change
        keyboard.play(0xB0, 0, 1, 0xC0, 7);
        Devices.idle();
        // The list handles the selection and starts a new song view, so the test checks that
        // intent rather than the view that is open.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(rain, started.getSerializableExtra("SONGPATH"));
        assertEquals("Cold Rain", view(started).getTitle().toString());
    }

    @Test
    public void theMetronomeTapsTheDeviceAndRunsWithoutMidiStarted() throws Exception {
        Main.getPrefs().metronome = Prefs.MetronomeType.METRONOME_TICK;
        // MIDI is on in the settings, but the list that starts it is not shown yet
        SongViewActivity view = view(Devices.show(moon));
        view.findViewById(R.id.songviewMetronomeStart).performClick();
        // Short sleeps let the metronome run for a while; the check is that no thread crashed
        // while MIDI had not been started.
        Thread.sleep(100);
        view.findViewById(R.id.songviewMetronomeStart).performClick();
        Thread.sleep(200);
        assertTrue(crashes.isEmpty() ? "" : crashes.size() + " crashes: " + crashes.get(0), crashes.isEmpty());

        // Opening the list starts MIDI, so a new view can now send the tap.
        list();
        view = view(Devices.show(moon));
        view.findViewById(R.id.songviewMetronomeStart).performClick();
        assertTrue(Devices.waitFor(() -> keyboard.received().length >= 3));
        view.findViewById(R.id.songviewMetronomeStart).performClick();
        // The first three bytes received must be the control change from the metronome tap
        // setting, CC 80 with value 1.
        assertArrayEquals(new byte[]{(byte) 0xB0, 80, 1}, java.util.Arrays.copyOf(keyboard.received(), 3));
    }

    @Test
    public void aDeviceThatGoesAwayGetsNothingAndANewOneIsFound() throws Exception {
        list();
        // After the device is unplugged, the next song view must neither crash nor send anything.
        keyboard.unplug();
        Devices.idle();
        view(Devices.show(grace));
        Thread.sleep(200);
        assertTrue(crashes.isEmpty() ? "" : crashes.size() + " crashes: " + crashes.get(0), crashes.isEmpty());
        assertEquals(0, keyboard.received().length);

        MidiStandIn pads = new MidiStandIn("Drum Pads");
        // The new device is found by the MIDI already running, without reopening the list, as the
        // toast then shows.
        pads.plugIn();
        Devices.idle();
        assertEquals("Connected to Drum Pads", ShadowToast.getTextOfLatestToast());
        view(Devices.show(grace));
        // The new device receives the two bytes of Amazing Grace's program change.
        assertTrue(Devices.await(() -> pads.received().length == 2));
    }
}
