/*
 * Stand-in for play-services-cast (not served by any registry): a Cast device as a media route
 * names it. getFromBundle reads the device's friendly name, a String, from the route's extras
 * under "com.google.android.gms.cast.EXTRA_CAST_DEVICE" (a stand-in MediaRouteProvider puts it
 * there); without it there is no device.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String friendlyName;

    private CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) return null;
        String name = extras.getString(EXTRA_CAST_DEVICE);
        return name == null ? null : new CastDevice(name);
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\"";
    }
}
