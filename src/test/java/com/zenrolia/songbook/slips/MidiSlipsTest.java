/*
 * Runs with shadowed MIDI manager, device and port classes, plugs in a device and turns MIDI on.
 * The song list is built while the song file still has its midi index. The file is then rewritten
 * without the index before a select sequence is sent. The test passes if no screen is started and
 * nothing throws.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.data.Songs;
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

import java.io.File;

/** Item 15: a MIDI select sequence for a song whose file lost its {midi-index:} selects nothing, without a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiDevice.class, ShadowMidiInputPort.class, ShadowMidiOutputPort.class})
public class MidiSlipsTest {

	@Before
	public void setUp() throws Exception {
		TestState.reset();
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset();
	}

	@Test
	public void selectSongWithoutIndex() throws Exception {
		// The MIDI classes are installed on the app context before any device is plugged in.
		MidiStandIn.install(RuntimeEnvironment.getApplication());
		MidiStandIn keyboard = new MidiStandIn("Stage Piano");
		keyboard.plugIn();
		Prefs prefs = Main.getPrefs();
		prefs.midi = true;
		// The pref is saved so that the song list already sees MIDI enabled when it is created.
		prefs.save();
		File dir = Songs.getSongBookPath();
		dir.mkdirs();
		File rain = SongDataSlipsTest.write(dir, "Cold Rain.pro", "{title: Cold Rain}\n{midi-index: CC0.1 PC7}\n[Am]Cold rain\n");
		// The list is built while the index is still in the file, so the songs are read with it.
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SongDataSlipsTest.write(dir, "Cold Rain.pro", "{title: Cold Rain}\n[Am]Cold rain\n");
		// Bytes are sent as if played on the device; a match against an index would start a song
		// screen.
		keyboard.play(0xB0, 0, 1, 0xC0, 7);
		// Idles the main looper 20 times with 25 ms sleeps, about half a second, so that incoming
		// MIDI has time to be handled before the check.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
