/*
 * Sends up to two songs, with the first song's chord shapes, to a watch app through PebbleKit, and
 * passes the watch's button presses back as next or previous song calls. Each value is queued as
 * its own one-tuple dictionary in messages, and the head of that list is the message in flight.
 * sendNextMessage folds the following messages into the head while the size stays under maxSize,
 * then sends it; an ack drops the head and sends the next, and a nack resends it. The constructor
 * registers the data receiver, sendSongs adds the ack and nack receivers on first use, and release
 * unregisters them.
 */
package com.zenrolia.songbook.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Pebble {

	private Context ctx;

	private static final UUID PEBBLE_APP_UUID = UUID.fromString("70f757c5-c4f9-41a7-81b6-ebbab797b68e");

	/**
	 * Character limits applied when strings are queued; sendToPebble also caps each one at
	 * maxSize.
	 */
	private static final int MAXTITLE = 30;
	private static final int MAXSUBTITLE = 30;
	private static final int MAXCHORDTITLE = 10;
	private static final int MAXCHORDS = 40;
	/**
	 * At most this many chords of the first song are sent.
	 */
	private static final int MAXNUMCHORDS = 20;
	/**
	 * Key bases for chord data: chord n goes to CHORDTITLE+n for its name and CHORDFRETS+n for its
	 * frets, so with 20 chords the keys run 50 to 69 and 100 to 119.
	 */
	private static final int CHORDTITLE = 50;
	private static final int CHORDFRETS = 100;
	/**
	 * Upper bound on a merged message as counted by sizeOfMessage; it also caps string length.
	 */
	private static final int maxSize = 104;


	/**
	 * Song fields are keyed by ordinal, TITLE1=0 through NUMSTRINGS=7, so reordering the constants
	 * changes the keys the watch receives.
	 */
	private enum Keys {
		TITLE1, SUBTITLE1, CHORDS1, TITLE2, SUBTITLE2, CHORDS2, NUMCHORDS, NUMSTRINGS
	}

	private BroadcastReceiver receiverAck = null;
	private BroadcastReceiver receiverNack = null;
	private BroadcastReceiver registerReceivedDataHandler;
	/**
	 * Outgoing queue: index 0 is sent and stays here until it is acked or dropped after repeated
	 * nacks.
	 */
	private ArrayList<PebbleDictionary> messages = new ArrayList<>();

	public static interface NextSongHandler {
		public void nextSong(boolean next);
	}

	/**
	 * Set by the caller; while it is null, button presses are acknowledged but ignored.
	 */
	public NextSongHandler nextSongHandler = null;

	/**
	 * Counts consecutive nacks for the head message; each ack resets it.
	 */
	private int nackCount = 0;

	public Pebble(Activity ctx) {
		this.ctx = ctx;
		registerReceivedDataHandler = PebbleKit.registerReceivedDataHandler(ctx, new PebbleKit.PebbleDataReceiver(PEBBLE_APP_UUID) {
			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// Key 1 carries the button: 1 means next song, any other value means previous. The
				// ack is sent even when no handler is set or the message has no button.
				Long button = null;
				try {
					button = data.getInteger(1);
				} catch (PebbleDictionary.PebbleDictTypeException e) {
					Log.e("SongBook", "Pebble key 1 is not an integer", e);
				}
				final int value = button != null ? button.intValue() : 0;
				Log.i("SongBook", "Received value=" + value);
				if(nextSongHandler != null && button != null) {
					// Posts the handler call to the activity's UI thread; value is final so the
					// runnable can capture it.
					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (value == 1) {
								nextSongHandler.nextSong(true);
							}
							else {
								nextSongHandler.nextSong(false);
							}
						}
					});
				}
				PebbleKit.sendAckToPebble(ctx, transactionId);
			}
		});
	}

	public void release() {
		// The ack and nack receivers exist only after sendSongs has run, hence the null checks;
		// the data receiver is set in the constructor.
		if(receiverAck != null) ctx.unregisterReceiver(receiverAck);
		if(receiverNack != null) ctx.unregisterReceiver(receiverNack);
		ctx.unregisterReceiver(registerReceivedDataHandler);
		receiverAck = null;
		receiverNack = null;
		// Clearing the queue discards the message in flight and everything waiting behind it.
		messages.clear();
	}

	public void sendSongs(Song song1, Song song2) {
		// Nothing is queued while no watch is connected, so the queue does not grow.
		if(!PebbleKit.isWatchConnected(ctx)) return;
		PebbleKit.startAppOnPebble(ctx, PEBBLE_APP_UUID);

		// The ack and nack receivers are registered once and reused by later calls.
		if(receiverAck == null) {
			receiverAck = PebbleKit.registerReceivedAckHandler(ctx, new PebbleKit.PebbleAckReceiver(PEBBLE_APP_UUID) {
				@Override
				public void receiveAck(Context context, int transactionId) {
					Log.v("SongBook", "Received ack for transaction " + transactionId);
					nackCount = 0;
					if (messages.size() > 0) {
						// The acked head, which may hold several merged values, is removed before
						// the next send.
						messages.remove(0);
					}
					sendNextMessage();
				}
			});
		}

		if(receiverNack == null) {
			receiverNack = PebbleKit.registerReceivedNackHandler(ctx, new PebbleKit.PebbleNackReceiver(PEBBLE_APP_UUID) {
				@Override
				public void receiveNack(Context context, int transactionId) {
					Log.e("SongBook", "Received nack for transaction " + transactionId);

					// Post-increment: from 0, the first four nacks only resend the head; the fifth
					// drops it and resets the count, so the queue moves on.
					if(nackCount++ > 3) {
						nackCount = 0;
						if (messages.size() > 0) {
							messages.remove(0);
						}
					}
					sendNextMessage();
				}
			});
		}

		// A head still in the queue is awaiting its ack, whose handler sends what is queued here.
		boolean awaitingAck = messages.size() > 0;
		sendToPebble(Keys.TITLE1.ordinal(), song1.getTitle(), MAXTITLE);
		sendToPebble(Keys.SUBTITLE1.ordinal(), song1.getSubTitle(), MAXSUBTITLE);
		sendToPebble(Keys.CHORDS1.ordinal(), song1.getChordsString(), MAXCHORDS);
		// Without a second song the second slot is still sent, with empty strings, so every song
		// key gets a value.
		if(song2 == null){
			sendToPebble(Keys.TITLE2.ordinal(), "", MAXTITLE);
			sendToPebble(Keys.SUBTITLE2.ordinal(), "", MAXSUBTITLE);
			sendToPebble(Keys.CHORDS2.ordinal(), "", MAXCHORDS);
		}
		else {
			sendToPebble(Keys.TITLE2.ordinal(), song2.getTitle(), MAXTITLE);
			sendToPebble(Keys.SUBTITLE2.ordinal(), song2.getSubTitle(), MAXSUBTITLE);
			sendToPebble(Keys.CHORDS2.ordinal(), song2.getChordsString(), MAXCHORDS);
		}

		// Only the first song's chords are sent.
		List<Chord> chords = song1.getChords(ctx);

		if(chords.size() > MAXNUMCHORDS) {
			chords = chords.subList(0,MAXNUMCHORDS);
		}

		// The count is at most 20, so it fits the int8 this overload writes.
		sendToPebble(Keys.NUMCHORDS.ordinal(), chords.size());
		sendToPebble(Keys.NUMSTRINGS.ordinal(), Main.getCurrentInstrument(ctx).numstrings);

		int count = 0;
		for(Chord chord : chords) {
			sendToPebble(CHORDTITLE+count, chord.title, MAXCHORDTITLE);

			byte[] frets = new byte[6];
			// Frets fill at most six slots; with fewer strings the remaining slots stay 0.
			for(int i = 0; i < Main.getCurrentInstrument(ctx).numstrings && i < 6; i++) {
				int a = chord.strings[i];
				// Both -17 and 15 end as 127: -17 becomes 15, which the next line turns into 127;
				// other values are cast to a byte unchanged.
				if (a == -17) a = 15;
				if (a == 15) a = 127;
				frets[i] = (byte)a;
			}
			sendToPebble(CHORDFRETS+count, frets);
			count++;
		}
		if(!awaitingAck)
			sendNextMessage();
	}

	private int sizeOfMessage(PebbleDictionary m1, PebbleDictionary m2) {
		// Example: two string tuples of lengths 10 and 20 give 1 + 17 + 27 = 45, which is under
		// maxSize, so they merge.
		int size = 1;
		for(PebbleTuple t : m1) {
			size += 7 + t.length;
		}
		for(PebbleTuple t : m2) {
			size += 7 + t.length;
		}
		return size;
	}

	/**
	 * Tuples keep their keys, so merged values arrive under the same keys they would have if sent
	 * alone.
	 */
	private void mergeMessage(PebbleDictionary m1, PebbleDictionary m2) {
		for(PebbleTuple t: m2) {
			// addTuple is not public: add each tuple by its type (the app adds strings, bytes and int8)
			if(t.value instanceof String)
				m1.addString(t.key, (String) t.value);
			else if(t.value instanceof byte[])
				m1.addBytes(t.key, (byte[]) t.value);
			else
				m1.addInt8(t.key, ((Number) t.value).byteValue());
		}
	}

	private void sendNextMessage() {
		if(messages.size() == 0) return;
		// merge messages if possible
		PebbleDictionary m = messages.get(0);
		// Merging stops at the first message that would bring the size to maxSize or more; the
		// rest wait for later sends.
		while(messages.size() > 1 && sizeOfMessage(m,messages.get(1)) < maxSize) {
			mergeMessage(m, messages.get(1));
			messages.remove(1);
		}
		Log.v("SongBook", "Send msg to pebble");
		// The head stays in messages until an ack removes it or nacks drop it.
		PebbleKit.sendDataToPebble(ctx, PEBBLE_APP_UUID, messages.get(0));
	}

	private void sendToPebble(int key, String str, int len) {
		PebbleDictionary msg = new PebbleDictionary();
		// Strings are cut to min(maxSize, len) characters; for example, a 45-character title with
		// len 30 keeps its first 30 characters.
		msg.addString(key, str.length() > Math.min(maxSize,len) ? str.substring(0, Math.min(maxSize,len)) : str);
		messages.add(msg);
	}

	private void sendToPebble(int key, int val) {
		PebbleDictionary msg = new PebbleDictionary();
		// The int is cast to a byte, so only values from -128 to 127 arrive unchanged.
		msg.addInt8(key, (byte)val);
		messages.add(msg);
	}

	private void sendToPebble(int key, byte[] val) {
		PebbleDictionary msg = new PebbleDictionary();
		msg.addBytes(key, val);
		messages.add(msg);
	}
}
