/*
 * Represents a note as a signed semitone count and derives its staff position, white-key index and
 * sharp flag from that count; playNotes plays a list of notes by seeking into one bundled audio
 * asset. Negative counts are raised by whole octaves before they index the twelve-entry
 * staffmapping table.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class Note {
	public final int noteValue;
	

	public Note(int noteValue) {
		super();
		this.noteValue = noteValue;
	}

	final float[] staffmapping = new float[] { -1f, -1f, -0.5f, -0.5f, 0f, 0.5f, 0.5f, 1f, 1f, 1.5f, 1.5f, 2f };
	
	public Boolean isBase = false;
	
	public boolean isSharp() {
		int nv = normalizedValue(); // noteValue % 12 is negative below C4
		return nv==1 || nv==3 || nv==6 || nv==8 || nv==10;
	}

	public int whiteKeyboardKey() {
		// Doubles the relative staff position shifted up by one: value 0 gives staff -1 and key 0,
		// and value 4 gives staff 0 and key 2.
		return ((int)(2*(staffline(true)+1)));
	}
	
	public float staffline(boolean relative) {
		int octave = 0;
		int n = noteValue;
		if (n>=0) {
			octave = n/12;
		} else {
			// Counts octaves downward while folding, so -1 becomes semitone 11 in octave -1, which
			// gives 2 - 3.5 = -1.5.
			while (n<0) {
				octave--;
				n+=12;
			}
		}
		if (relative) {
			return staffmapping[n%12] + 3.5f*octave; 
		} else {
			return staffmapping[n%12] + 3.5f*octave + 2.5f;
		}
	}
	
	public int normalizedValue() {
		int n = noteValue;
		while (n<0) {
			n+=12;
		}
		return n % 12;
	}
	
	public int compare(Note note2) {
		if (note2.noteValue > noteValue) {
			return -1;
		} else if (note2.noteValue < noteValue) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "Note value " + noteValue + " staff line " + staffline(true);
	}

	
	public static void playNotes(Context context, List<Note> notes) {
		AssetFileDescriptor afd=null;
		try {
			afd = context.getAssets().openFd("note.m4a");
			for (int i=0; i<notes.size(); i++){
				final int value = notes.get(i).noteValue;
				// Each note gets its own player on the shared descriptor, starts 1100 ms after the
				// previous note and is released after 1000 ms; the no-argument Handler needs a
				// Looper on the calling thread.
				final MediaPlayer player = new MediaPlayer();
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				player.prepare();
				new Handler().postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	// Normalize
	    				int n = value;
	    				// Values below -12 are raised by octaves into -12..-1, so -25 seeks to
	    				// (-1+12)*2000 = 22000 ms; values from -12 up are used unchanged.
	    				while (n<-12) {
	    					n+=12;
	    				}
	                    player.seekTo((n+12)*2000);
	                    player.start();
	                    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	player.pause();
                            	player.reset();
                            	player.release();
                            }
                        }, 1000);
	                }
	            }, i*1100);
			}
		} catch (Exception e) {
			try {
				if (afd!=null) {
					afd.close();
				}
			} catch (IOException io) {
				// ignore
			}
			Log.e("SongBook", "Cannot play notes",e);
		}
	}
	
	

}
