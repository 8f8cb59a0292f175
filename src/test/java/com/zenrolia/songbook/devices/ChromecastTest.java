/*
 * Tests casting from the song view under Robolectric, with the song image server shadowed. Each
 * test adds a CastRouteProvider for a TV to MediaRouter, opens SongViewActivity on a short song
 * and selects the route as the chooser would. CastScreen.shown reports what the device received;
 * the tests poll it through Devices.await, because that content arrives from other threads.
 * tearDown sends the device away and waits for the screen to clear before destroying the activity,
 * so no cast outlives its test.
 */
package com.zenrolia.songbook.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastScreen;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.stubs.devices.CastRouteProvider;
import com.zenrolia.songbook.stubs.devices.ShadowSongImageHTTPServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/**
 * J54: the song view casts the shown song, transposed, as a PNG that the Cast device fetches from
 * the app's song image server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSongImageHTTPServer.class)
public class ChromecastTest {
    /**
     * Compared with the first eight bytes of what was cast, to check that the content is a PNG
     * image.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The control category for the app id given; the provider and castRoute both use it, so that
     * the provider's route matches the selector.
     */
    private final String category = CastMediaControlIntent.categoryForCast("CC1AD845");
    private ActivityController<SongViewActivity> controller;
    private CastRouteProvider tv;

    @Before
    public void setUp() throws Exception {
        // The state of an earlier test is cleared before the router and the activity are built.
        Devices.resetMain();
        CastRouteProvider.resetMediaRouter();
        tv = new CastRouteProvider(app, "Living Room TV", category);
        MediaRouter.getInstance(app).addProvider(tv);
        // Written before the activity is built, so the song view opens this file.
        File grace = Devices.song("Amazing Grace.pro", "{title: Amazing Grace}\n[G]Amazing [C]grace\n");
        controller = Robolectric.buildActivity(SongViewActivity.class, Devices.show(grace)).setup();
        Devices.idle();
    }

    @After
    public void tearDown() throws Exception {
        // the device leaves, so its screen is clear for the next test
        tv.goAway();
        // The next test's checks of CastScreen.shown rely on it starting from null, which this
        // wait ensures.
        Devices.await(() -> CastScreen.shown() == null);
        controller.pause().stop().destroy();
        Devices.idle();
        CastRouteProvider.resetMediaRouter();
        Devices.resetMain();
    }

    /** The Cast device as the route chooser offers it; selecting it is what the user's tap does. */
    private MediaRouter.RouteInfo castRoute() {
        MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            // The first matching route is returned, or null when no provider offers one.
            if (route.matchesSelector(selector)) {
                return route;
            }
        }
        return null;
    }

    @Test
    public void theShownSongIsCastTransposed() throws Exception {
        MediaRouter.RouteInfo route = castRoute();
        assertEquals("Living Room TV", route.getName());
        route.select();
        assertTrue(Devices.await(() -> CastScreen.shown() != null));
        CastScreen.Shown shown = CastScreen.shown();
        assertTrue(shown.url, shown.url.startsWith("http://127.0.0.1:"));
        // The path holds the song title with + in place of the space, followed by 0; after one
        // step up, the check below expects 1 there.
        assertTrue(shown.url, shown.url.contains("/Amazing+Grace0"));
        assertEquals("image/png", shown.contentType);
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(shown.content, 8));

        // A transpose from the menu has to cast again; await idles the looper until the new URL
        // arrives.
        shadowOf(controller.get()).clickMenuItem(R.id.songviewTransposeUp);
        assertTrue(Devices.await(() -> CastScreen.shown().url.contains("/Amazing+Grace1")));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(CastScreen.shown().content, 8));
    }

    @Test
    public void aDeviceThatGoesAwayIsLeftAndNothingIsCastAnyMore() throws Exception {
        castRoute().select();
        assertTrue(Devices.await(() -> CastScreen.shown() != null));
        tv.goAway();
        // Lets the router process the removal of the route, so that castRoute finds nothing.
        Devices.idle();
        assertNull(castRoute());
        assertTrue(Devices.await(() -> CastScreen.shown() == null));
        shadowOf(controller.get()).clickMenuItem(R.id.songviewTransposeUp);
        // A fixed wait gives a late cast time to arrive before the check that none did.
        Thread.sleep(300);
        Devices.idle();
        assertNull(CastScreen.shown());
    }

    @Test
    public void withoutACastDeviceThereIsNoRoute() throws Exception {
        MediaRouter.getInstance(app).removeProvider(tv);
        Devices.idle();
        assertNull(castRoute());
        shadowOf(controller.get()).clickMenuItem(R.id.songviewTransposeUp);
        // Without a route the transpose still has to work; a non-null title shows that the
        // activity is still usable.
        assertNotNull(controller.get().getTitle());
    }
}
