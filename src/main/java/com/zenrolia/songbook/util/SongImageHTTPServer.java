package com.zenrolia.songbook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SongView;
import com.zenrolia.songbook.data.Song;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/**
 * A tiny HTTP server that answers every GET with a PNG of the current song, transposed by
 * transposeStep, for a Chromecast receiver to show. It keeps its port when restarted.
 */
public class SongImageHTTPServer {
    private static final String TAG = "SongImageHTTPServer";
    // The size of the image: a TV screen
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    public volatile Song song;
    public volatile int transposeStep;

    private final Context ctx;
    private int port = 0;
    private ServerSocket serverSocket;

    public SongImageHTTPServer(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * "http://<this device's address>:<port>/"; the port is known once the server has started.
     */
    public String getURL() {
        return "http://" + localAddress() + ":" + port + "/";
    }

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        port = socket.getLocalPort();
        serverSocket = socket;
        new Thread("SongImageHTTPServer") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        answer(client);
                    } catch (Exception e) {
                        // A failed request or rendering ends only that request.
                        if (!socket.isClosed()) {
                            Log.w(TAG, "Request failed", e);
                        }
                    }
                }
            }
        }.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close server", e);
            }
            serverSocket = null;
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String requestLine = in.readLine();
        // The headers are read and ignored.
        String header = in.readLine();
        while (header != null && header.length() != 0) {
            header = in.readLine();
        }
        OutputStream out = client.getOutputStream();
        if (requestLine == null || !requestLine.startsWith("GET ")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            return;
        }
        Log.v(TAG, requestLine);
        byte[] png = songImage();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(png);
        out.flush();
    }

    /**
     * The song drawn by a SongView of the image's size, zoomed to fit.
     */
    private byte[] songImage() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Song s = song;
        SongView songView = new SongView(ctx);
        songView.song = s;
        songView.transposeStep = transposeStep;
        songView.showChords = Main.getPrefs(ctx).showChords;
        songView.layout(0, 0, WIDTH, HEIGHT);
        if (s != null && s.text != null) {
            songView.capoStep = s.getCapo();
            songView.scale = 1;
            songView.calcLineInfos(WIDTH, songView.showChords, Main.getPrefs(ctx).showLyrics);
            songView.autozoom(WIDTH, HEIGHT);
            // Laid out again at the chosen zoom, as the song view does.
            songView.calcLineInfos(WIDTH, songView.showChords, Main.getPrefs(ctx).showLyrics);
            songView.numColumns = songView.numColumnsForSize(WIDTH, HEIGHT);
        } else {
            songView.song = null;
        }
        songView.draw(new Canvas(bitmap));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        bitmap.recycle();
        return bytes.toByteArray();
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    private static String localAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No network address", e);
        }
        return "127.0.0.1";
    }
}
