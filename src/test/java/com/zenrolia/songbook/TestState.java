/*
 * Resets the app's static state between tests. reset uses reflection to clear the non-final static
 * fields of Main and of any classes passed in. It then sets a fixed group of known statics by
 * name, and finally empties FileProvider's private cache of roots.
 */
package com.zenrolia.songbook;

import androidx.core.content.FileProvider;

import com.zenrolia.songbook.util.Prefs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The app's static state outlives Robolectric's fresh application per test: this puts it back as
 * at first use, so no test sees another's song folder, settings or screens.
 */
public final class TestState {

    /**
     * Clears the static fields of Main and the given classes, the users that Prefs loads with the
     * last ones as defaults, the list's and the app's remembered song and activities, and
     * FileProvider's roots (those of an earlier data folder). Prefs' instrument stays: a new Prefs
     * sets it, and a late background load of an earlier test may still read it.
     */
    public static void reset(Class<?>... more) throws Exception {
        clearStatics(Main.class);
        Prefs.currentUser = null;
        Prefs.peer2peerName = null;
        for (Class<?> c : more)
            clearStatics(c);
        SongListActivity.selectedPath = null;
        App.songViewActivityForPeer2Peer = null;
        App.setCurrentActivity(null);
        // The field is private, so it is read by reflection; its name has to match the
        // FileProvider class on the classpath.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            // Final statics, constants among them, are left as they are.
            if (!Modifier.isStatic(m) || Modifier.isFinal(m))
                continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Object fields become null and primitive fields zero: false for a boolean, 0, 0L or
            // 0f for int, long and float, and 0d from the last branch.
            f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                    : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0d);
        }
    }
}
