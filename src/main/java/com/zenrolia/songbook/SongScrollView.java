/*
 * Shows one song in a single SongView child and turns touches, zoom buttons and page keys into
 * zoom changes, page scrolls and callbacks on a SongViewActivity. setSong and onLayout lead into
 * autozoom or refresh. refresh sizes the child to the computed text height and then tells the
 * activity to update its chords and titles. Zoom from buttons or a finished pinch goes through
 * zoomBy, which clamps the scale, writes it to the shared preferences and refreshes. Paging
 * animates scrollY and slides a translucent rectangle, held in the parent under a fixed id, which
 * markScrollPosition and removeMarkScrollPosition reuse. songViewActivity is assigned from
 * outside, and many calls into it are skipped while it is null.
 */
package com.zenrolia.songbook;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.ZoomButtonsController;

import com.zenrolia.songbook.data.Song;

/**
 * ScrollView which supports zooming with gesture and uses {@link SongView} to display the song
 */
public class SongScrollView extends ScrollView {
    /**
     * Vertical overscroll limit in dp. overScrollBy multiplies it by the display density, so on a
     * density-2 screen it becomes 160 px.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 80;
    /**
     * Id of the page-indicator rectangle in the parent, so the paging and marking methods find and
     * replace one view instead of stacking new ones.
     */
    private static final int SCROLLPAGEINDICATORID = 111;

    /**
     * Receives taps, scroll offsets and refresh notices. It may be null, and most calls into it
     * check for that.
     */
    public SongViewActivity songViewActivity;
    public final SongView songView;

    final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Posts the delayed next-song-title update that refresh schedules.
     */
    Handler udpateHandler = new Handler();

    public SongScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The SongView is built from the same attribute set and added as this ScrollView's only
        // child, so every size check below compares the viewport against this child's height.
        songView = new SongView(context, attributeSet);
        songView.setId(1);
        addView(songView);
        songView.setDefaultFocusHighlightEnabled(false);
        setSmoothScrollingEnabled(true);
        // In the layout editor preview no zoom controller is created. Each button press multiplies
        // the scale by 1.05 or divides it by 1.05, so one step in and one step out return to about
        // the same scale, unless normalizeZoom clamped it.
        if (!isInEditMode()) {
            zoomController = new ZoomButtonsController(this);
            zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                }

