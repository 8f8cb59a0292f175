/*
 * Keeps this device in a peer-to-peer cluster of nearby devices over the Nearby Connections API
 * and mirrors song selections and song files between them. connect builds a GoogleApiClient, and
 * once it connects, onConnected starts both advertising and discovery. Discovered endpoints go
 * into pendingPeers, connection requests are retried, both sides accept in onConnectionInitiated,
 * and onConnectionResult then moves the peer into connectedPeers. songSelected and needSong send
 * small byte payloads encoded by SelectedSong to every connected endpoint, while sendSong sends a
 * file payload. Incoming byte payloads are decoded and handed to Main, file payloads wait in
 * payloads until their transfer completes, and peer changes are announced with a
 * CONNECTIONS_UPDATED broadcast.
 */
package com.zenrolia.songbook.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Song;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Peer2Peer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Action of the broadcast Intent sent whenever the set of pending or connected peers may have
     * changed, so listeners can refresh the text from status().
     */
    public  static final String CONNECTIONS_UPDATED = "com.zenrolia.songbook.connectionsUpdated";
    /**
     * The same id is used for advertising and for discovery, so devices only find endpoints
     * advertising this id.
     */
    private static final String SERVICE_ID = "com.zenrolia.songbook";
    /**
     * Window in milliseconds after this device last sent a selection during which incoming
     * selections are not shown. For example, after a send at 1000 ms, a selection arriving at 1300
     * ms (300 ≤ 500) is dropped, while one arriving at 1600 ms is shown.
     */
    private static long ignoreSelSongMillis = 500;
    private static String tag = "Peer2Peer";
    private final Context ctx;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Time in milliseconds of the last songSelected send. It stays 0 until the first send, so
     * before that the time check in onPayloadReceived always passes.
     */
    private long lastSentDate = 0;
    /**
     * Endpoint name that is advertised and sent with connection requests. It starts as Build.MODEL
     * and is replaced by connect, and discovered names equal to it are treated as this device
     * itself.
     */
    private String name;
    /**
     * Endpoints found or initiated but not yet confirmed, keyed by endpoint id. An entry moves to
     * connectedPeers only on a successful onConnectionResult.
     */
    private Map<String, Peer> pendingPeers = new HashMap<>();
    /**
     * Endpoints with an established connection, keyed by endpoint id. A copy of its key set is the
     * target list of every outgoing payload.
     */
    private Map<String, Peer> connectedPeers = new HashMap<>();

    /**
     * File payloads keyed by payload id, kept from onPayloadReceived until onPayloadTransferUpdate
     * reports success for that id, because only then is the file complete.
     */
    private final Map<Long, Payload> payloads = new HashMap<>();
    /**
     * Pairs an endpoint id with the name the peer advertised. Names are compared to detect the
     * same device appearing under a second endpoint id.
     */
    public static class Peer  {
                String endPointId;
                String name;

                public Peer(String endPointId, String name) {
                    this.endPointId = endPointId;
                    this.name = name;
                }

                public String toString() {
                    return name + " " + endPointId;
                }

    }
    /**
     * Handles endpoints reported by discovery. It ignores endpoints already connected by id or by
     * name, and ones advertising this device's own name, then records the rest as pending and
     * requests a connection.
     */
    private final EndpointDiscoveryCallback mEndpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            if (connectedPeers.containsKey(endpointId)) {
                Log.d(tag, "Peer " + connectedPeers.get(endpointId) + " already connected, ignoring");
                return;
            }
            Peer2Peer.Peer peer = new Peer(endpointId, info.getEndpointName());
            if (peer.name.equals(name)) {
                Log.e(tag, "Ignoring connection from self " + name);
                return;
            }
            // The name check catches a device that is already connected under a different endpoint
            // id.
            if (isConnected(peer.name)) {
                Log.e(tag, "Ignoring connection from already connected " + peer.name);
                return;
            }
            Log.d(tag, "Found peer " + peer);
            pendingPeers.put(endpointId, peer);
            // Requests a connection to every pending peer, not only the new one, so each found
            // endpoint also triggers another request to peers that are still pending.
            for (Peer2Peer.Peer pendingPeer : pendingPeers.values()) {
                requestConnection(pendingPeer);
            }
        }

        // Sends a connection request under this device's name, which leads to
        // onConnectionInitiated on the lifecycle callback. On failure the request repeats every
        // 1500 ms while the endpoint stays in pendingPeers, so removing the endpoint on loss,
        // disconnect, a failed result or success ends the retries.
        private void requestConnection(Peer2Peer.Peer peer) {
            Log.v(tag, "requestConnection to " + peer);
            Nearby.Connections.requestConnection(mGoogleApiClient, name, peer.endPointId, mConnectionLifecycleCallback)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.i(tag, "requestConnection " + peer.endPointId + " " + status);
                            // When the endpoint is already connected no request is needed, so the
                            // peer stops being pending here.
                            if (status.getStatusCode() == ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT) {
                                pendingPeers.remove(peer.endPointId);
                            } else if (!status.isSuccess()) {
                                // retry later while the peer is still pending
                                Runnable retry = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pendingPeers.containsKey(peer.endPointId)) {
                                            requestConnection(peer);
                                        }
                                    }
                                };
                                // The runnable re-checks pendingPeers before retrying, so a peer
                                // removed during the 1500 ms delay is not requested again.
                                new Handler().postDelayed(retry, 1500);
                            }
                        }
                    });
        }

        @Override
        public void onEndpointLost(String endpointId) {
            Log.v(tag, "Lost discovered endpoint " + endpointId);
            // A lost endpoint is dropped from both maps, and the toast and broadcast happen only
            // if it was actually connected.
            pendingPeers.remove(endpointId);
            Peer2Peer.Peer peer = connectedPeers.remove(endpointId);
            if (peer != null) {
                Toast.makeText(ctx, ctx.getString(R.string.DisconnectedFromNearby, peer.name), Toast.LENGTH_SHORT).show();
                ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
            }
        }
    };
    /**
     * Runs the handshake for connections started by either side. Both ends accept in
     * onConnectionInitiated, and onConnectionResult then decides whether the peer becomes
     * connected.
     */
    private final ConnectionLifecycleCallback mConnectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            Log.v(tag, "connection with " + endpointId + " " + info.getEndpointName() + " initiated");
            Peer2Peer.Peer peer = new Peer(endpointId, info.getEndpointName());
            // Duplicate guard: an endpoint id that is already connected, or another endpoint
            // carrying an already connected name, is neither recorded nor accepted.
            if (connectedPeers.containsKey(endpointId) || isConnected(peer.name)) {
                // already connected to this peer
                return;
            }
            // The peer is recorded as pending before accepting so that onConnectionResult can find
            // it; a successful result with no pendingPeers entry never adds the endpoint to
            // connectedPeers.
            pendingPeers.put(endpointId, peer);

            ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
            // Accepting registers mPayloadCallback, which then receives every payload from this
            // endpoint.
            Nearby.Connections.acceptConnection(mGoogleApiClient, endpointId, mPayloadCallback);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            Log.v(tag, "onConnectionResult " + endpointId + " " + resolution.getStatus());
            // Any status other than STATUS_OK clears the endpoint from both maps, which also ends
            // the retry loop in requestConnection.
            if (resolution.getStatus().getStatusCode() != ConnectionsStatusCodes.STATUS_OK) {
                Log.e(tag, "Could not connect to " + endpointId + " " + resolution.getStatus());
                pendingPeers.remove(endpointId);
                connectedPeers.remove(endpointId);
            } else {
                Peer2Peer.Peer peer = pendingPeers.remove(endpointId);
                if (peer != null) {
                    Log.i(tag, "Connected to " + peer);
                    Toast.makeText(ctx, ctx.getString(R.string.ConnectedTo, peer.name), Toast.LENGTH_SHORT).show();
                    connectedPeers.put(endpointId, peer);
                    ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
                }
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            Log.i(tag, "Disconnected from " + endpointId);
            pendingPeers.remove(endpointId);
            Peer2Peer.Peer peer = connectedPeers.remove(endpointId);
            if (peer != null) {
                Toast.makeText(ctx, ctx.getString(R.string.DisconnectedFromNearby, peer.name), Toast.LENGTH_SHORT).show();
            }
            // The broadcast is sent even when the endpoint was only pending, since removing it
            // changes what status() reports.
            ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
        }
    };


    // Callbacks for payloads (bytes of data) sent from another device to us.
    private PayloadCallback mPayloadCallback = new PayloadCallback() {
        // Byte payloads are complete on arrival and are handled at once. Any other type is held in
        // payloads and finished in onPayloadTransferUpdate.
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            Peer peer = connectedPeers.get(endpointId);
            if (peer != null)
                Log.v(tag, "Payload received from " + peer);
            else
                Log.v(tag, "Payload received from " + endpointId);

            if (payload.getType() == Payload.Type.BYTES) {
                // fromBytes returns null for data that is empty or truncated, or that has an
                // unknown version or type.
                SelectedSong selSong = SelectedSong.fromBytes(payload.asBytes());
                if (selSong != null) {
                    // A song request: the reference and checksum go to Main.findSongFromPeer, and
                    // if it returns a song, the song's file is sent to all connected peers.
                    if (selSong.needSong) {
                        Song song = Main.findSongFromPeer(selSong.titleSubtitleRef, selSong.crc);
                        if (song != null) {
                            sendSong(song);
                        } else {
                            Log.v(tag, "Song " + selSong.titleSubtitleRef + " needed, but not found");
                        }
                    } else if (new Date().getTime() - lastSentDate > ignoreSelSongMillis) { // avoid cross-sending
                        // A selection is passed to Main only when more than ignoreSelSongMillis
                        // have passed since this device last sent one, so a selection arriving
                        // right after our own send does not replace it.
                        Main.showSongFromPeer(selSong.titleSubtitleRef, selSong.line, selSong.crc, selSong.transpose);
                    }
                } else {
                    Log.w(tag, "Could not decode payload as SelectedSong");
                }
            } else {
                Log.v(tag, "receive payload for " + payload.getId());
                payloads.put(payload.getId(), payload);
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                // Removing by id means a repeated SUCCESS update for the same id finds nothing,
                // and updates for byte payloads never match an entry here.
                Payload payload = payloads.remove(update.getPayloadId());
                if (payload != null) {
                    Uri uri = payload.asFile().asUri();
                    Context context = App.getContext();
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    File songFile=null;
                    try {
                        // Copy the file to a new location.
                        inputStream =
                                context.getContentResolver().openInputStream(uri);
                        // Every received song goes through this one fixed cache file, which is
                        // overwritten by each transfer and deleted after parsing.
                        songFile = new File(context.getCacheDir(), "song.pro");
                        outputStream = new FileOutputStream(songFile);
                        // FileUtils.copy exists only from API level Q (29). Older devices copy in
                        // 8192-byte chunks until read returns -1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            FileUtils.copy(inputStream, outputStream);
                        } else {
                            int length;
                            byte[] buffer = new byte[8192];
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(tag, "Error during file transfer ",e);
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception e) {
                        }
                        // This runs in finally so the received content is deleted even when
                        // copying failed.
                        context.getContentResolver().delete(uri, null, null);
                    }
                    if (songFile!=null) {
                        // The song is parsed and refreshed before the sender is looked up. Main
                        // gets it only if the sender is still in connectedPeers, and the cache
                        // file is deleted either way.
                        Song song=new Song(songFile);
                        song.refresh();
                        // File transfer received, notify Main to update
                        Peer peer = connectedPeers.get(endpointId);
                        if (peer!=null) {
                            Main.updateSongFromPeer(song,peer.name);
                        }
                        songFile.delete();
                    }
                }
            } else if (update.getStatus() == PayloadTransferUpdate.Status.FAILURE) {
                Log.v(tag, "payload transfer failed ");
            }
        }
    };


    /**
     * Message carried by byte payloads: either a selection (reference, line, checksum, transpose)
     * or a request for a song file. The layout is int version, int type (1 = selection, 2 =
     * request), int line, long crc, int transpose, then the reference via writeUTF. For the
     * reference "Abc" that is 4+4+4+8+4 = 24 bytes, plus a 2-byte length and 3 bytes, 29 bytes in
     * all.
     */
    private static class SelectedSong {
        String titleSubtitleRef;
        int line = 0;
        long crc = 0;
        boolean needSong = false;
        int transpose=0;


        /**
         * Written first and checked by fromBytes, which rejects every message whose version
         * differs from 1.
         */
        static int version = 1;

        /**
         * Fields are written in exactly the order fromBytes reads them, so the two methods must
         * change together.
         */
        byte[] asBytes() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeInt(version);
                out.writeInt(needSong ? 2 : 1);
                out.writeInt(line);
                out.writeLong(crc);
                out.writeInt(transpose);
                out.writeUTF(titleSubtitleRef);
                out.close();
            } catch (IOException e) {
                Log.e(tag, "Could not create byte array", e);
                // writeUTF fails for a reference over 65535 encoded bytes. The empty array
                // returned then makes fromBytes on the receiving side hit end of stream and return
                // null.
                return new byte[0];
            }
            return stream.toByteArray();
        }

        @Nullable
        static SelectedSong fromBytes(byte[] data) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                int version = in.readInt();
                int type = in.readInt();
                // Version and type are checked before anything else is read, and any other value
                // yields null.
                if ((type != 1 && type != 2) || version != 1) {
                    Log.w(tag, "Illegal payload of size " + data.length);
                    in.close();
                    return null;
                }
                SelectedSong selSong = new SelectedSong();
                selSong.needSong = (type == 2);
                selSong.line = in.readInt();
                selSong.crc = in.readLong();
                selSong.transpose = in.readInt();
                selSong.titleSubtitleRef = in.readUTF();
                in.close();
                return selSong;
            } catch (IOException e) {
                Log.e(tag, "Could not read byte array", e);
                return null;
            }
        }
    }


    /// interface

    public Peer2Peer(Context ctx) {
        this.ctx = ctx;
        // The device model is the name until connect supplies one.
        name = Build.MODEL;
    }

    /**
     * True only while the client exists and reports itself connected; every send method returns
     * silently otherwise.
     */
    public boolean isActive() {
        return mGoogleApiClient !=null && mGoogleApiClient.isConnected();
    }

    /**
     * Sends the current song, line and transpose to every connected peer and stamps lastSentDate,
     * which makes onPayloadReceived ignore incoming selections for the next ignoreSelSongMillis.
     */
    public void songSelected(Song song, int line,int transpose) {

        if (!isActive()) {
            return;
        }

        SelectedSong selSong = new SelectedSong();
        selSong.titleSubtitleRef = song.getTitleSubtitleReference();
        selSong.transpose=transpose;
        selSong.line=line;
        selSong.crc = song.crc();
        List<String> endpoints = new ArrayList<String>(connectedPeers.keySet());
        if (endpoints.size()==0) {
            return;
        }
        // This time check only limits logging to the first of a quick run of selections; the
        // payload is sent every time.
        if (new Date().getTime() - lastSentDate > ignoreSelSongMillis) {
            Log.v(tag, "Song selected " + song.getTitleSubtitleReference() + " line " + line + " send to " + endpoints);
        }
        lastSentDate = new Date().getTime();

        Nearby.Connections.sendPayload(mGoogleApiClient, endpoints, Payload.fromBytes(selSong.asBytes()));

    }

    /**
     * Sends the song's file to every connected peer as a file payload. PDF songs are skipped, and
     * a file missing on this device is only logged.
     */
    public void sendSong(Song song ) {
        if (!isActive()) {
            return;
        }
        if (song instanceof PDFSong) {
            Log.v(tag, "can't send/receive PDFs for now");
            return;
        }

        List<String> endpoints = new ArrayList<String>(connectedPeers.keySet());
        if (endpoints.size()==0) {
            return;
        }
        try {
            Log.v(tag, "send song file "+song.path+ "to " + endpoints);
            Nearby.Connections.sendPayload(mGoogleApiClient, endpoints,Payload.fromFile(song.path));
        } catch (FileNotFoundException e) {
            Log.e(tag, "Could not send song file, not found on local device " + song.path);
        }
    }

    /**
     * Asks every connected peer for a song's file, identified by its reference and the crc
     * argument rather than the local song's own checksum. needSong marks the message as type 2,
     * and line and transpose stay 0.
     */
    public void needSong(Song song,long crc) {
        if (!isActive()) {
            return;
        }
        if (song instanceof PDFSong) {
            Log.v(tag, "can't send/receive PDFs for now");
            return;
        }

        SelectedSong needSong = new SelectedSong();
        needSong.titleSubtitleRef = song.getTitleSubtitleReference();
        needSong.needSong=true;
        needSong.crc = crc;

        List<String> endpoints = new ArrayList<String>(connectedPeers.keySet());
        if (endpoints.size()==0) {
            return;
        }
        Nearby.Connections.sendPayload(mGoogleApiClient, endpoints,Payload.fromBytes(needSong.asBytes()));
    }

    /**
     * @return A string describing the connected status, null if not connected at all
     */
    @Nullable
    public String status() {
        // Priority order: names of connected peers first, then names of pending peers, then the
        // looking-for-peers text. The result is null only when no connected client exists.
        if (mGoogleApiClient ==null || !mGoogleApiClient.isConnected()) {
            return null;
        }
        if (connectedPeers.size()!=0) {
            List<String> names = new ArrayList<String>();

            for (Peer2Peer.Peer peer : connectedPeers.values()) {
                names.add(peer.name);
            }
            return ctx.getString(R.string.ConnectedTo, TextUtils.join(", ", names));
        } else if (pendingPeers.size() != 0) {
            List<String> names = new ArrayList<String>();

            for (Peer2Peer.Peer peer : pendingPeers.values()) {
                names.add(peer.name);
            }
            return ctx.getString(R.string.ConnectingTo, TextUtils.join(", ", names));

        } else {
            return ctx.getString(R.string.LookingForPeers);
        }
    }

    /**
     * Advertises under the current name with P2P_CLUSTER, the same strategy discovery uses. If
     * advertising fails, the error is shown, the client is disconnected, and the connectToPeers
     * preference is switched off and saved.
     */
    private void startAdvertising() {
        Nearby.Connections.startAdvertising(mGoogleApiClient, name, SERVICE_ID, mConnectionLifecycleCallback,
                new AdvertisingOptions(Strategy.P2P_CLUSTER)).setResultCallback(
                new ResultCallback<Connections.StartAdvertisingResult>() {
                    @Override
                    public void onResult(@Nonnull Connections.StartAdvertisingResult result) {
                        if (result.getStatus().isSuccess()) {
                            Log.v(tag, "Advertising " + result.getLocalEndpointName());

                        } else {
                            Log.e(tag, "Could not start advertising " + result.getLocalEndpointName() + " " + result.getStatus());
                            Toast.makeText(ctx, ctx.getString(R.string.Peer2PeerError, result.getStatus().getStatusMessage()), Toast.LENGTH_LONG).show();
                            disconnect();
                            Main.getPrefs().connectToPeers = false;
                            Main.getPrefs().save();
                        }
                    }
                });
    }


    /**
     * Replaces any existing client, clears both peer maps without a broadcast and adopts the given
     * name. Advertising and discovery start only once onConnected fires.
     */
    public void connect(String name) {
        if (mGoogleApiClient !=null) {
            mGoogleApiClient.disconnect();
        }
        pendingPeers.clear();
        connectedPeers.clear();
        this.name = name;
        mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(Nearby.CONNECTIONS_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        Log.v(tag, "Connect " + name);
        mGoogleApiClient.connect();
    }

    /**
     * Disconnects each connected endpoint before the client itself, then clears all peer and
     * payload state and broadcasts. It does nothing when the client is absent or not connected,
     * and the maps then stay as they are.
     */
    public void disconnect() {
        if (mGoogleApiClient !=null &&mGoogleApiClient.isConnected()) {
            Log.v(tag, "Disconnect " + name + " from " + connectedPeers);
            for (String endPointId : connectedPeers.keySet()) {
                Nearby.Connections.disconnectFromEndpoint(mGoogleApiClient, endPointId);
            }
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            pendingPeers.clear();
            connectedPeers.clear();
            payloads.clear();
            ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
        }

    }

    /**
     * Matches by advertised name across connected peers, so two devices with the same name count
     * as one.
     */
    private boolean isConnected(String name) {
        for (Peer2Peer.Peer peer : connectedPeers.values()) {
            if (peer.name.equals(name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Discovers endpoints under SERVICE_ID with the same strategy as advertising. Success
     * broadcasts so status() can report searching, and failure is handled like an advertising
     * failure.
     */
    private void startDiscovery() {
        Nearby.Connections.startDiscovery(mGoogleApiClient, SERVICE_ID, mEndpointDiscoveryCallback,
                new DiscoveryOptions(Strategy.P2P_CLUSTER)).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.v(tag, "Discovering " + status);
                            ctx.sendBroadcast(new Intent(CONNECTIONS_UPDATED));
                        } else {
                            Log.e(tag, "Could not start discovering " + status);

                            Toast.makeText(ctx, ctx.getString(R.string.Peer2PeerError, status.getStatusMessage()), Toast.LENGTH_LONG).show();
                            disconnect();
                            Main.getPrefs().connectToPeers = false;
                            Main.getPrefs().save();
                        }
                    }
                });
    }

    /**
     * Starts advertising and discovery together, and each reports its own failure.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.v(tag, "connected to Google Play services, starting advertising and discovery");
        startAdvertising();
        startDiscovery();
    }

    /**
     * Suspension is only logged; the client and the peer maps are left as they are.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.v(tag, "suspended");
    }

    /**
     * Only the error message is shown; the client is kept and the peer maps are not cleared.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(tag, "connection failed " + connectionResult);

        Toast.makeText(ctx, ctx.getString(R.string.Peer2PeerError, connectionResult.getErrorMessage()), Toast.LENGTH_LONG).show();
    }
}
