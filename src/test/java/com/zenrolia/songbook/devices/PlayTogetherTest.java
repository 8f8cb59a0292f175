/*
 * Checks that song, line and transpose pass both ways between the app's Peer2Peer, reached through
 * Main, and a second instance that plays the tablet. The tablet connects and calls songSelected.
 * Each reaction, on either side, shows as an activity intent started on the shared application,
 * and the tests read these in order with nextStarted and check the SONGPATH, LINE and TRANSPOSE
 * extras. Because both sides read Main's static library, runOnTablet swaps Main's songs field for
 * a tablet library for exactly one main-looper task. tearDown disconnects both sides and idles
 * before resetting Main.
 */
package com.zenrolia.songbook.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.util.Peer2Peer;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * J56: two Peer2Peer instances in one process, connected by the Nearby stand-in. The app's is
 * Main's; the other device's is a second instance. Both share Main, so where the other device's
 * library matters, its own library stands in while its messages are handled.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTogetherTest {
    /**
     * Both peers and nextStarted use this one application, so intents from either side land in the
     * same queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The other device's Peer2Peer. It is made fresh in setUp and disconnected in tearDown.
     */
    private Peer2Peer tablet;
    private File grace;
    private File moon;

    @Before
    public void setUp() throws Exception {
        Devices.resetMain();
        grace = Devices.song("Amazing Grace.pro", Devices.lines("{title: Amazing Grace}\n", 30));
        moon = Devices.song("Blue Moon.pro", Devices.lines("{title: Blue Moon}\n", 30));
        tablet = new Peer2Peer(app);
    }

    @After
    public void tearDown() throws Exception {
        // The queued disconnect work runs during idle, while this test's Main is still in place.
        tablet.disconnect();
        Main.getPeer2Peer(app).disconnect();
        Devices.idle();
        Devices.resetMain();
    }

    /**
     * Robolectric hands out each started intent once, oldest first, so successive calls walk
     * through the starts in order and return null once none are left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void songLineAndTransposeAreMirroredAndTheStatusLineFollows() throws Exception {
        Prefs prefs = Main.getPrefs();
        // connectToPeers is saved before the list starts, so the list starts out looking for
        // peers, as the first status assertion shows.
        prefs.connectToPeers = true;
        Prefs.peer2peerName = "Phone";
        prefs.save();
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        Devices.idle();
        TextView status = list.findViewById(R.id.status);
        assertEquals(app.getString(R.string.LookingForPeers), status.getText().toString());
        tablet.connect("Tablet");
        String connected = app.getString(R.string.ConnectedTo, "Tablet");
        // The connection completes off the test's thread, so the status text is waited for rather
        // than read at once.
        assertTrue(Devices.await(() -> connected.equals(status.getText().toString())));

        // shown here at line 3: the tablet shows it too
        ActivityController<SongViewActivity> controller = Robolectric.buildActivity(SongViewActivity.class,
                Devices.show(grace).putExtra("LINE", 3)).setup();
        SongViewActivity view = controller.get();
        Devices.idle();
        Intent shown = nextStarted();
        assertEquals(grace, shown.getSerializableExtra("SONGPATH"));
        assertEquals(3, shown.getIntExtra("LINE", -1));
        // One step up here arrives at the tablet as TRANSPOSE 1.
        shadowOf(view).clickMenuItem(R.id.songviewTransposeUp);
        Devices.idle();
        assertEquals(1, nextStarted().getIntExtra("TRANSPOSE", 0));

        // the tablet shows another song, transposed: so does the song view here
        Thread.sleep(600); // past the time in which the phone ignores echoes of what it sent
        Song blueMoon = Main.findSongFromPeer("Blue Moon", 0);
        tablet.songSelected(blueMoon, 5, 2);
        Devices.idle();
        Intent fromTablet = nextStarted();
        assertEquals(moon, fromTablet.getSerializableExtra("SONGPATH"));
        controller.newIntent(fromTablet);
        Devices.idle();
        assertEquals("Blue Moon", view.getTitle().toString());
        SongScrollView scroll = view.findViewById(R.id.songScrollView);
        // The view takes the tablet's transpose of 2.
        assertEquals(2, scroll.getTransposeStep());

        tablet.disconnect();
        String looking = app.getString(R.string.LookingForPeers);
        // Once the tablet disconnects, the status line goes back to looking for peers.
        assertTrue(Devices.await(() -> looking.equals(status.getText().toString())));
    }

    // issue 15: a song the tablet opens at a transpose, shown here over another song, is told
    // back at that transpose, even when opening it takes longer than the tablet's quiet time
    @Test
    public void aSongOpenedFromAPeerIsToldBackAtItsTranspose() throws Exception {
        // A third song, which the tablet opens while the phone shows Amazing Grace.
        File field = Devices.song("Golden Field.pro", Devices.lines("{title: Golden Field}\n", 30));
        Main.getPrefs().connectToPeers = true;
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        tablet.connect("Tablet");
        // Here the connection is read from Peer2Peer.status() rather than from a status view.
        assertTrue(Devices.await(() -> app.getString(R.string.ConnectedTo, "Tablet").equals(Main.getPeer2Peer(app).status())));
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The list's start intent opens the view. The nextStarted that follows then holds the
        // tablet's reaction to it.
        ActivityController<SongViewActivity> view = Robolectric.buildActivity(SongViewActivity.class, nextStarted()).setup();
        Devices.idle();
        assertEquals(grace, nextStarted().getSerializableExtra("SONGPATH")); // the tablet shows it too
        Thread.sleep(600); // past the time in which the phone ignores echoes of what it sent
        tablet.songSelected(Main.findSongFromPeer("Golden Field", 0), 12, -3);
        Devices.idle();
        Intent open = nextStarted();
        assertEquals(field, open.getSerializableExtra("SONGPATH"));
        Thread.sleep(600); // the song opens after the tablet's quiet time
        // The tablet's intent reaches the already open view only after the second pause. The phone
        // tells the song back from there, and the tablet's start must still carry -3.
        view.newIntent(open);
        Devices.idle();
        assertEquals(-3, nextStarted().getIntExtra("TRANSPOSE", 0));
    }

    /** The tablet's own copy of the song, changed there. */
    private Song tabletsVersion() throws Exception {
        // A separate tablet folder keeps this copy apart from the phone's file of the same name.
        File dir = new File(app.getCacheDir(), "tablet");
        dir.mkdirs();
        File f = new File(dir, "Amazing Grace.pro");
        Files.write(f.toPath(), "{title: Amazing Grace}\n[G]Changed on the tablet\n".getBytes(StandardCharsets.UTF_8));
        Song s = new Song(f);
        s.refresh();
        return s;
    }

    /** Runs the next message as the tablet would, with the tablet's library in place of this one. */
    private void runOnTablet(Song tabletSong) throws Exception {
        // A library whose all-songs category holds only the tablet's copy.
        Songs tabletLibrary = new Songs();
        tabletLibrary.allCategory.songs.add(tabletSong);
        // Main's songs field is private and static, so it is reached by reflection and read and
        // set with a null target.
        Field songs = Main.class.getDeclaredField("songs");
        songs.setAccessible(true);
        Object phoneLibrary = songs.get(null);
        songs.set(null, tabletLibrary);
        try {
            // Exactly one queued task, the next message, runs with the tablet's library in place.
            // The finally block puts the phone's library back even if that task throws, so later
            // steps see the phone's library again.
            shadowOf(Looper.getMainLooper()).runOneTask();
        } finally {
            songs.set(null, phoneLibrary);
        }
    }

    private void tabletShowsItsVersion(boolean updateSongsFromPeers) throws Exception {
        // The two tests differ only in this setting.
        Main.getPrefs().updateSongsFromPeers = updateSongsFromPeers;
        Main.getSongs();
        // Here the phone's Peer2Peer connects directly as "Phone" instead of through the list
        // screen and prefs.
        Main.getPeer2Peer(app).connect("Phone");
        tablet.connect("Tablet");
        String connected = app.getString(R.string.ConnectedTo, "Tablet");
        assertTrue(Devices.await(() -> connected.equals(Main.getPeer2Peer(app).status())));
        Song changed = tabletsVersion();
        tablet.songSelected(changed, 1, 0);
        // the phone gets the selection and shows its own version meanwhile
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(grace, nextStarted().getSerializableExtra("SONGPATH"));
        // The next message is handled with the tablet's library, so the tablet's changed text is
        // what the phone can receive. Devices.idle then runs the remaining work with the phone's
        // library.
        runOnTablet(changed);
        Devices.idle();
    }

    @Test
    public void aChangedSongIsFetchedAndSaved() throws Exception {
        tabletShowsItsVersion(true);
        String text = new String(Files.readAllBytes(grace.toPath()), StandardCharsets.UTF_8);
        // The phone's own file now holds the tablet's text. The text itself is the failure
        // message, so a failure shows the file.
        assertTrue(text, text.contains("Changed on the tablet"));
        // The song is shown again from the same path once it is saved.
        assertEquals(grace, nextStarted().getSerializableExtra("SONGPATH"));
    }

    @Test
    public void aChangedSongIsNotFetchedWhenUpdatesFromPeersAreOff() throws Exception {
        tabletShowsItsVersion(false);
        String text = new String(Files.readAllBytes(grace.toPath()), StandardCharsets.UTF_8);
        // With updates from peers off, the phone's file keeps its own text.
        assertFalse(text, text.contains("Changed on the tablet"));
    }
}
