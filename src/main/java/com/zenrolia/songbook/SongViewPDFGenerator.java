/*
 * Renders songs to letter-size PDF pages by laying out an offscreen SongView and drawing it one
 * page-sized slice at a time onto a PdfDocument. For a playlist, printPlaylistSongs resolves each
 * entry, renders non-PDF songs to temporary files with songToPDF, and passes those together with
 * the library's own PDF files to combinePdfs, which merges them with PDFBox into one output file.
 * Only when the merge succeeds is that file handed to sendToPrinter, which streams its bytes
 * unchanged to the Android print framework. The temporary renders are deleted afterwards.
 */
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
import android.print.PrintManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SongViewPDFGenerator {
    private final static String TAG = "SongViewPDFGenerator";

    /**
     * Returns true only once the document has been written to file; any exception while building
     * the view, laying out or drawing is logged and gives false. The transpose value is passed
     * straight through as the view's transpose step.
     */
    public static boolean songToPDF(Context context, Song song, int transpose, File file) {
        try {
            SongView songView = new SongView(context, null);
            songView.printing = true;
            // use letter size paper (612 x 792 points)
            final int pagewidth = 612 - 60;
            final int pageheight = 792 - 78;
            // Page breaks are computed against the printable height.
            songView.printPageHeight = pageheight;
            // A freshly loaded Prefs is attached so print colors can be forced without going
            // through Main.getPrefs, which still supplies the chord and lyric visibility below.
            songView.prefs = new Prefs();
            songView.prefs.load(context);
            // Paper is white, so the background is forced to white, and white text is turned black
            // so it stays visible.
            songView.prefs.textprefs.backgroundColor = Color.WHITE;
            if (songView.prefs.textprefs.color == Color.WHITE) {
                songView.prefs.textprefs.color = Color.BLACK;
            }
            songView.transposeStep = transpose;
            songView.capoStep = song.getCapo();
            songView.setLayoutParams(new ViewGroup.LayoutParams(pagewidth, pageheight));
            songView.song = song;
            songView.scale = 1.0f;
            // calcLineInfos must run before the column and page counts below, which depend on it.
            // The returned content height becomes the layout height in the one-column case, so the
            // whole song is laid out as one tall view and then sliced into pages.
            float contentHeight = songView.calcLineInfos(pagewidth, Main.getPrefs(context).showChords, Main.getPrefs(context).showLyrics);
            songView.numColumns = songView.numColumnsForSize(pagewidth, pageheight);
            // With more than one column, the content is laid out at page size and only one page is
            // produced.
            int pages = 1;
            if (songView.numColumns == 1) {
                //	set size
                songView.layout(0, 0, pagewidth, (int) contentHeight);
                //pages are dependent on calcLineInfos()
                pages = songView.numPrintPages(pageheight);
            } else {
                //	set size
                songView.layout(0, 0, pagewidth, pageheight);
            }
            songView.invalidate();

            // Create a new document
            PdfDocument document = new PdfDocument();

            for (int nowpage = 0; nowpage < pages; nowpage++) {
                // Create a new page description
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(612, 792, nowpage + 1).create();

                // Start the page
                PdfDocument.Page page = document.startPage(pageInfo);

                // Get the Canvas object to draw program
                Canvas canvas = page.getCanvas();

                canvas.save();
                // printOffsetForPage gives the view y where this page's slice starts. Translating
                // by -printy + 39 moves that slice to the top margin; for example, an offset of
                // 700 puts view y 700 at page y 39.
                songView.printy = songView.printOffsetForPage(nowpage);
                canvas.translate(30, -songView.printy + 39);
                songView.draw(canvas);
                canvas.restore();

                // Finish the page
                document.finishPage(page);
            }

            FileOutputStream ostream = null;
            try {
                if (file.exists()) {
                    // Any earlier file at this path is removed before writing.
                    file.delete();
                }
                ostream = new FileOutputStream(file);
                document.writeTo(ostream);
                // The document is closed on both the success and the IOException path; the stream
                // is closed in the finally block, and a failure to close it is ignored.
                document.close();
                return true;
            } catch (IOException e) {
                // handle exception
                document.close();
                Log.e(TAG, "Could not write PDF", e);
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception ex) {
            // Failures before the write step, such as in layout or drawing, end here and the
            // method returns false.
            Log.e(TAG, "Could not write PDF", ex);
        }
        return false;
    }

    public static void printPlaylistSongs(Context context, Playlist playlist) {
        // The merged result is named after the playlist title in the external cache directory; any
        // earlier copy is deleted first.
        File outputFile = new File(context.getExternalCacheDir(), playlist.title + ".pdf");
        outputFile.delete();

        // List to store all the temporary and direct files we'll merge
        List<File> pdfsToMerge = new ArrayList<>();
        // Only the generated temporary files, which are removed afterwards
        List<File> tempFiles = new ArrayList<>();

        for (Song songRef : playlist.songs) {
            // Note entries carry no song to print and are skipped, and entries that cannot be
            // resolved in the library are logged and skipped.
            if (songRef.isNote()) continue;

            Song s = Main.getSongs().findSong(songRef);

            if (s == null) {
                Log.w(TAG, "playlist song " + songRef.getTitleSubtitleReference() + " not found, ignored");
                continue;
            }

            // If it's an original PDF file, add it directly to the list
            if (s instanceof PDFSong) {
                // Library PDF songs are merged from their own path and are not added to tempFiles,
                // so they are never deleted below.
                pdfsToMerge.add(s.path);
                continue;
            }

            // Generate a temporary PDF for this custom song
            try {
                // The "pl_" prefix keeps the prefix at least three characters long, as
                // File.createTempFile requires, even for short titles.
                File tempSongPdf = File.createTempFile("pl_" + songRef.getTitle(), ".pdf", context.getCacheDir());
                // Each song is transposed to the key stored for it in the playlist entry.
                boolean ok = songToPDF(context, s, s.transposeForPlaylistkey(songRef), tempSongPdf);

                // Only successful renders are merged and later deleted.
                if (ok) {
                    pdfsToMerge.add(tempSongPdf);
                    tempFiles.add(tempSongPdf);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not create temp file for " + songRef.getTitleSubtitleReference(), e);
            }
        }

        // Merge everything in a single step
        if (combinePdfs(context, pdfsToMerge, outputFile)) {
            // Send the merged file directly to the printer
            sendToPrinter(context, outputFile, playlist.title);
        }

        // Cleanup temporary files (skipping direct files from the library)
        for (File f : tempFiles) {
            // Deleting here is possible because combinePdfs has already written everything into
            // outputFile, and only that file is read by the print job.
            f.delete();
        }
    }

    /**
     * Merges a list of PDF files into a single output file.
     * Returns true if the output file was generated successfully.
     */
    public static boolean combinePdfs(Context context, List<File> pdfFiles, File outputFile) {
        // 1. Basic Validation
        if (pdfFiles == null || pdfFiles.size() == 0 || outputFile == null) {
            // An empty list, for example a playlist that contains only notes, returns false, so
            // nothing is sent to the printer.
            Log.e(TAG, "Invalid inputs provided for PDF merging.");
            return false;
        }

        // 2. Initialize the PDFBox engine for Android
        PDFBoxResourceLoader.init(context.getApplicationContext());

        try {
            // 3. Initialize the PDFMergerUtility
            PDFMergerUtility pdfMerger = new PDFMergerUtility();

            // 4. Set the destination output file
            pdfMerger.setDestinationFileName(outputFile.getAbsolutePath());

            // 5. Add the source files to the queue
            for (File pdf : pdfFiles) {
                // Missing inputs are logged and left out rather than aborting the merge.
                if (pdf != null && pdf.exists()) {
                    // addSource adds the files as inputs
                    pdfMerger.addSource(pdf);
                } else {
                    Log.w(TAG, "Skipping file (null or does not exist): " + (pdf != null ? pdf.getName() : "null"));
                }
            }

            // 6. Execute the merge
            // Passing 'null' as MemoryUsageSetting uses the default memory settings
            pdfMerger.mergeDocuments(null);

            Log.d(TAG, "PDFs combined successfully into: " + outputFile.getAbsolutePath());
            // Success means mergeDocuments returned without throwing IOException.
            return true;

        } catch (IOException e) {
            Log.e(TAG, "Error while merging PDF documents", e);
            return false;
        }
    }

    public static void sendToPrinter(final Context context, final File fileToPrint, final String jobName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // Without a print service the call does nothing.
        if (printManager == null) return;

        // The adapter forwards the merged file as it is: layout reports no page count, and the
        // write step ignores the requested page ranges.
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                // Passing true tells the framework the content changed, so it always asks for a
                // fresh write.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Copy the PDF file bytes to the printer descriptor
                try (InputStream is = new FileInputStream(fileToPrint);
                     OutputStream os = new FileOutputStream(destination.getFileDescriptor())) {

                    byte[] data = new byte[1024];
                    int bytesRead;

                    // Bytes are copied in 1 KB chunks, and cancellation is checked before each
                    // chunk is written.
                    while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                        if (cancellationSignal.isCanceled()) {
                            break;
                        }
                        os.write(data, 0, bytesRead);
                    }

                    // After a break caused by cancellation the write is reported as cancelled;
                    // otherwise all pages are reported as written.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                    } else {
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    }
                } catch (IOException e) {
                    Log.e("SongViewPrintPDF", "Error writing PDF bytes to printer descriptor", e);
                    // Both opening and copying failures land here and are reported to the
                    // framework as a failed write.
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, new PrintAttributes.Builder().build());
    }

    public static void drawOnExistingPdfModern(Context context, File file) {
    }
}
