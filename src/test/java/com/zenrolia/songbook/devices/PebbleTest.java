package com.zenrolia.songbook.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.stubs.devices.PebbleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * J55: the song view sends this and the next song to a connected Pebble watch, and the watch's
 * buttons turn to the next or previous song.
 */
@RunWith(RobolectricTestRunner.class)
public class PebbleTest {
    /**
     * The first of two songs. Blue Moon is also written, so it exists as the next song, but no
     * test opens it directly.
     */
    private File grace;

    @Before
    public void setUp() throws Exception {
        // Main is reset before the songs are written, so both files go into a fresh library.
        Devices.resetMain();
        grace = Devices.song("Amazing Grace.pro", "{title: Amazing Grace}\n{subtitle: Traditional}\n[G]Amazing [C]grace\n");
        Devices.song("Blue Moon.pro", "{title: Blue Moon}\n[Am]Blue [F]moon\n");
    }

    @After
    public void tearDown() throws Exception {
        Devices.resetMain();
    }

    /**
     * Builds and starts the view on a song's file, then runs the queued work, so the watch has its
     * first message by the time this returns.
     */
    private SongViewActivity show(File song) {
        SongViewActivity view = Robolectric.buildActivity(SongViewActivity.class, Devices.show(song)).setup().get();
        Devices.idle();
        return view;
    }

    @Test
    public void songsGoToTheWatchAndItsButtonsTurnSongs() throws Exception {
        // The true argument installs the watch as connected. The last test passes false.
        PebbleStandIn watch = PebbleStandIn.install(RuntimeEnvironment.getApplication(), true);
        SongViewActivity view = show(grace);
        PebbleDictionary shown = watch.shown();
        // As asserted, keys 0 to 2 hold this song's title, subtitle and chords, and keys 3 and 5
        // hold the next song's title and chords. The chords "G C" are the song's chord names in
        // order, joined by a space.
        assertEquals("Amazing Grace", shown.getString(0));
        assertEquals("Traditional", shown.getString(1));
        assertEquals("G C", shown.getString(2));
        assertEquals("Blue Moon", shown.getString(3));
        assertEquals("Am F", shown.getString(5));

        int press = watch.pressButton(true);
        Devices.idle();
        assertEquals("Blue Moon", view.getTitle().toString());
        assertTrue(watch.acked().contains(press));
        assertEquals("Blue Moon", watch.shown().getString(0));
        // Blue Moon is the last of the two songs, and the next-song title then comes as an empty
        // string.
        assertEquals("", watch.shown().getString(3));
        // The false argument is the other button, which turns back to Amazing Grace.
        watch.pressButton(false);
        Devices.idle();
        assertEquals("Amazing Grace", view.getTitle().toString());
    }

    @Test
    public void songsTurnedBeforeTheWatchAcksAreEachSentOnce() throws Exception {
        PebbleStandIn watch = PebbleStandIn.install(RuntimeEnvironment.getApplication(), true);
        SongViewActivity view = show(grace);
        // Opening the view sends exactly one message.
        assertEquals(1, watch.messageCount());
        view.nextSong(true);
        view.nextSong(false);
        Devices.idle();
        // the two turns' values go in three merged messages, the first not sent again by the second turn
        assertEquals(4, watch.messageCount());
        assertEquals("Amazing Grace", watch.shown().getString(0));
        assertEquals("Blue Moon", watch.shown().getString(3));
    }

    @Test
    public void aMessageWithoutAButtonIsAckedAndChangesNothing() throws Exception {
        PebbleStandIn watch = PebbleStandIn.install(RuntimeEnvironment.getApplication(), true);
        SongViewActivity view = show(grace);
        PebbleDictionary other = new PebbleDictionary();
        // Only key 2 is set, so the message carries no button.
        other.addString(2, "hello");
        int message = watch.send(other);
        PebbleDictionary wrongType = new PebbleDictionary();
        // Key 1 carries a string here. As asserted, this message too is acked and turns nothing.
        wrongType.addString(1, "next");
        int wrong = watch.send(wrongType);
        Devices.idle();
        assertEquals("Amazing Grace", view.getTitle().toString());
        assertTrue(watch.acked().contains(message));
        assertTrue(watch.acked().contains(wrong));
    }

    @Test
    public void nothingIsSentWithoutAConnectedWatch() throws Exception {
        PebbleStandIn watch = PebbleStandIn.install(RuntimeEnvironment.getApplication(), false);
        show(grace);
        // With the watch not connected, opening the view sends no message at all.
        assertEquals(0, watch.messageCount());
    }
}
