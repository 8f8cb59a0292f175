/*
 * Renders the pages of a PDF song with PdfRenderer and shows them in a ZoomImageView, one page at
 * a time or, in landscape, two portrait pages side by side. refresh and scrollPage both get a
 * bitmap from getBitmap, shrink it to at most 2048 pixels per side and show it; scrollPage also
 * slides a new image view in over the old one. Shared state is pageIndex, numPages,
 * twoPagesSideBySide and showForDrawing, and numPages is only known after the first render. Taps
 * and flings from the image view go to the activity or turn pages, and saveDrawing writes the
 * overlay's strokes into the song page by page.
 */
package com.zenrolia.songbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.RenderParams;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.util.ZoomImageView;

import java.io.IOException;
import java.util.List;

public class PDFSongViewFragment extends SongViewFragment implements ZoomImageView.ZoomImageViewListener {
	/**
	 * Replaced by a freshly created view on every page turn, so always re-read it rather than
	 * keeping a copy.
	 */
	ZoomImageView imageView;

	private boolean twoPagesSideBySide = false;
	/**
	 * Index of the page shown, or of the left page when two are shown side by side.
	 */
	private int pageIndex = 0;
	/**
	 * Zero until getBitmap(int) first opens the PDF, and set again on each later render.
	 */
	private int numPages = 0;
	/**
	 * In drawing mode only one page is shown at a time, content cropping is skipped, and the
	 * prev/next buttons may appear.
	 */
	private boolean showForDrawing = false;
	private DrawingOverlayView drawingOverlayView;
	private Button nextPageButton;
	private Button prevPageButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pdfsongview_fragment, container, false);

		imageView = (ZoomImageView) view.findViewById(R.id.imageView);
		imageView.listener = this;
		drawingOverlayView = (DrawingOverlayView) view.findViewById(R.id.drawing_overlay);

		nextPageButton = (Button) view.findViewById(R.id.nextPage);
		nextPageButton.setOnClickListener(v -> scrollPage(true));

		prevPageButton = (Button) view.findViewById(R.id.prevPage);
		prevPageButton.setOnClickListener(v -> scrollPage(false));

		// No page has been rendered yet, so numPages is 0 and canScroll returns false both ways,
		// which hides both buttons.
		updatePrevNextButtons();

		view.setBackgroundColor(Color.WHITE);

		return view;
	}

	public int currentPageNumber() {
		return pageIndex;
	}

	public void setShowForDrawing(boolean v) {
		showForDrawing = v;
		refresh();
	}

	private void updatePrevNextButtons()
	{
		if (!showForDrawing) {
			prevPageButton.setVisibility(View.GONE);
			nextPageButton.setVisibility(View.GONE);
		}
		else {
			prevPageButton.setVisibility(canScroll(false) ? View.VISIBLE : View.GONE);
			nextPageButton.setVisibility(canScroll(true) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Strokes are scaled against the size of the bitmap shown now, and that one size is used for
	 * every page. Returns true if any page had at least one stroke.
	 */
	public boolean saveDrawing() {
		boolean changed = false;
		PDFSong s = (PDFSong) song;
		Bitmap bm = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		int w = bm.getWidth();
		int h = bm.getHeight();

		for (int i = 0; i < numPages; i++) {
			List<DrawingOverlayView.StrokePath> strokes = drawingOverlayView.convertedPaths(imageView, i);
			if (strokes.size() != 0){
				s.drawStrokes(getContext(), i, strokes, w, h);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean onDoubleTap(MotionEvent me) {
		boolean result = false;
		if (activity != null) {
			activity.onDoubleTap(me);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onSingleTap(MotionEvent me) {
		boolean result = false;
		if (activity != null) {
			// An open helper view takes the tap and is closed; in concert mode a single tap acts
			// as a double tap.
			if (activity.isHelperViewShown()) {
				activity.hideHelperView();
			} else {
				if (Main.getPrefs(getContext()).concertMode)
					activity.onDoubleTap(me);
				else
					activity.onSingleTap(me);
			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean onFlingDown() {
		// A downward fling goes to the next page and an upward fling goes to the previous one;
		// each returns false when there is no page that way.
		if (canScroll(true)) {
			scrollPage(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onFlingUp() {
		boolean handled = false;

		if (canScroll(false)) {
			scrollPage(false);
			handled = true;
		}
		return handled;
	}

	@Override
	public void refresh() {
		if (song != null) {
			// Recomputed on every refresh, so a change of orientation or of drawing mode takes
			// effect here.
			twoPagesSideBySide = canShowTwoPagesSideBySide(pageIndex);
			Bitmap b = getBitmap(pageIndex, twoPagesSideBySide);
			
			if (b == null) {
				Log.v(getClass().getSimpleName(), "No page " + pageIndex);
				// Leaves the buttons as they were, because updatePrevNextButtons below is skipped.
				return;
			}

			int maxSize = 2048;

			if (b.getHeight() > maxSize || b.getWidth() > maxSize) {
				// Calculate the scaling factor to maintain the aspect ratio
				float scaleFactor = Math.min((float)maxSize / b.getHeight(), (float)maxSize / b.getWidth());
				int newWidth = (int)(b.getWidth() * scaleFactor);
				int newHeight = (int)(b.getHeight() * scaleFactor);

				// Create a new scaled down bitmap
				b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
			}

			imageView.setImageBitmap(b);
			imageView.requestLayout();
		} else {
			Log.v("SongBook", "No song");
		}
		updatePrevNextButtons();
	}

	@Override
	public View getMainView() {
		return imageView;
	}

	@Override
	public boolean canScroll(boolean direction) { // direction: true = next page, false = previous page
		boolean canScroll = false;
		
		// For the backward case only this check matters, since pageIndex - 1 is always below
		// numPages. Forward from a pair at pages 0-1 with numPages 3 gives 0 + 2 < 3, so it is
		// allowed.
		if (pageIndex == 0 && direction == false)
			return false;

		if (twoPagesSideBySide && direction == true) 
			canScroll = pageIndex + 2 < numPages;	    	
	    else {
	    	canScroll = numPages != 0 && pageIndex + ((direction == true) ? 1 : -1) < numPages;    	
	    }
		return canScroll;
	}

	@Override
	public void scrollPage(boolean direction) { // direction: true = next page, false = previous page
		// Forward steps over both pages of a pair. Backward steps two pages when the two pages
		// before this one can form a pair, so from page 4 in landscape it goes to page 2, and
		// otherwise it steps one page.
		int newPage = pageIndex + ((direction) ? ((twoPagesSideBySide) ? 2 : 1) : (pageIndex > 1 && canShowTwoPagesSideBySide(pageIndex - 2)) ? -2 : -1);
		if (newPage < 0 || newPage >= numPages)
			return;

		drawingOverlayView.setPage(newPage);
		// The overlay stays hidden while the pages slide and is shown again when the new view's
		// animation ends.
		drawingOverlayView.setVisibility(View.GONE);

		twoPagesSideBySide = canShowTwoPagesSideBySide(newPage);
		
		Bitmap bm = getBitmap(newPage, twoPagesSideBySide);
		if (bm == null) {
			updatePrevNextButtons();
			return;
		}
		// Only set once a bitmap exists, so a page that fails to render leaves the position
		// unchanged.
		pageIndex = newPage;
	    ViewGroup containerView = (ViewGroup)(imageView.getParent());
	    if (containerView == null)
	    	return;
	    final ZoomImageView oldView = imageView;
        // The old view slides up for next and down for previous, and is taken out of the layout
        // once it is off screen.
        oldView.animate().translationY((direction) ? -oldView.getHeight() : oldView.getHeight()).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {		// Free the old view on animationEnd
				super.onAnimationEnd(animator);
				containerView.removeView(oldView);
			}
		});
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        final ZoomImageView im = new ZoomImageView(getActivity());
        im.listener = this;

        int maxSize = 2048;

		if (bm.getHeight() > maxSize || bm.getWidth() > maxSize) {
			// Calculate the scaling factor to maintain the aspect ratio
			float scaleFactor = Math.min((float)maxSize / bm.getHeight(), (float)maxSize / bm.getWidth());
			int newWidth = (int)(bm.getWidth() * scaleFactor);
			int newHeight = (int)(bm.getHeight() * scaleFactor);

			// Create a new scaled down bitmap
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

			// Recycle the original large bitmap to free memory
			if (bm != scaledBitmap) {
				// Only the full-size render is freed, never the bitmap that is about to be shown.
				bm.recycle();
			}

			bm = scaledBitmap;
		}

	    im.setImageBitmap(bm);
	    containerView.addView(im, rlp);
	    // The new view is the shown one at once, so a fling during the slide moves it on.
	    imageView = im;

	    // Starts one bitmap height away on the side opposite the old view's exit, then slides to
	    // 0.
	    im.setTranslationY((direction) ? bm.getHeight() : -bm.getHeight());
	    im.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				drawingOverlayView.setVisibility(View.VISIBLE);
				// The overlay was added before the new image view, so it is brought back on top.
				containerView.bringChildToFront(drawingOverlayView);
			}
		});
	    updatePrevNextButtons();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Renders again on return, which also picks up a change of orientation.
	    refresh();
	}
	
	private boolean canShowTwoPagesSideBySide(int page) {
		if (showForDrawing)	
			return false;
		// The page with no page after it cannot start a pair; while numPages is still 0 the page
		// count read below decides this.
		if (this.numPages != 0 && (page + 1) >= this.numPages)
			return false;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// don't enable for portrait mode
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return false;
		
		PdfRenderer renderer = null;
		try {			
			ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(song.path, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fileDescriptor);
			PdfRenderer.Page pdfPage = renderer.openPage(page);
			float pdf1Width = pdfPage.getWidth();
			float pdf1Height = pdfPage.getHeight();
			// PdfRenderer allows only one open page, so the first page is closed before the second
			// is opened.
			pdfPage.close();
			if (page + 1 < renderer.getPageCount()) {
				pdfPage = renderer.openPage(page + 1);
				float pdf2Width = pdfPage.getWidth();
				float pdf2Height = pdfPage.getHeight();
				pdfPage.close();
				// both pages must be portrait
				return (pdf1Width < pdf1Height && pdf2Width < pdf2Height);
			}
			
			return false;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not open PDF " + song.path, e);
		}
		catch (IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), "Could not open PDF " + song.path, e);
		}
		finally {
		    // Closing the renderer also closes the file descriptor it was given.
		    if (renderer != null)
		    	renderer.close();
		}
		return false;		
	}
    
    private Bitmap getSideBySideBitmap(Bitmap bm1, Bitmap bm2) {
    	// The width is the sum of both widths and the height is the taller page's height; the
    	// shorter page is aligned to the top and the space under it is left unfilled.
    	Bitmap targetBitmap = Bitmap.createBitmap(bm1.getWidth() + bm2.getWidth(), Math.max(bm1.getHeight(), bm2.getHeight()), bm1.getConfig());
		Canvas canvas = new Canvas(targetBitmap);
		canvas.drawBitmap(bm1, 0, 0, null);
		canvas.drawBitmap(bm2, bm1.getWidth(), 0, null);
		// Both inputs are recycled here, so callers must not use them after this call.
		bm1.recycle();
	    bm2.recycle();
	    return targetBitmap;
    } 
    
    private Bitmap getBitmap(int page, boolean twoPagesSideBySide) {
    	if (twoPagesSideBySide) {
    		Bitmap bm1 = getBitmap(page);
    		Bitmap bm2 = getBitmap(page + 1);
    		// Without a second page the first page is returned alone.
    		if (bm2 == null)
    			return bm1;
    		
            return getSideBySideBitmap(bm1, bm2);
    	} else
    		return getBitmap(page);
    }

	private Rect getContentRect(PdfRenderer.Page page) {
		// The page is rendered into a thumbnail 150 pixels wide to find where its content is; the
		// height keeps the page's aspect ratio.
		int normalizedW = 150;
		int normalizedH = (int) (normalizedW * page.getHeight() / (float) page.getWidth());
		Bitmap norm = Bitmap.createBitmap(normalizedW, normalizedH, Bitmap.Config.ARGB_8888);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			page.render(norm, null, null, new RenderParams.Builder(PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
					.setRenderFlags(RenderParams.FLAG_RENDER_TEXT_ANNOTATIONS | RenderParams.FLAG_RENDER_HIGHLIGHT_ANNOTATIONS)
					.build());
		} else {
			page.render(norm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}

		// The bounds start as a small box at the centre, so the result always contains the middle
		// of the page, even on a blank page.
		RectF contentBounds = new RectF(74, normalizedH / 2 - 1, 76, normalizedH / 2 + 1);
		
		for (int y = 0; y < normalizedH; y++) {
			for (int x= 0; x < normalizedW; x++) {
				int c = norm.getPixel(x, y);
				// The thumbnail is never filled, so pixels left nearly transparent are blank, and
				// so are near-white pixels.
				if (Color.alpha(c) < 4 || (Color.red(c) > 250 && Color.green(c) > 250 && Color.blue(c) > 250))	
					continue;
				
				if (x < contentBounds.left)
					contentBounds.left = x;
				if (x > contentBounds.right)
					contentBounds.right = x;
				if (y < contentBounds.top)
					contentBounds.top = y;
				if (y > contentBounds.bottom)
					contentBounds.bottom = y;
			}
		}
		// Converts the bounds back to page units and adds a margin: left and top are scaled by
		// 0.95, right and bottom by 1.05. Example: a 600x800 page has a 150x200 thumbnail, a
		// factor of 4; content over x 15..135 and y 10..190 becomes 57..567 by 38..798.
		contentBounds.left = (float)(contentBounds.left * (page.getWidth() / (float)normalizedW * 0.95));
		contentBounds.top = (float) (contentBounds.top * (page.getHeight() / (float)normalizedH * 0.95));
		contentBounds.right = (float)(contentBounds.right * (page.getWidth() / (float)normalizedW * 1.05));
		contentBounds.bottom = (float)(contentBounds.bottom * (page.getHeight() / (float)normalizedH * 1.05));
		// The 1.05 margin can push the box past the page, so right and bottom are clamped.
		if (contentBounds.right > page.getWidth())
			contentBounds.right = page.getWidth();
		if (contentBounds.bottom > page.getHeight())
			contentBounds.bottom = page.getHeight();

		Rect result = new Rect();
		contentBounds.round(result);

		Log.v(getClass().getSimpleName(), "page width " + page.getWidth() + " height " + page.getHeight() + " crop rect " + result);
		return result;
	}

	private Bitmap getBitmap(int page) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int screenHeight = size.y;
		int screenWidth = size.x;

		PdfRenderer renderer = null;
		PdfRenderer.Page pdfPage = null;
		try {
			// This return still runs the finally block, which finds nothing open.
			if (page < 0) return null;
			ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(song.path, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fileDescriptor);
			numPages = renderer.getPageCount();

			if (page >= renderer.getPageCount())
				return null;

			pdfPage = renderer.openPage(page);

			if (pdfPage.getHeight() == 0 || pdfPage.getWidth() == 0 || screenWidth == 0 || screenHeight == 0)
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			// The height is scaled to fill the screen height and the width keeps the ratio.
			// Example: a 612x792 page on a 1080x1920 screen gives scale 2.424 and a 1483x1920
			// bitmap.
			float scale = (float)screenHeight / (float)(pdfPage.getHeight());

			if ((int) (pdfPage.getWidth() * scale) == 0 || (int) (pdfPage.getHeight() * scale) == 0)
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

			Log.v(getClass().getSimpleName(), "Creating PDF Bitmap " + (int) (pdfPage.getWidth() * scale) + "x" + (int) (pdfPage.getHeight() * scale));
			Bitmap bm = Bitmap.createBitmap((int) (pdfPage.getWidth() * scale), (int) (pdfPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			// PdfRenderer draws only the page content, so the bitmap is filled white first to give
			// an opaque background.
			canvas.drawColor(Color.WHITE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				pdfPage.render(bm, null, null,
						new RenderParams.Builder(PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
								.setRenderFlags(RenderParams.FLAG_RENDER_TEXT_ANNOTATIONS | RenderParams.FLAG_RENDER_HIGHLIGHT_ANNOTATIONS)
								.build());
			else
				pdfPage.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

			if (Main.getPrefs(activity).contentZoomPDF && !this.showForDrawing) {
				Rect contentRect = getContentRect(pdfPage);
				try {
					// The crop box is in page units and is multiplied by the same scale as the
					// render. If truncation puts it past the bitmap edge, createBitmap throws and
					// the full render is kept.
					bm = Bitmap.createBitmap(bm, (int)(contentRect.left * scale), (int)(contentRect.top * scale), (int)(contentRect.width() * scale), (int)(contentRect.height() * scale));
				} catch (IllegalArgumentException e) {
					Log.e(getClass().getSimpleName(), "illegal content scaling", e);
				}
			}

			return bm;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not open PDF " + song.path, e);
		} finally {
			// The page is closed before the renderer, because the renderer cannot be closed while
			// a page is still open.
			if (pdfPage != null)
				pdfPage.close();
			if (renderer != null)
				renderer.close();
		}
		return null;
	}
}
