package com.zenrolia.songbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.ViewGroup;

import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Print adapter that lays out a song for the media size chosen in the print dialog and draws each
 * requested page.
 */
public class SongViewPrintAdapter extends PrintDocumentAdapter {

	private Context context;
	private SongView songView;
	private Song song;
	private int totalpages = 0;
	private float pageHeight;
	private float pageWidth;
	private float borderLeft;
	private float borderTop;
	private PrintAttributes printAttributes;
	private int viewWidth;
	private float scale;

	/**
	 * Constructor save the parameters
	 */
	public SongViewPrintAdapter(Context context, Song song, int viewwidth, float scale) {
		this.context = context;
		this.song = song;
		this.viewWidth = viewwidth;
		this.scale = scale;
	}

	/**
	 * Build SongView out of song and font size and font
	 * Calculate totalpages from prefs + content
	 */
	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback,
			Bundle metadata) {

		// Store printAttributes for later use
		printAttributes = newAttributes;
		// Borders are 5% of each dimension in points (1/72 inch): Letter's 8500 mils gives 612 pt
		// and a 30.6 pt border.
		borderLeft = (float) (newAttributes.getMediaSize().getWidthMils()/1000f * 72 * 0.05);
		borderTop = (float) (newAttributes.getMediaSize().getHeightMils()/1000f * 72 * 0.05);
		// Letter's 11000 mils gives 792 pt and a 39.6 pt border, leaving 712.8 pt of content
		// height.
		pageHeight = newAttributes.getMediaSize().getHeightMils()/1000f * 72 - 2 * borderTop;
		pageWidth = newAttributes.getMediaSize().getWidthMils()/1000f * 72 - 2 * borderLeft;

		songView = new SongView(context, null);
		songView.printing = true; // need in order to not evaluate touch events
		songView.printPageHeight = pageHeight;
		songView.prefs = new Prefs();
		songView.prefs.load(context);
		songView.prefs.textprefs.backgroundColor = Color.WHITE; //force white background
		if (songView.prefs.textprefs.color == Color.WHITE) songView.prefs.textprefs.color = Color.BLACK;
		songView.transposeStep = 0;
		songView.capoStep = song.getCapo();
		songView.setLayoutParams(new ViewGroup.LayoutParams((int)pageWidth, (int)pageHeight));
		songView.song = song;
		// Keeps the on-screen text size relative to the page width: scale 1.0, view 1080 px and
		// page 518.4 pt give 0.48.
		songView.scale = scale * pageWidth / viewWidth;
		float contentHeight = songView.calcLineInfos(pageWidth, Main.getPrefs(context).showChords, Main.getPrefs(context).showLyrics);
		songView.numColumns = songView.numColumnsForSize(pageWidth, pageHeight);
		// A multi-column layout is always one page.
		totalpages = 1;
		if (songView.numColumns == 1) {
			//	set size
			songView.layout(0, 0, (int)pageWidth, (int)contentHeight);			
			//pages are dependent on calcLineInfos()
			totalpages = songView.numPrintPages((int)pageHeight);
		} else {
			//	set size
			songView.layout(0, 0, (int)pageWidth, (int)pageHeight);
		}
		songView.invalidate();	

		// Respond to cancellation request
		if (cancellationSignal.isCanceled() ) {
			callback.onLayoutCancelled();
			return;
		}

		// Return print information to print framework
		if (totalpages > 0) {
			// Return print information to print framework
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(song.getTitle()+".pdf")
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(totalpages)
					.build();
			// Reporting a page count lets the print dialog offer page ranges.
			callback.onLayoutFinished(info, true);
		} else {
			// Otherwise report an error to the print framework
			callback.onLayoutFailed("Page count is zero.");
		}
	}

	@Override
	public void onWrite(PageRange[] pagesToPrint, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		// Create a printed PDF document
		PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, printAttributes);

		for (PageRange page : pagesToPrint) {
			// Requested ranges are clipped to totalpages, so pages past the document's end are
			// skipped.
			for (int pageNumber = page.getStart(); pageNumber <= page.getEnd() && pageNumber < totalpages; pageNumber ++) {
				Log.v("SongBook", "Printing page "+pageNumber);
				// Each page has the full media size; the borders are added back around the content
				// area.
				PdfDocument.Page pdfPage = pdfDocument.startPage(new PdfDocument.PageInfo.Builder((int)(pageWidth + 2*borderLeft), (int)(pageHeight + 2*borderTop), pageNumber).create());

				// 	Response if printing should be cancelled
				if (cancellationSignal.isCanceled()) {
					Log.v("SongBook", "onWrite cancelled");
					callback.onWriteCancelled();
					// A started page must be finished before the document can be closed.
					pdfDocument.finishPage(pdfPage);
					pdfDocument.close();
					return;
				}

				drawPage(pdfPage, pageNumber);
				// Rendering is complete, so page can be finalized.
				pdfDocument.finishPage(pdfPage);
			}
		}

		// Write PDF to the provided destination
		try {
			pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
		} catch (IOException e) {
			callback.onWriteFailed(e.toString());
			Log.e("SongBook", "onWrite failed", e);
			return;
		}
		finally {
			pdfDocument.close();
		}

		// Signal to the framework that the document has been successfully written. 
		// The pages reported are those in the pagesToPrint array.
		callback.onWriteFinished(pagesToPrint);
	}

	private void drawPage(PdfDocument.Page pdfPage, int page) {
		if (songView == null) return;
		songView.printy = songView.printOffsetForPage(page);
		Canvas canvas = pdfPage.getCanvas();
		// Same offset scheme as the PDF generator: shift by the borders and up by this page's
		// offset.
		canvas.translate(borderLeft, -songView.printy+borderTop);
		songView.onDraw(canvas);
	}
}
