/*
 * Stand-in for this machine's network as the song image server sees it under Robolectric: the
 * Cast stand-in device runs on this machine, so the address it is given to fetch from is the
 * loopback address.
 */
package com.zenrolia.songbook.stubs.devices;

import com.zenrolia.songbook.util.SongImageHTTPServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SongImageHTTPServer.class)
public class ShadowSongImageHTTPServer {

    @Implementation
    protected static String localAddress() {
        return "127.0.0.1";
    }
}
