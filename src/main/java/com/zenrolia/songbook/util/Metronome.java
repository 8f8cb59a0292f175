/*
 * Plays a metronome in one of two modes. In sound mode, a background task streams 16-bit mono PCM
 * clicks at 44100 Hz through an AudioTrack. In flash mode, set by flash, a TimeAnimator lights a
 * row of views instead. The first beat of each bar uses a separate click or its own segment, and
 * each beat may also send a MIDI tap on a new thread. With countin set, either mode stops itself
 * after two bars and posts onMetronomeStoppedAfterCountIn to the main thread. Both start and stop
 * branch on flash, so it must be unchanged between them.
 */
package com.zenrolia.songbook.util;

import android.animation.TimeAnimator;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.midi.Midi;
import com.zenrolia.songbook.midi.MidiEvent;

import java.io.IOException;
import java.io.InputStream;

public class Metronome {
  /**
   * Beats per bar. At 0 no beat is accented, and count-in then treats a bar as four beats.
   */
  public int ticksPerBar;
  public boolean countin, flash;
  /**
   * Beats per minute; volatile because the audio task and the animator read it while it may
   * change.
   */
  public volatile int tempo;

  public interface MetronomeUpdateHandler {
        void onMetronomeStoppedAfterCountIn();
  }
  
  private AudioTrack audioTrack;
  private MetronomeUpdateHandler updateHandler;

  /**
   * Size of a standard WAV header, skipped so that only sample data reaches the track.
   */
  private final int WAVEHEADER=44;
  
  private byte[] tickswave;
  private byte[] firstTickswave;
  private int sampleRate;
  private int tickCount;
  private  AsyncTask<Object, Void, Void> task;
  
  private FlashAnimatorMetronome flashAnimatorMetronome;

  public Metronome(AssetManager assets, LinearLayout flashView, int ticksPerBar, MetronomeUpdateHandler updateHandler) {
	  this.updateHandler = updateHandler;
	  this.ticksPerBar = ticksPerBar;
	  sampleRate=44100;
	  tempo = Main.getPrefs().lastMetronomeTempo;
      readTickBytes(assets);
      readFirstTickBytes(assets);
	  flashAnimatorMetronome = new FlashAnimatorMetronome(this, flashView);
  }

  public boolean isRunning() {
	  if (audioTrack!=null && audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
		  return true;
	  }
	  if (flashAnimatorMetronome!=null && flashAnimatorMetronome.isRunning()) {
		  return true;
	  }
	  return false;
  }

