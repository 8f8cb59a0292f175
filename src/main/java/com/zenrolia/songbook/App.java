/*
 * Application subclass that tracks, in static fields, the most recently resumed activity and the
 * most recently resumed SongViewActivity. Both are set on resume and cleared only when that same
 * activity is destroyed. Pausing or stopping clears nothing, so getCurrentActivity can return an
 * activity that is no longer in front.
 */
package com.zenrolia.songbook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static App instance;

    private static Activity currentActivity = null;
    public static SongViewActivity songViewActivityForPeer2Peer;

    public static App getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Throws a NullPointerException if called before onCreate has set instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Lets other code replace the tracked activity; the next resume overwrites it again.
     */
    public static void setCurrentActivity(Activity a)
    {
        currentActivity=a;
    }

    @Override
    public void onCreate() {
        instance = this;
        registerActivityLifecycleCallbacks(this);
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        if (activity instanceof SongViewActivity) {
            songViewActivityForPeer2Peer = (SongViewActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the one stored, so a newer activity resumed
        // in the meantime keeps its reference.
        if (activity == currentActivity) {
            currentActivity = null;
        }
        if (songViewActivityForPeer2Peer == activity) {
            songViewActivityForPeer2Peer = null;
        }
    }

}
