/*
 * Shows the current song as an image on a Cast receiver. When MediaRouter selects a route,
 * launchReceiver starts a local SongImageHTTPServer and connects a GoogleApiClient to that device.
 * onConnected launches the receiver app, and once the media channel answers a status request,
 * sendSong tells the receiver to load an image URL from the local server. setSong updates the
 * shared song and transpose and pushes them whenever a connection is live. onResume and onPause
 * start and stop the route scan and the image server together, and teardown runs on app stop,
 * connection failure, launch failure or route unselect to drop the client state.
 */
package com.zenrolia.songbook.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zenrolia.songbook.data.Song;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Chromecast {

	/**
	 * Stays null until the first route selection, so onResume and onPause skip it before then.
	 */
	private SongImageHTTPServer songImageHttpServer;
	private GoogleApiClient mApiClient;
	private Cast.Listener mCastListener;
	private ConnectionCallbacks mConnectionCallbacks;
	private ConnectionFailedListener mConnectionFailedListener;
	private RemoteMediaPlayer mRemoteMediaPlayer;

	/**
	 * One id both filters the routes that can be found and names the app to launch, so the two
	 * always match.
	 */
	private static final String APP_ID = "CC1AD845";

	private CastDevice mSelectedDevice;
	/**
	 * Set on suspension, so the next onConnected only checks whether the app is still running
	 * instead of launching it again.
	 */
	private boolean mWaitingForReconnect;
	/**
	 * True only after a successful launch; teardown stops the remote app only when this is set.
	 */
	private boolean mApplicationStarted;
	private String mSessionId;
	public MediaRouteSelector mMediaRouteSelector;

	/**
	 * The same instance is passed to addCallback and removeCallback, so removal matches the
	 * registration.
	 */
	private final RouterCallback mediaRouterCallback = new RouterCallback();
	private MediaRouter mMediaRouter;
	private Context ctx;

    private Song song;
    private int transpose = 0;

    public Chromecast(Context ctx) {
        this.ctx = ctx;
        // No scan starts here; discovery begins only when onResume adds the callback.
        mMediaRouter = MediaRouter.getInstance(ctx);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID)).build();
   }

   public void onResume() {
        if( this.songImageHttpServer != null)  {
            try {
                Log.v(getClass().getSimpleName(), "Starting server " + this.songImageHttpServer.getURL());
                this.songImageHttpServer.start();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Could not start song image server", e);
            }
        }
       // The active-scan flag keeps probing for devices while resumed; onPause removes the
       // callback and stops it.
       mMediaRouter.addCallback(mMediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
   }

   public void onPause() {
       if( this.songImageHttpServer != null)  {
           this.songImageHttpServer.stop();
       }
       mMediaRouter.removeCallback(mediaRouterCallback);
   }

   /**
    * If no connection is live, sendSong does nothing now, but the stored song and transpose are
    * sent once the receiver reports media status.
    */
   public void setSong(Song s, int transpose) {
       this.song = s;
       this.transpose = transpose;
       sendSong();
   }

	private void launchReceiver() {
		// A new server is built on each route selection, and it must be running before the client
		// connects because sendSong builds URLs from it.
		this.songImageHttpServer = new SongImageHTTPServer(this.ctx);
        this.songImageHttpServer.song = song;
        try {
			Log.v(getClass().getSimpleName(), "Starting server " + this.songImageHttpServer.getURL());
			this.songImageHttpServer.start();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not start song image server", e);
			// If the server cannot start, the connection is abandoned and no client is built.
			teardown();
			return;
		}
		// Created before connect because the callbacks in onConnected use it.
		mRemoteMediaPlayer = new RemoteMediaPlayer();
		try {
			mCastListener = new Cast.Listener() {

				@Override
				public void onApplicationDisconnected(int errorCode) {
					Log.d(getClass().getSimpleName(), "application has stopped");
					// The receiver app stopping on its own ends the session the same way a failure
					// does.
					teardown();
				}

			};
			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(mSelectedDevice, mCastListener);
            mApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

			// Connecting is asynchronous, and its result arrives in ConnectionCallbacks or
			// ConnectionFailedListener.
			mApiClient.connect();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Failed launchReceiver", e);
		}

	}

    private class ConnectionCallbacks
            implements
            GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(getClass().getSimpleName(), "onConnected");

            // teardown clears mApiClient, so a callback that runs after it stops here.
            if (mApiClient == null) {
                // We got disconnected while this runnable was pending
                // execution.
                return;
            }

            try {
                // A reconnect after suspension keeps the session; the hint flag reports whether
                // the app ended meanwhile, and only then is everything torn down.
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;
                    // Check if the receiver app is still running
                    if ((connectionHint != null) && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        Log.d(getClass().getSimpleName(), "App  is no longer running");
                        teardown();
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi
                            .launchApplication(mApiClient, APP_ID, false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        // On success the session id is stored for teardown, the
                                        // media channel is asked for status, and the player is
                                        // registered for messages; on failure everything is torn
                                        // down.
                                        @Override
                                        public void onResult(final Cast.ApplicationConnectionResult result) {
                                            final Status status = result.getStatus();
                                            Log.d(getClass().getSimpleName(), "ApplicationConnectionResultCallback.onResult: statusCode"
                                                            + status.getStatusCode());
                                            if (status.isSuccess()) {
                                                final ApplicationMetadata applicationMetadata = result
                                                        .getApplicationMetadata();
                                                mSessionId = result.getSessionId();
                                                final String applicationStatus = result.getApplicationStatus();
                                                final boolean wasLaunched = result.getWasLaunched();
                                                Log.d(getClass().getSimpleName(), "application name: "
                                                                + applicationMetadata.getName()
                                                                + ", status: " + applicationStatus
                                                                + ", sessionId: " + mSessionId
                                                                + ", wasLaunched: "
                                                                + wasLaunched);
                                                mApplicationStarted = true;
                                                // The first image loads only after the media channel
                                                // answers this status request, not right after
                                                // launch.
                                                mRemoteMediaPlayer
                                                        .requestStatus(mApiClient)
                                                        .setResultCallback( new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                            @Override
                                                            public void onResult(final RemoteMediaPlayer.MediaChannelResult result) {
                                                                if (result.getStatus().isSuccess()) {
                                                                    Log.d("----Chromecast----",
                                                                            "mMediaPlayer getMediaStatus success");
                                                                    sendSong();
                                                                } else {
                                                                    Log.d("----Chromecast----",
                                                                            "mMediaPlayer getMediaStatus failure");
                                                                }
                                                            }
                                                        });
                                                try {
                                                    // Routes messages on the player's namespace to
                                                    // mRemoteMediaPlayer, so replies to its requests can
                                                    // reach it.
                                                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
                                                } catch (final IOException e) {
                                                    Log.e(getClass().getSimpleName(), "Exception while creating channel", e);
                                                }
                                            } else {
                                                Log.e(getClass().getSimpleName(), "application could not launch");
                                                teardown();
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Failed to launch application", e);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(getClass().getSimpleName(), "onConnectionSuspended");
            // Only marks the next onConnected as a reconnect; no state is cleared here.
            mWaitingForReconnect = true;
        }
    }

    private class ConnectionFailedListener
            implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(getClass().getSimpleName(), "onConnectionFailed ");

            // Clears the client, so a later route selection starts from scratch.
            teardown();
        }
    }

    private class RouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Each selection reads the device from the route extras and launches a new receiver.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            Log.v(getClass().getSimpleName(), "Connected to " + mSelectedDevice);

            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            teardown();
            mSelectedDevice = null;
        }
    }

	public boolean isConnected() {
		// Uses the same four conditions as the guard in sendSong, so true means a call would send
		// the image.
		return this.song != null && this.songImageHttpServer != null &&
				this.mApiClient != null && this.mApiClient.isConnected();
	}

	// Load the current song image on the receiver
	private void sendSong() {
		if (this.song != null && this.songImageHttpServer != null &&
                this.mApiClient != null && this.mApiClient.isConnected())
        {
			Log.v(getClass().getSimpleName(), "sendSong");

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, this.song.getTitleSubtitleReference());

            // The server reads song and transposeStep when the receiver fetches the image.
            this.songImageHttpServer.song = song;
            this.songImageHttpServer.transposeStep = transpose;

            String tmp;
            try {
                // The name joins the title and the transpose step, URL-encoded, so "Amazing Grace"
                // with transpose 2 becomes "Amazing+Grace2".
                tmp = URLEncoder.encode(this.song.getTitleSubtitleReference()+transpose, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(getClass().getSimpleName(), "", e);
                tmp = "";
            }
            // change image name to force reload
            tmp += Math.random();


            final String TEST_URL = this.songImageHttpServer.getURL() + tmp;
            Log.v(getClass().getSimpleName(), "Chromecast loading " + TEST_URL);
            // The image is sent as a PNG photo with no stream, titled with the song reference.
            MediaInfo mediaInfo = new MediaInfo.Builder(TEST_URL)
                    .setContentType("image/png")
                    .setMetadata(mediaMetadata)
                    .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                    .build();

            // Autoplay starts showing the image as soon as it loads; the result is only logged and
            // nothing is retried.
            mRemoteMediaPlayer.load(mApiClient, mediaInfo, true)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            if (result.getStatus().isSuccess()) {
                                Log.v(getClass().getSimpleName(), "Media loaded successfully");
                            }
                            else {
                                Log.e(getClass().getSimpleName(), "Media load error " + result.getStatus());
                            }
                        }
                    });
        }
	}

	/**
	 * Stops the receiver app only if it was launched and the client is still connected. mApiClient
	 * is always disconnected and cleared, so a late onConnected returns early. songImageHttpServer
	 * stays set, so the next onResume starts it again.
	 */
	private void teardown() {
		Log.d(getClass().getSimpleName(), "teardown");
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    Cast.CastApi.stopApplication(mApiClient, mSessionId);
                }
                mApplicationStarted = false;
            }
            mApiClient.disconnect();
            mApiClient = null;
        }
        // Clearing the device and flags means the next selection sets them again and launches
        // fresh.
        mSelectedDevice = null;

        mWaitingForReconnect = false;
        mSessionId = null;

		if (songImageHttpServer != null) {
			songImageHttpServer.stop();
		}
	}

}