  public void start() {
	  tickCount = 0;
	  if (flash) {
		  flashAnimatorMetronome.start();
	  } else {
		  // This check guards only the audio mode against a second start while playing.
		  if (isRunning())return;
		  int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)*2;
		  audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		  audioTrack.play();
		  // Zero bytes are silence, and sampleRate * 4 bytes holds two seconds of 16-bit mono
		  // samples, which also caps the gap between clicks.
		  final byte[] pausebytes = new byte[sampleRate*4];

		  task = new AsyncTask<Object, Void, Void>() {

			  @Override
			  protected Void doInBackground(Object... params) {
				  AudioTrack at = (AudioTrack) params[0];
				  // Blocking stream writes pace this loop; it ends once stop has stopped, paused
				  // or released the track.
				  while (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					  // For example, ticksPerBar 3 stops after 6 clicks, and ticksPerBar 0 stops
					  // after 8.
					  if (countin && tickCount >= 2 * (ticksPerBar == 0 ? 4 : ticksPerBar)) {
						  stop();
						  notifyCountInStopped();
						  break;
					  }
					  sendMIDITap();
					  byte[] data = tickswave;
					  if (ticksPerBar != 0 && tickCount % ticksPerBar == 0) {
						  data = firstTickswave;
					  }
					  at.write(data, WAVEHEADER, data.length - WAVEHEADER);
					  // Rechecked because stop may run during the blocking write; tickCount is
					  // then left unchanged.
					  if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) break;
					  tickCount++;
					  // pause in bytes: 16 bit mono samples for one beat minus tick length
					  int pause = sampleRate * 120 / tempo - (data.length - WAVEHEADER);
					  // At tempo 120 one beat is 44100 * 120 / 120 = 44100 bytes, i.e. 0.5 s,
					  // minus the click's own bytes. A click longer than the beat leaves a 2-byte
					  // (one sample) gap, and slow tempos are capped at the two-second buffer, so
					  // the loop below writes once.
					  pause = pause < 0 ? 2 : pause;
					  pause = pause > pausebytes.length ? pausebytes.length : pause;
					  while (pause > 0) {
						  if (pause > pausebytes.length) {
							  at.write(pausebytes, 0, pausebytes.length);
							  pause -= pausebytes.length;
						  } else {
							  at.write(pausebytes, 0, pause);
							  pause = 0;
						  }
					  }
				  }
				  return null;
			  }
		  }.execute(audioTrack);
	  }
  }
  
  /**
   * Synchronized because the audio task also calls it during count-in. Count-in uses
   * AudioTrack.stop, which lets queued audio finish, while other stops pause and flush to cut the
   * sound at once. cancel(false) does not interrupt the task; its loop exits when the track is no
   * longer playing.
   */
  public synchronized void stop() {
	  if (flash) {
		  flashAnimatorMetronome.stop();
	  } else {
		  if (audioTrack!=null) {
			  if (countin) {
				  audioTrack.stop();
			  } else {
				  audioTrack.pause();
				  audioTrack.flush();
			  }
			  audioTrack.release();
			  audioTrack=null;
			  task.cancel(false);
		  }
	  }
  }

  private void notifyCountInStopped() {
	  // Posting to the main looper runs the handler on the main thread, whichever thread ended the
	  // count-in.
	  new Handler(Looper.getMainLooper()).post(new Runnable() {
		  @Override
		  public void run() {
			  updateHandler.onMetronomeStoppedAfterCountIn();
		  }
	  });
  }

  private void sendMIDITap() {
      final Prefs prefs = Main.getPrefs();
      final Midi midi = Main.midi;
      // Sends nothing when MIDI is off, Main.midi is null or no tap event string is set.
      if (!prefs.midi || midi == null || TextUtils.isEmpty(prefs.midiMetronomeTap)) {
          return;
      }
      // send on background thread
      new Thread(new Runnable() {
          @Override
          public void run() {
              Log.v(getClass().getSimpleName(), "Send MIDI Tap "+prefs.midiMetronomeTap);
              midi.sendEvents(MidiEvent.midiEventsFromString(prefs.midiMetronomeTap));
          }
      }).start();
  }

	private void readTickBytes(AssetManager assets) {
		try {
			InputStream is = assets.open("tick.wav");
			// available() is taken as the asset's full length, and the loop repeats because read
			// may return fewer bytes than asked. Failures are only logged, leaving the array
			// partly filled, or null if the open fails.
			tickswave = new byte[is.available()];
			int c = 0;
			while (c < tickswave.length) {
				int r = is.read(tickswave, c, tickswave.length - c);
				if (r < 0) {
					break;
				}
				c += r;
			}
			if (c < tickswave.length) {
				throw new IOException("Could not read all "+tickswave.length+" bytes");
			}
			is.close();
		} catch (Exception e) {
			Log.v("SongBook", "Error loading tick sound file", e);	
		}
	}
    /**
     * Loads the accented first-beat click the same way readTickBytes loads the regular one.
     */
    private void readFirstTickBytes(AssetManager assets) {
        try {
            InputStream is = assets.open("firstTick.wav");
            firstTickswave = new byte[is.available()];
            int c = 0;
            while (c < firstTickswave.length) {
                int r = is.read(firstTickswave, c, firstTickswave.length - c);
                if (r < 0) {
                    break;
                }
                c += r;
            }
            if (c < firstTickswave.length) {
                throw new IOException("Could not read all "+firstTickswave.length+" bytes");
            }
            is.close();
        } catch (Exception e) {
            Log.v("SongBook", "Error loading first tick sound file", e);
        }
    }


	 /**
	  * Drives the flash mode: one equally weighted child view per beat with ids 0 to count-1, of
	  * which at most one is shown during the first 200 ms of each beat.
	  */
	 private class FlashAnimatorMetronome implements TimeAnimator.TimeListener {

			private  TimeAnimator timeAnimator;
			private  Metronome metronome;
			private  LinearLayout flashView;
			long lastTickCount;

			public FlashAnimatorMetronome(Metronome metronome, LinearLayout flashView) {
				this.metronome = metronome;
				this.flashView = flashView;
				flashView.removeAllViews();
				// With no bar length, a single segment flashes on every beat.
				int count = ticksPerBar==0 ? 1 : ticksPerBar;
				for (int i = 0; i < count; i++) {
					View childView = new View(flashView.getContext());
					childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
					childView.setBackgroundColor(Main.getPrefs(flashView.getContext()).flashMetronomeColor);
					childView.setId(i);
					childView.setVisibility(View.INVISIBLE);
					this.flashView.addView(childView);
				}
			}

			public void start() {
				lastTickCount=-1;
				if (timeAnimator == null) {
					timeAnimator = new TimeAnimator();
					timeAnimator.setTimeListener(this);
				}
				// The animator waits 500 ms, while the first segment is shown at once so that the
				// row is not empty meanwhile.
				timeAnimator.setStartDelay(500);
				timeAnimator.start();
				
				flashView.findViewById(0).setVisibility(View.VISIBLE);
				flashView.setVisibility(View.VISIBLE);
			}
			
			public void stop() {
				if (timeAnimator != null)
					timeAnimator.end();
				flashView.setVisibility(View.GONE);
			}
			
			public boolean isRunning() {
				return (timeAnimator != null && timeAnimator.isRunning());
			}

			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				// Milliseconds per beat; tempo 120 gives 500. Tempos above 60000 give 0, and the
				// update is skipped.
				long tickDuration = 60000 / metronome.tempo;
				if (tickDuration == 0) return;
				// At tempo 120, totalTime 1600 gives beat 3, and 1600 % 500 = 100 < 200, so with 4
				// beats per bar segment 3 lights.
				long currentTick = totalTime/tickDuration;
				if (countin && currentTick >= 2*(ticksPerBar==0 ? 4 : ticksPerBar)) {
					metronome.stop();
					notifyCountInStopped();
					return;
				}
				// The animator calls back every frame, so this check sends just one MIDI tap per
				// beat.
				if (lastTickCount!=currentTick) {
					lastTickCount=currentTick;
					sendMIDITap();
				}
				for (int i = 0; i < flashView.getChildCount(); i++) {
					flashView.getChildAt(i).setVisibility(View.INVISIBLE);
				}
				if (totalTime % tickDuration < 200) {
					int tick = ticksPerBar==0 ? 0 : (int)currentTick % ticksPerBar;
					flashView.findViewById(tick).setVisibility(View.VISIBLE);
				}
			}
	 }
}
