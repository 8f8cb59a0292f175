/*
 * Builds one list holding every song from each category in Main.getSongs(), then sorts it with the
 * user's sort and ignore-"A/The" preferences.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.util.Log;

import com.zenrolia.songbook.Main;

public class AllCategory extends Category {
    public AllCategory() {
        super("-all-");
    }

    @Override
    public void refresh(Context ctx) {
        long start = System.currentTimeMillis();

        // The list is cleared first so that each refresh rebuilds it instead of appending. The
        // result only reflects what each category's song list holds at this moment.
        songs.clear();
        for (Category cat : Main.getSongs().categories) {
            songs.addAll(cat.songs);
        }
        Songs.sort(songs, Main.getPrefs(ctx).sort, Main.getPrefs(ctx).ignoreAThe);

        Log.v(getClass().getSimpleName(), "Refresh all (" + songs.size() + ") took " + (System.currentTimeMillis() - start) + " ms");
    }
}
