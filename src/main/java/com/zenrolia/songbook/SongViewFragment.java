/*
 * Shows one song in a SongScrollView inflated from songview_fragment, optionally paired with a
 * playlist entry whose key sets the transposition. The song path and the entry's index in the
 * current playlist go into the saved state and are resolved back when the view is recreated
 * without a song. The activity reaches the scroll view either from the activity field during
 * inflation or from getActivity in onViewCreated. Touch, paging and refresh calls are forwarded to
 * the scroll view and do nothing until it exists.
 */
package com.zenrolia.songbook;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;

import java.io.File;

public class SongViewFragment extends Fragment {

    public SongViewActivity activity;
    /**
     * The song shown.
     */
    public Song song;
    /**
     * The playlist entry that decides transposition. It can also stand in as the song after a
     * restore.
     */
    public Song playlistsong;

    SongScrollView scrollSongView;

    /**
     * A plain gray view filling its container, with no song.
     */
    public static class EmptyViewFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View main = new View(inflater.getContext());
            main.setBackgroundColor(Color.GRAY);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            main.setLayoutParams(params);
            return main;
        }
    }

    /**
     * The index is relative to the playlist named in the preferences at save time. indexOf gives
     * -1 when the entry is no longer in that list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(song!=null && song.path != null) {
            outState.putString("songpath", song.path.getPath());
        }
        if (playlistsong != null && Main.getPrefs(getActivity()).playlist != null) {
            Playlist currentPlaylist = Main.getPlaylists().playlistForTitle(Main.getPrefs(getActivity()).playlist);
            if (currentPlaylist != null) {
                int index = currentPlaylist.songs.indexOf(playlistsong);
                outState.putInt("playlistsongindex", index);
            }
        }



        Log.v(getClass().getSimpleName(), "saving instance state " + outState);
    }

    /**
     * Only fills fields that are still null. The saved index is checked against the size of the
     * current playlist, so a shorter or changed list leaves playlistsong unset. Without a file
     * path, the playlist entry (or null) becomes the song.
     */
    private void restoreFromInstanceState(Bundle inState) {
        String path = inState.getString("songpath");
        if(song == null && path != null) {
            song = new Song(new File(path));
        }
        int index = inState.getInt("playlistsongindex", -1);
        // playlist changed? index valid?
        if(playlistsong == null && index >= 0 && Main.getPrefs(getActivity()).playlist != null) {
            Playlist currentPlaylist = Main.getPlaylists().playlistForTitle(Main.getPrefs(getActivity()).playlist);
            if(currentPlaylist != null && index < currentPlaylist.songs.size()) {
                playlistsong = currentPlaylist.songs.get(index);
            }
            // in this case we have a playlist-song but no real song
            if (song == null) {
                song = playlistsong;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state is read only when no song was set before creation. Transposition is applied
        // after setSong, as the semitone shift from the song's key to the playlist entry's key.
        View main = inflater.inflate(R.layout.songview_fragment, container, false);
        scrollSongView = main.findViewById(R.id.songScrollView);
        scrollSongView.songViewActivity = activity;
        if(song == null && savedInstanceState != null) {
            restoreFromInstanceState(savedInstanceState);
        }
        if(song != null) {
            scrollSongView.setSong(song);
            if (playlistsong != null) {
                int semitoneshift = song.transposeForPlaylistkey(playlistsong);
                scrollSongView.setTransposeStep(semitoneshift);
            }
        } else {
            Log.v("SongBook", "No song");
        }

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SongScrollView scrollView = view.findViewById(R.id.songScrollView);
        this.scrollSongView = scrollView;
        if (scrollView != null && scrollSongView.songViewActivity == null) {
            scrollSongView.songViewActivity = (SongViewActivity) getActivity();
        }
    }

    /**
     * Converts a viewport y into a content y by adding the scroll offset, so y 300 at scrollY 1200
     * becomes 1500. Returns false before the view exists.
     */
    public boolean handleTouch(float x, float y) {
        if(scrollSongView != null) {
            return scrollSongView.songView.handleTouch(x, y + scrollSongView.getScrollY());
        }
        return false;
    }

    public boolean handleLongTap(float x, float y) {
        if(scrollSongView != null) {
            return scrollSongView.songView.handleLongTap(x, y + scrollSongView.getScrollY());
        }
        return false;
    }

    public boolean canScroll(boolean down) {
        if (scrollSongView != null) {
            return down ? scrollSongView.canScrollDown() : scrollSongView.canScrollUp();
        }
        return false;
    }

    public void scrollPage(boolean down) {
        if (scrollSongView != null) {
            scrollSongView.scrollPage(down);
        }
    }

    public void refresh() {
        if (scrollSongView != null) {
            scrollSongView.refresh();
        }
    }

    public View getMainView() {
        return scrollSongView;
    }
}
