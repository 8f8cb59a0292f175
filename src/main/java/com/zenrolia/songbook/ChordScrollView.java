package com.zenrolia.songbook;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class ChordScrollView extends ScrollView {
    public final ChordView chordView;

    public ChordScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chordView = new ChordView(context, attrs);
        // The attributes carry this view's id; a second view with it would overwrite this
        // view's saved scroll state, and restoring it after a rotation would crash.
        chordView.setId(NO_ID);
        addView(chordView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.v("SongBook", "ScrollSongView.onLayout " + l + " " + t + " " + r + " " + b);
        refresh(r-l, b-t);
    }

    /**
     * Lays out the chord view at full width and at least the viewport height, so a short chord
     * list still fills the scroll area while a long one scrolls.
     */
    private void refresh(int viewWidth, int viewHeight) {
        RectF bounds = chordView.boundsForWidth(viewWidth);

        if (bounds.height() < viewHeight)
            bounds.bottom = viewHeight;

        chordView.layout(0, 0, viewWidth, (int) bounds.height());
    }

}
