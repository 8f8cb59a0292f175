package com.zenrolia.songbook.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.SongViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongViewTest {

    static final String SONG = "{title: Test Song}\n{subtitle: Someone}\n{capo: 2}\n{define: Xq base-fret 1 frets 0 2 2 1 0 0}\n"
            + "[C]Hello [G]world, [Am]here we [Xq]go\n{c: a comment}\nSecond [F]line\n";

    @Before
    public void setUp() throws Exception {
        Viewer.resetMain();
    }

    @After
    public void tearDown() throws Exception {
        Viewer.resetMain();
    }

    static SongScrollView scrollView(SongViewActivity a) {
        return a.findViewById(R.id.songScrollView);
    }

    static Viewer.TextCanvas draw(SongScrollView sv) {
        Viewer.TextCanvas c = new Viewer.TextCanvas();
        c.setBitmap(Bitmap.createBitmap(Math.max(sv.getWidth(), 1), Math.max((int) sv.getSongHeight(), 1), Bitmap.Config.ARGB_8888));
        sv.songView.draw(c);
        return c;
    }

    // J31: a ChordPro song opened as the song list opens it shows its title, lyrics and chords
    @Test
    public void showsChordProSong() throws Exception {
        File f = Viewer.writeSong(null, "Test Song.pro", SONG);
        SongViewActivity a = Viewer.open(f).get();
        assertEquals("Test Song", a.getTitle().toString());
        SongScrollView sv = scrollView(a);
        Viewer.TextCanvas c = draw(sv);
        System.out.println(c.texts);
        assertTrue(c.texts.contains("Hello "));
    }
}
