/*
 * Stand-in for the way to Google's servers (Google Drive sync, J48), under Robolectric: a shadow of
 * AndroidHttp.newCompatibleTransport(). When the system property songbook.drive.server (host:port)
 * is set, the transport it returns sends every request there over plain HTTP (see DriveServer);
 * without it, a plain transport.
 */
package com.zenrolia.songbook.stubs.googledrive;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.HttpURLConnection;
import java.net.URL;

@Implements(AndroidHttp.class)
public class ShadowAndroidHttp {

    @Implementation
    public static HttpTransport newCompatibleTransport() {
        String server = System.getProperty(DriveServer.SERVER_PROPERTY);
        if (server == null)
            return new NetHttpTransport();
        String host = server.substring(0, server.lastIndexOf(':'));
        int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        return new NetHttpTransport.Builder().setConnectionFactory(url ->
                (HttpURLConnection) new URL("http", host, port, url.getFile()).openConnection()).build();
    }
}
