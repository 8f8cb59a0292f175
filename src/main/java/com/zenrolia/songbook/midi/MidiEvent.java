/*
 * Converts MIDI events between a short text notation, the bytes of a MIDI message, and back to
 * text. Text tokens are either dot-separated hex bytes or a type word with numbers, such as "PC5",
 * "N60", "CC7.64@2" or "PAUSE500". midiEventsFromString splits a list and parses each token with
 * midiEventFromString, dropping tokens that return null, while midiEventFromBytes decodes an
 * incoming message. bytes and noteOffBytes encode outgoing messages, and toString writes the text
 * form, which hashCode reuses. A channel is stored as 1-16 with 0 meaning none, and it is shifted
 * down by one when encoded.
 */
package com.zenrolia.songbook.midi;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MidiEvent {

	/**
	 * PAUSE carries its length in pause and has no bytes, so bytes() returns an empty array for
	 * it; RawBytes events are sent exactly as stored.
	 */
	enum MidiEventType {
		MidiEventProgramChange, MidiEventNote, MidiEventControlChange, MidiEventSongSelect,
		MidiEventStart, MidiEventStop, MidiEventPause, MidiEventRawBytes
	}

	MidiEventType eventType;
	/**
	 * Program, note, controller or song number, depending on eventType.
	 */
	int msb;
	/**
	 * Controller value; only control changes use it.
	 */
	int lsb;
	int subvalue;
	int channel; // 0 or 1-16
    long pause = 0;
    byte [] rawBytes;

	/**
	 * Instances come only from the static parsers, which set eventType before any other use.
	 */
	private MidiEvent() {
	}

	@Override
	public int hashCode() {
		// Events with the same text form hash alike.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MidiEvent)) return false;
		if (o == this) return true;
		MidiEvent other = (MidiEvent) o;
		// pause and rawBytes take part too, as they do in the text form that hashCode uses.
		return eventType == other.eventType && msb == other.msb && lsb == other.lsb && subvalue == other.subvalue &&
				channel == other.channel && pause == other.pause && Arrays.equals(rawBytes, other.rawBytes);
	}

	public static MidiEvent midiEventFromString(String s) {
        // A token that opens with two hex digits and a dot is taken as raw bytes, so "b0.07.64"
        // becomes the bytes B0 07 64.
        if( Pattern.compile("^[A-Fa-f0-9][A-Fa-f0-9]\\.[A-Fa-f0-9\\.]*").matcher(s).matches() ) {
            MidiEvent e = new MidiEvent();
            e.eventType = MidiEventType.MidiEventRawBytes;
            e.rawBytes = rawBytesFromString(s);
            Log.v("MidiEvent", "rawBytes " + e.toString());
            return e;
        }

		// Every part is optional, but they must appear in this order. For "CC7.64@2", group 1 is
		// "CC", group 2 is "7", group 3 is ".64" and group 5 is "@2".
		Pattern p = Pattern.compile("([A-Z]+)?(\\d+)?(\\.\\d+)?(:\\d+)?(@\\d+)?");
		Matcher m = p.matcher(s);
		if (!m.matches()) {
			Log.e("MidiEvent", "Invalid event " + s);
			return null;
		}

		String eventTypeString = m.group(1);
		// A token with no leading uppercase word, including the empty token, yields null.
		if (eventTypeString == null)
			return null;

		String msbStr = m.group(2);
		String lsbStr = m.group(3);
		String subvalueStr = m.group(4);
		String channelStr = m.group(5);

		MidiEvent e = new MidiEvent();

		if (eventTypeString.equals("PC") || eventTypeString.length() == 0)
			e.eventType = MidiEventType.MidiEventProgramChange;
		else if (eventTypeString.equals("N"))
			e.eventType = MidiEventType.MidiEventNote;
		else if (eventTypeString.equals("CC"))
			e.eventType = MidiEventType.MidiEventControlChange;
		else if (eventTypeString.equals("SS"))
			e.eventType = MidiEventType.MidiEventSongSelect;
		else if (eventTypeString.equals("START"))
			e.eventType = MidiEventType.MidiEventStart;
		else if (eventTypeString.equals("STOP"))
			e.eventType = MidiEventType.MidiEventStop;
		else if (eventTypeString.equals("PAUSE"))
			e.eventType = MidiEventType.MidiEventPause;
		else
			return null;

		if (!TextUtils.isEmpty(msbStr)) {
            // After PAUSE the first number is the length, so msb stays 0.
            if( e.eventType == MidiEventType.MidiEventPause ) {
                e.pause = getInteger(msbStr, 0);
            }
            else {
                e.msb = getInteger(msbStr, 0);
            }
		}

		if (!TextUtils.isEmpty(lsbStr) && lsbStr.length() > 1) {
			// substring(1) drops the leading '.', ':' or '@' before parsing.
			e.lsb = getInteger(lsbStr.substring(1), 0);
		}

		if (!TextUtils.isEmpty(subvalueStr) && subvalueStr.length() > 1) {
			e.subvalue = getInteger(subvalueStr.substring(1), 0);
		}

		if (!TextUtils.isEmpty(channelStr) && channelStr.length() > 1) {
			e.channel = getInteger(channelStr.substring(1), 0);
			// A channel above 16 falls back to 0, which means no channel, just as "@0" does.
			if (e.channel > 16) {
				e.channel = 0;
			}
		}

		return e;
	}

	/**
	 * The result can be parsed again by midiEventsFromString, since ", " splits into an empty
	 * token that is dropped; an empty list gives "".
	 */
	public static String stringFromMidiEvents(List<MidiEvent> midiEvents) {
		StringBuffer result = new StringBuffer();
		for (MidiEvent event : midiEvents) {
			if (result.length() != 0) {
				result.append(", ");
			}
			result.append(event.toString());
		}
        return result.toString();
	}

	private static int getInteger(String str, int defaultValue) {
		int result = defaultValue;
		try {
			// Non-digits, or a number too large for an int, fall back to defaultValue.
			result = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Log.e("MidiEvent", "Invalid string " + str, e);
		}

		return result;
	}

	public static MidiEvent midiEventFromBytes(byte[] bs) {
		if (bs.length == 0) {
			return null;
		}

		byte highBits;

		MidiEvent e = new MidiEvent();
		// Start, stop and song select are matched on the whole first byte before any channel
		// handling.
		if (bs[0] == (byte) 0xfa) {
			e.eventType = MidiEventType.MidiEventStart;
			return e;
		}
		else if (bs[0] == (byte) 0xfc) {
			e.eventType = MidiEventType.MidiEventStop;
			return e;
		}
		else if (bs[0] == (byte) 0xf3) {
			e.eventType = MidiEventType.MidiEventSongSelect;
			if (bs.length < 2) {
				return null;
			}
			e.msb = (int) bs[1] & 0xff;
			return e;
		}
		else {
			// The low nibble is the wire channel: nibble 0 stays 0 and nibble n becomes n+1, so
			// 0xB3 gives channel 4, and bytes() turns that back into 0xB3.
			e.channel = (int) bs[0] & 0xf;
			if (e.channel != 0)
				e.channel += 1;
			highBits = (byte) (((int)bs[0]) & 0xf0);
		}

		if (highBits == (byte) 0xb0) {
			e.eventType = MidiEventType.MidiEventControlChange;
			if (bs.length < 3) {
				return null;
			}
			// Masking with 0xff turns signed data bytes into 0-255.
			e.msb = (int) bs[1] & 0xff;
			e.lsb = (int) bs[2] & 0xff;
		} else if (highBits == (byte) 0xc0) {
			e.eventType = MidiEventType.MidiEventProgramChange;
			if (bs.length < 2) {
				return null;
			}
			e.msb = (int) bs[1] & 0xff;
		}
		else if (highBits == (byte) 0x90) {
			e.eventType = MidiEventType.MidiEventNote;
			if (bs.length < 3) {
				return null;
			}
			// A note-on with velocity 0 acts as a note-off and is skipped.
			if (bs[2] == 0)
				return null;		// ignore note offs
			e.msb = (int) bs[1] & 0xff;
		} else if (bs[0] == (byte) 0xf8 || bs[0] == (byte) 0xfe) {
			return null;
		} else {
			Log.v("MidiEvent", "Unknown MIDI event " + String.format(" %02X", bs[0]));
			return null;
		}

		return e;
	}

	public static MidiEvent[] midiEventsFromString(String s) {
		List<MidiEvent> events = new ArrayList<MidiEvent>();

		// The split is on whitespace, '+' or ',', so "PC1, N60" gives "PC1", "" and "N60"; the
		// empty token parses to null and is skipped.
		String[] list = s.split("[\\s+,]");
		for (String event : list) {
			MidiEvent midiEvent = midiEventFromString(event);
			if (midiEvent != null) {
				events.add(midiEvent);
			}
		}

		return events.toArray(new MidiEvent[0]);
	}

	public String toString() {
		StringBuffer result = new StringBuffer();

		switch (eventType) {
		case MidiEventProgramChange:
			result.append(String.format("PC%d", msb));
			break;
		case MidiEventNote:
			result.append(String.format("N%d", msb));
			break;
		case MidiEventControlChange:
			// subvalue is not written, so ":n" is absent from the text form.
			result.append(String.format("CC%d.%d", msb, lsb));
			break;
		case MidiEventSongSelect:
			result.append(String.format("SS%d", msb));
			break;
            case MidiEventStart:
                result.append("START");
                break;
            case MidiEventStop:
                result.append("STOP");
                break;
            case MidiEventPause:
                result.append(String.format("PAUSE%d", this.pause));
                break;
            case MidiEventRawBytes:
                for(int i=0; i<rawBytes.length; i++) {
                    if( i!=0 )
                        result.append(".");
                    // %02x on a byte prints two lowercase digits, so {0xB0, 0x07} becomes "b0.07".
                    result.append(String.format("%02x", rawBytes[i]));
                }
                break;
            default:
                break;
        }
		// The "@n" suffix appears only when a channel is set, and a raw-bytes token can carry one
		// too.
		if (channel != 0) {
			result.append(String.format("@%d", channel));
		}

		return result.toString();
	}

	byte[] bytes() {
		byte[] bs = new byte[0];
		// Stored channels 1-16 map to wire nibbles 0-15, and 0 stays 0, so "no channel" and
		// channel 1 encode the same.
		int chan = channel > 0 ? channel - 1 : channel;

		switch (eventType) {
		case MidiEventControlChange:
			// The casts keep only the low 8 bits, so CC7.64@2 becomes {0xB1, 0x07, 0x40}.
			bs = new byte[] { (byte) (0xb0 | chan), (byte) msb, (byte) lsb };
			break;
		case MidiEventNote:
			// Note-on is always sent at velocity 127.
			bs = new byte[] { (byte) (0x90 | chan), (byte) msb, 127 };
			break;
		case MidiEventProgramChange:
			bs = new byte[] { (byte) (0xc0 | chan), (byte) msb };
			break;
		case MidiEventSongSelect:
			bs = new byte[] { (byte) 0xf3, (byte) msb };
			break;
		case MidiEventStart:
			bs = new byte[] { (byte) 0xfa };
			break;
		case MidiEventStop:
			bs = new byte[] { (byte) 0xfc };
			break;
            case MidiEventRawBytes:
                // The stored array itself is returned, not a copy.
                bs = rawBytes;
                break;
            default:
                break;
        }

		return bs;
	}

    /**
     * Releases the key that bytes() pressed, using the same note and channel with status 0x80 and
     * velocity 0.
     */
    public byte[] noteOffBytes() {
        int chan = channel > 0 ? channel - 1 : channel;
        return new byte[] { (byte) (0x80 | chan), (byte) msb, 0 };
    }

    public static byte[] rawBytesFromString(String s) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(100);
        String [] parts = s.split("\\.");
        for(String b : parts) {
            // Only parts that are exactly two characters long become a byte, so "f0.7e" gives
            // {0xF0, 0x7E}.
            if( b.length() == 2 ) {
                stream.write((byte)((Character.digit(b.charAt(0), 16) << 4) +
                        Character.digit(b.charAt(1), 16)));
            }
        }
        return stream.toByteArray();
    }
}
