/*
 * Stand-in for a Pebble watch with the Pebble phone app, as PebbleKit reaches them: the phone
 * app's state provider (content://com.getpebble.android.provider.basalt/state) answers whether a
 * watch is connected, and the phone app's broadcasts carry app messages both ways. The watch
 * acknowledges each app message it gets and keeps what it received; its buttons send app
 * messages to the phone.
 */
package com.zenrolia.songbook.stubs.devices;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PebbleStandIn extends BroadcastReceiver {
    private static final String AUTHORITY = "com.getpebble.android.provider.basalt";
    private static volatile boolean connected;

    private final Context context;
    private final List<PebbleDictionary> received = new ArrayList<>();
    private final List<Integer> acked = new ArrayList<>();
    private UUID startedApp;
    private int nextTransaction = 1;

    /** The phone app's state: one row, its first column 1 while a watch is connected. */
    public static class StateProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "app_message_supported", "data_logging_supported"});
            cursor.addRow(new Object[]{connected ? 1 : 0, 1, 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private PebbleStandIn(Context context) {
        this.context = context;
    }

    /** The phone app installed, with the watch connected or not. */
    public static PebbleStandIn install(Context context, boolean watchConnected) {
        connected = watchConnected;
        Robolectric.buildContentProvider(StateProvider.class).create(AUTHORITY);
        PebbleStandIn watch = new PebbleStandIn(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.getpebble.action.app.START");
        filter.addAction("com.getpebble.action.app.SEND");
        filter.addAction("com.getpebble.action.app.ACK");
        filter.addAction("com.getpebble.action.app.NACK");
        context.registerReceiver(watch, filter, Context.RECEIVER_EXPORTED);
        return watch;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (intent.getAction()) {
            case "com.getpebble.action.app.START":
                startedApp = (UUID) intent.getSerializableExtra("uuid");
                break;
            case "com.getpebble.action.app.SEND":
                // The watch here acknowledges every message it can parse, whatever app its uuid
                // extra names; a real Pebble rejects a message for an app that is not running on
                // it.
                if (!connected) {
                    break;
                }
                int transaction = intent.getIntExtra("transaction_id", -1);
                try {
                    received.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")));
                    reply("com.getpebble.action.app.RECEIVE_ACK", transaction);
                } catch (JSONException e) {
                    reply("com.getpebble.action.app.RECEIVE_NACK", transaction);
                }
                break;
            case "com.getpebble.action.app.ACK":
                acked.add(intent.getIntExtra("transaction_id", -1));
                break;
            default:
                break;
        }
    }

    private void reply(String action, int transaction) {
        context.sendBroadcast(new Intent(action).putExtra("uuid", startedApp).putExtra("transaction_id", transaction));
    }

    /** An app message from the watch app that the phone last started; gives its transaction. */
    public int send(PebbleDictionary message) {
        // Transaction ids here count up from 1 without wrapping, while Pebble app messages carry
        // one-byte transaction ids, so after 255 they differ from what a real watch sends.
        int transaction = nextTransaction++;
        context.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", startedApp)
                .putExtra("transaction_id", transaction).putExtra("msg_data", message.toJsonString()));
        return transaction;
    }

    /** The watch app's button: key 1 holds 1 for the next song, 0 for the previous one. */
    public int pressButton(boolean next) {
        PebbleDictionary message = new PebbleDictionary();
        message.addInt32(1, next ? 1 : 0);
        return send(message);
    }

    /** All app messages received, as one dictionary: later values replace earlier ones. */
    public PebbleDictionary shown() {
        PebbleDictionary all = new PebbleDictionary();
        for (PebbleDictionary d : received) {
            try {
                for (com.getpebble.android.kit.util.PebbleTuple t : PebbleDictionary.fromJson(d.toJsonString())) {
                    if (t.value instanceof String) all.addString(t.key, (String) t.value);
                    else if (t.value instanceof byte[]) all.addBytes(t.key, (byte[]) t.value);
                    else all.addInt32(t.key, ((Number) t.value).intValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    public int messageCount() {
        return received.size();
    }

    public List<Integer> acked() {
        return acked;
    }

    public UUID startedApp() {
        return startedApp;
    }
}