                @Override
                public void onZoom(boolean zoomIn) {
                    if (zoomIn) {
                        zoomBy(1.05f);
                    } else {
                        zoomBy(1.0f / 1.05f);
                    }
                }
            });
        } else {
            zoomController = null;
        }
        // Pinch zoom is only wired on multitouch devices. Otherwise scaleGestureDetector stays
        // null, and onTouchEvent shows the zoom buttons instead.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            scaleGestureDetector = new ScaleGestureDetector30(context);
        } else {
            Log.w(getClass().getSimpleName(), "No FEATURE_TOUCHSCREEN_MULTITOUCH");
        }
        // Double taps are always forwarded. Single taps and long presses are forwarded only
        // outside concert mode. In concert mode onSingleTapUp reacts at once, without waiting for
        // a double-tap check.
        doubleTapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                if(songViewActivity != null) songViewActivity.onDoubleTap(motionEvent);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                if (songViewActivity != null && !Main.getPrefs(getContext()).concertMode) {
                    songViewActivity.onSingleTap(motionEvent);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                if (songViewActivity != null && !Main.getPrefs(getContext()).concertMode) {
                    songViewActivity.onLongTap(motionEvent);
                }
                super.onLongPress(motionEvent);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if(Main.getPrefs(getContext()).concertMode && songViewActivity!=null) {
                    // Single touch brings back menu in concert mode
                    if(songViewActivity.isHelperViewShown()) {
                        songViewActivity.hideHelperView();
                    } else {
                        songViewActivity.onDoubleTap(motionEvent);
                    }
                    return true;
                }
                return super.onSingleTapUp(motionEvent);
            }

        });
    }


    /**
     * Tab layout is used only when tab support is on and the song is not ChordPro. Unless every
     * song is autozoomed, a non-zero per-song zoom overrides the global scale: a global 1.2 with
     * song zoom 0 stays 1.2, and a song zoom of 1.5 gives 1.5.
     */
    public void setSong(Song song) {
        songView.song = song;
        songView.isTab = Main.getPrefs(getContext()).supportTab && !song.isChordpro();
        songView.capoStep = song.getCapo();
        if (Main.getPrefs(getContext()).autozoomAllSongs) {
            autozoom();
        } else {
            songView.scale = Main.getPrefs(getContext()).scale;
            float songScale = songView.song.getZoom();
            if (songScale != 0) {
                songView.scale = songScale;
            }
            refresh();
        }
    }

    public float getSongHeight(){
        return songView.getHeight();
    }

    /**
     * Refreshes only when the step really changes, so repeated calls with the same value cause no
     * relayout.
     */
    public void setTransposeStep(int step) {
        if (songView.transposeStep != step) {
            Log.v(this.getClass().getSimpleName(), "setTranspose " + step + " for song " + songView.song);
            songView.transposeStep = step;
            refresh();
        }
    }

    public int getTransposeStep() {
        return songView.transposeStep;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputes only when the bounds changed, using the new bounds (r - l, b - t) as the
        // size.
        if (changed) {
            Log.v(this.getClass().getSimpleName(), "onLayout " + changed + " " + l + " " + t + " " + r + " " + b);
            if ((Main.getPrefs(getContext()).autozoomAllSongs)) {
                autozoom();
            } else {
                refresh(r - l, b - t);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        zoomController.setVisible(false);
        super.onDetachedFromWindow();
    }

    /**
     * Relayouts at the current size and also redraws this scroll view.
     */
    public void refresh() {
        refresh(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Does nothing in edit mode, at zero width or height, or when there is no song text.
     * calcLineInfos returns the content height for this width and chord/lyric visibility. That raw
     * height goes to the activity's auto-scroll values before being raised to the viewport height,
     * so auto-scroll uses the real text height. For example, 900 px of text in a 1200 px viewport
     * still gives a 1200 px child.
     */
    public void refresh(int width, int height) {
        if (!isInEditMode() && width != 0 && height != 0) {
            if (songView.song == null || songView.song.text == null) {
                return;
            }
            float h = songView.calcLineInfos(width, Main.getPrefs(getContext()).showChords, Main.getPrefs(getContext()).showLyrics);
            songView.showChords = Main.getPrefs(getContext()).showChords;
            // A song with a tempo but no playing time has the activity's auto-scroll playing time
            // reset to 0 before the auto-scroll values are recomputed.
            if(songViewActivity != null && songViewActivity.song != null && songViewActivity.song.getPlayingTime() == 0 && songViewActivity.song.getTempo()!= 0) {
                songViewActivity.autoScrollPlayingTime = 0;
            }
            if(songViewActivity != null) songViewActivity.updateAutoScrollValues(h);
            if (h < height) {
                h = height;
            }
            Log.v("SongBook", "h=" + h + " for width " + width);
            songView.numColumns = songView.numColumnsForSize(width, height);
            // With more than one column the child gets exactly this view's current height
            // (getHeight(), not the height argument), so it does not scroll vertically.
            if (songView.numColumns > 1) {
                // with columns, we use the full height
                Log.v("SongBook", "multi-columns");
                h = getHeight();
            }
            songView.layout(0, 0, width, (int) h);
            Log.v(this.getClass().getSimpleName(), "refresh " + songView.song);
            songView.invalidate();
            if(songViewActivity != null) {
                songViewActivity.updateChordsView();
                songViewActivity.updateSongTitle();
                // next song title is updated with a short delay
                udpateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        songViewActivity.updateNextSongTitle();
                    }
                }, 200);
            }
        }
    }

    /**
     * Returns the title, then " - " and the key transposed by the current step, spelled with 'b'
     * or '#' from the song view's flat/sharp flags, or char 0 for neither. Returns an empty string
     * with no song and the bare title when the song has no key.
     */
    public String songTitleWithKey() {
        if (songView.song == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(songView.song.getTitle());
        if (songView.song.getKey() != null) {
            char addFlatOrSharp = songView.allChordsFlat ? 'b' : (songView.allChordsSharp ? '#' : 0);
            String chosenKey = songView.song.keyForTranspose(songView.transposeStep, addFlatOrSharp);
            result.append(" - ");
            result.append(chosenKey);
        }
        return result.toString();
    }

    /**
     * Same as songTitleWithKey, but for the subtitle. The key also passes through
     * chordDisplayName, and the separator is left out when the subtitle is empty.
     */
    public String songSubtitleWithKey() {
        if (songView.song == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(songView.song.getSubTitle());
        if (songView.song.getKey() != null) {
            char addFlatOrSharp = songView.allChordsFlat ? 'b' : (songView.allChordsSharp ? '#' : 0);
            String chosenKey = songView.chordDisplayName(songView.song.keyForTranspose(songView.transposeStep, addFlatOrSharp));
            if (result.length() != 0) {
                result.append(" - ");
            }
            result.append(chosenKey);
        }
        return result.toString();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (songViewActivity != null) {
            songViewActivity.updateChordsView();
            songViewActivity.scrolledToPosition(t);
        }
    }

    /**
     * Replaces the ScrollView paging: any direction other than FOCUS_DOWN scrolls up, and the key
     * always counts as handled.
     */
    @Override
    public boolean pageScroll(int direction) {
        Log.v("SongBook", "pageScroll");
        boolean down = direction == View.FOCUS_DOWN;
        scrollPage(down);
        return true;
    }

    /**
     * Viewport height minus 20 dp. For example, 1000 px at density 2 gives 960.
     */
    @Override
    public int getMaxScrollAmount() {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (getHeight() - 20 * scale);
    }

    /**
     * Consumes arrow-key scrolling without moving the view.
     */
    @Override
    public boolean arrowScroll(int direction) {
        return true;
    }

    /**
     * Scrolls down or up by the configured amount of the screen hight
     *
     * @param down scroll up if false
     */
    public void scrollPage(boolean down) {
        // start auto-scrolling?
        if (down && getScrollY() == 0 && songViewActivity != null
                && Main.getPrefs(getContext()).startAutoScrollWithPageDown
                && !songViewActivity.isAutoScrolling()) {
            // Page down at the very top starts auto-scrolling instead of scrolling, if the
            // preference is on and auto-scroll is not already running.
            songViewActivity.togglePlay();
            return;
        }

        // Page height is the configured percentage of the viewport. If that is 0 or less, it falls
        // back to the viewport minus 60 dp, and then to 60 dp. For example, a 1000 px viewport at
        // 0 percent and density 2 gives 880.
        float scale = getContext().getResources().getDisplayMetrics().density;
        float textSize = Main.getPrefs(getContext()).textprefs.size;
        float chordSize = Main.getPrefs(songViewActivity).chordprefs.size;
        int pageHeight = (int) (getHeight() * Main.getPrefs(songViewActivity).getScrollPagePercent());
        if (pageHeight <= 0) {
            pageHeight = (int) (getHeight() - 60 * scale);
        }
        if (pageHeight <= 0) {
            pageHeight = (int) (60 * scale);
        }
        Log.v("SongBook", "scrollPage down=" + down + " pageHeight " + pageHeight + "height " + getHeight() + " childcount " + getChildCount());
        // scroll to next song?
        if (down && getScrollY() + getHeight() >= songView.getHeight() && songViewActivity != null
                && Main.getPrefs(getContext()).scrollToNextSong && !Main.getPrefs(getContext()).concertMode) {
            // At the bottom a page down calls nextSong(true), and at the top a page up calls
            // nextSong(false), only with scrollToNextSong on and concert mode off.
            songViewActivity.nextSong(true);
        } else if (!down && getScrollY() == 0 && songViewActivity != null
                && Main.getPrefs(getContext()).scrollToNextSong && !Main.getPrefs(getContext()).concertMode) {
            songViewActivity.nextSong(false);
        } else {
            // scroll one page within the song
            if (down && getScrollY() + pageHeight + getHeight() > songView.getHeight()) {
                // Clamps the step so the scroll stops exactly at the ends. For example, a 3000 px
                // child, 1000 px viewport, scrollY 1500 and page 880 overshoot, so the page
                // becomes 500 and the scroll ends at 2000. Going up, the step is limited to
                // scrollY, so the scroll never goes below 0.
                pageHeight = songView.getHeight() - getHeight() - getScrollY();
            } else if (!down && getScrollY() - pageHeight < 0) {
                pageHeight = getScrollY();
            }
            Log.v("SongBook", "scrolling y " + getScrollY() + " pageHeight " + pageHeight + " songHeight " + songView.getHeight());
            scrollWithPageIndicator(down, pageHeight);
        }
    }

    /**
     * Removes any earlier indicator, then adds a viewport-sized rectangle in the text colour at
     * alpha 40 to the parent. While scrollY is animated by pageHeight, the rectangle slides the
     * opposite way, so it follows the content that was on screen before the step.
     */
    private void scrollWithPageIndicator(boolean down, int pageHeight) {
        // Page indicator
        final ViewGroup pageIndicatorContainer = (ViewGroup) getParent();
        View pageIndicator = pageIndicatorContainer.findViewById(SCROLLPAGEINDICATORID);
        if (pageIndicator != null) {
            pageIndicatorContainer.removeView(pageIndicator);
        }
        final View rectView = new View(getContext());
        rectView.setBackgroundColor(Main.getPrefs(getContext()).textprefs.color);
        rectView.getBackground().setAlpha(40);
        rectView.setId(SCROLLPAGEINDICATORID);
        rectView.setY(0);
        rectView.setX(0);
        rectView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
        pageIndicatorContainer.addView(rectView);

        ObjectAnimator anim = ObjectAnimator.ofInt(SongScrollView.this, "scrollY",
                getScrollY() + (down ? pageHeight : -pageHeight));
        // Duration grows with the share of the viewport scrolled, with a full viewport taking 1600
        // ms. For example, 500 of 1000 px gives 800 ms. When the integer result is 0 or less, the
        // animator keeps its default duration.
        long duration = 1600 * pageHeight / getHeight();
        if (duration > 0) {
            anim.setDuration(duration);
        }
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();

        ObjectAnimator showRectAnimation = ObjectAnimator.ofFloat(rectView, "Y",
                (float) (down ? -pageHeight : pageHeight));
        if (duration > 0) {
            showRectAnimation.setDuration(duration);
        }
        showRectAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showRectAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator anim) {
            }

            @Override
            public void onAnimationRepeat(Animator anim) {
            }

            @Override
            public void onAnimationEnd(Animator anim) {
                // After the slide, the rectangle fades out over one second and is then removed
                // from the parent. A cancelled slide removes it at once.
                Animation disimissAnimation = new AlphaAnimation(1, 0);
                disimissAnimation.setInterpolator(new AccelerateInterpolator());
                disimissAnimation.setDuration(1000);
                disimissAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((ViewGroup) getParent()).removeView(rectView);
                    }
                });
                rectView.setAnimation(disimissAnimation);
            }

            @Override
            public void onAnimationCancel(Animator anim) {
                ((ViewGroup) getParent()).removeView(rectView);
            }
        });
        showRectAnimation.start();
    }

    /**
     * Hightlights the scroll position
     *
     * @param y position
     */
    public void markScrollPosition(float y) {
        // Reuses the shared indicator view or creates it, then places its top at y minus the child
        // height. For example, y 2500 with a 3000 px child puts it at -500.
        ViewGroup viewGroup = (ViewGroup) getParent();
        View rectView = viewGroup.findViewById(SCROLLPAGEINDICATORID);
        if (rectView == null) {
            rectView = new View(getContext());
            rectView.setBackgroundColor(Main.getPrefs(getContext()).textprefs.color);
            rectView.getBackground().setAlpha(40);
            rectView.setId(SCROLLPAGEINDICATORID);
            rectView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
            rectView.setX(0);
            viewGroup.addView(rectView);
        }
        rectView.setY(y - songView.getHeight());
    }

    public void removeMarkScrollPosition() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        View rectView = viewGroup.findViewById(SCROLLPAGEINDICATORID);
        if (rectView != null) {
            viewGroup.removeView(rectView);
        }
    }

    /**
     * Null on devices without multitouch.
     */
    private ScaleGestureDetector30 scaleGestureDetector;
    private final GestureDetector doubleTapGestureDetector;
    /**
     * Null in the layout editor preview.
     */
    private final ZoomButtonsController zoomController;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs the pinch detector first, whose wrapper always returns false so events go on, then
        // the tap detector, which stops events it reports handled. Without pinch support, a finger
        // down shows the zoom buttons before the default scrolling runs.
        Log.v("SongBook", "SongScrollView onTouchEvent count=" + event.getPointerCount() + " " + event);
        if (scaleGestureDetector != null) {
            if (scaleGestureDetector.onTouchEvent(event)) {
                return true;
            }
        }
        if (doubleTapGestureDetector.onTouchEvent(event) ) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && scaleGestureDetector == null) {
            // zoom buttons only without pinch zoom
            zoomController.setVisible(true);
        }
        return super.onTouchEvent(event);
    }
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // With an activity set, the vertical overscroll limit is replaced by
        // MAX_Y_OVERSCROLL_DISTANCE in pixels. Otherwise the platform values pass through
        // unchanged.
        if(songViewActivity!=null) {
            int newMaxOverScrollY = (int) (MAX_Y_OVERSCROLL_DISTANCE * songViewActivity.getResources().getDisplayMetrics().density);
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, newMaxOverScrollY, isTouchEvent);
        } else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }
    /**
     * Clamps a zoom factor to the range 0.1 to 100, so 150 becomes 100 and 0.05 becomes 0.1.
     */
    public static float normalizeZoom(float scale) {
        return Math.max(0.1F, Math.min(100.0F, scale));
    }

    /**
     * Multiplies and clamps the scale, stores it as the global preference and saves it on every
     * step, then relayouts. If the child shrank below the viewport bottom, the scroll is pulled
     * back: a child of 2000 px with scrollY 1500 and a 1000 px viewport scrolls to 1000.
     */
    private void zoomBy(float scaleX) {
        songView.scale = normalizeZoom(songView.scale * scaleX);
        Main.getPrefs(getContext()).scale = songView.scale;
        Main.getPrefs(getContext()).save(getContext());
        refresh(getWidth(), getHeight());
        if (getScrollY() + getHeight() > songView.getHeight()) {
            scrollTo(0, songView.getHeight() - getHeight());
        }
        songView.invalidate();
    }

    public SongView getSongView() {
        return songView;
    }

    @SuppressWarnings("UnusedDeclaration")
    private class ScaleGestureDetector30 {
        private final ScaleGestureDetector scaleGestureDetector;

        public ScaleGestureDetector30(Context context) {

            scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        public boolean onTouchEvent(MotionEvent event) {
            scaleGestureDetector.onTouchEvent(event);
            return false;
        }


    }
    /**
     * During a pinch only the child's view transform changes, around the gesture's focus point, as
     * a preview. On the end of the pinch, the accumulated scaleX is applied to the real text scale
     * through zoomBy and the transform is reset to 1. For example, a pinch ending at 1.3 on scale
     * 1.0 gives scale 1.3.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            Log.v("SongBook", "onScale: " + scaleGestureDetector.getScaleFactor());
            songView.setScaleX(songView.getScaleX() * scaleGestureDetector.getScaleFactor());
            songView.setScaleY(songView.getScaleY() * scaleGestureDetector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            songView.setPivotX(scaleGestureDetector.getFocusX());
            songView.setPivotY(scaleGestureDetector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

            Log.v("SongBook", "onScaleEnd: " + scaleGestureDetector.getScaleFactor());
            zoomBy(songView.getScaleX());
            invalidate();
            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            songView.setScaleX(1.0f);
            songView.setScaleY(1.0f);
        }
    }

    /**
     * Resets the scale to 1 and refreshes, so songView.autozoom works from lines laid out at scale
     * 1 for this viewport. The second refresh then lays out at the scale it chose.
     */
    public void autozoom() {
        songView.scale = 1;
        refresh();
        songView.autozoom(getWidth(),getHeight());
        refresh();
    }

    /**
     * True while the viewport bottom is above the child's end. canScrollUp is true while scrollY
     * is above 0.
     */
    public boolean canScrollDown() {
        return getScrollY() + getHeight() < songView.getHeight();
    }

    public boolean canScrollUp() {
        return getScrollY() > 0;
    }

}
