/*
 * Stand-in for the media route provider that Google Play services adds to androidx MediaRouter:
 * while the app scans for Cast devices it publishes one Cast device on the network as a route with
 * the Cast category of the receiver application, naming the device in the route's extras the way
 * the Cast stand-in's CastDevice.getFromBundle reads it.
 */
package com.zenrolia.songbook.stubs.devices;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

public class CastRouteProvider extends MediaRouteProvider {
    private final String deviceName;
    private final String category;

    public CastRouteProvider(Context context, String deviceName, String category) {
        super(context);
        this.deviceName = deviceName;
        this.category = category;
    }

    /** MediaRouter keeps one instance per process, beyond Robolectric's reset: starts a fresh one. */
    public static void resetMediaRouter() throws Exception {
        java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // No network scan happens: the one device appears as soon as its category is asked for.
        boolean wanted = request != null && request.getSelector().hasControlCategory(category);
        if (!wanted) {
            setDescriptor(null);
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE", deviceName);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder("cast-" + deviceName, deviceName)
                .addControlFilter(filter)
                .setExtras(extras)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    /** The device goes off the network. */
    public void goAway() {
        setDescriptor(new MediaRouteProviderDescriptor.Builder().build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // The controller keeps the base class's empty methods, so selecting the route, volume
        // changes and control requests do nothing, unlike a real Cast route.
        return new RouteController() {
        };
    }
}
