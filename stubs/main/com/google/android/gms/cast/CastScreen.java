/*
 * Part of the stand-in for play-services-cast and the Chromecast device (not served by any
 * registry): the device's screen, that is the media it last fetched and shows. Nothing in the
 * app reads it; it is what a person would see on the TV.
 */
package com.google.android.gms.cast;

public final class CastScreen {
    private static volatile Shown shown;

    /** One picture on the screen: where it came from, its type and its bytes. */
    public static final class Shown {
        public final String url;
        public final String contentType;
        public final byte[] content;

        Shown(String url, String contentType, byte[] content) {
            this.url = url;
            this.contentType = contentType;
            this.content = content;
        }
    }

    private CastScreen() {
    }

    /** What the device shows now, null while it shows nothing. */
    public static Shown shown() {
        return shown;
    }

    static void show(Shown s) {
        shown = s;
    }
}
