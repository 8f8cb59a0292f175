/*
 * Treats a PDF file as a song, deriving its title and companion mp3 from the file path. Tags and
 * the metronome tempo live together as comma-separated entries in the PDF Keywords metadata, and
 * entries starting with "metronome" are hidden from the tag set. Every write loads the document,
 * saves it to "temp_<name>" beside the original, deletes the original and renames the copy into
 * place. Drawn strokes are appended inside marked content named by songbookContentMarker, so
 * removeAllStrokes can strip exactly those blocks again.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathIterator;
import android.graphics.PathMeasure;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.DrawingOverlayView;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PDFSong extends Song {

	/**
	 * -1 means not read yet; getTempoMetronome loads it once and stores 0 when the property is
	 * missing or not a number.
	 */
	private int metronomeTempo = -1;
	/**
	 * Null until getTags reads the keywords; addTag and deleteTag keep it in step with the file,
	 * and resetCachedvalues clears it.
	 */
	private Set<String> cachedTags;
	// marked content tag wrapping the strokes drawn by the app
	private final String	songbookContentMarker = "SongBookStroke";


	
	public PDFSong(File path) {
		super(path);
		this.text = "";
	}
	
	public static boolean isPDF(File file) {

		String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf('.');

		// Requires at least one character after the last dot: "a.PDF" gives true, while "pdf" and
		// "a." give false.
		if (dotIndex >= 0 && dotIndex < fileName.length() - 1) {
			String extension = fileName.substring(dotIndex+1).toLowerCase();
			return extension.equals("pdf");
		}
		return false;
	}
		
	@Override
	public String getTitle() {
		String filename = path.getName();
		int dotIndex = filename.lastIndexOf('.');
		// Uses dotIndex > 0 so that a name such as ".pdf" keeps its full text instead of becoming
		// empty.
		return dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
	}

	@Override
	public String getMusic() {
		String pdfPath = path.getAbsolutePath();
		// Swaps the extension for .mp3 in the same folder, so /x/Song.pdf looks for /x/Song.mp3
		// and returns null if that file does not exist.
		String musicPath = pdfPath.substring(0, pdfPath.lastIndexOf('.')) + ".mp3";
		File musicFile = new File(musicPath);
		return musicFile.exists() ? musicPath : null;
	}

	@Override
	protected boolean save() {
		return false;
	}

	@Override
	public String getSubTitle() {
		return "PDF";
	}

	@Override
	public void refresh() {
		resetCachedvalues();
	}
	
	public boolean rename(String newTitle) {
		File parent = path.getParentFile();
		File destFile = new File(parent,newTitle + ".pdf");
		// The path field changes only when the rename succeeds, and the file stays in its current
		// folder with ".pdf" appended to the new title.
		if (path.renameTo(destFile)) {
			path = destFile;
			return true;
		} else {
			return false;
		}
	}

	//=========== keywords/ tags methods
	
	@Override
	public Set<String> getTags() {
		if (cachedTags != null) {
			return cachedTags;
		}
		cachedTags = new HashSet<>();
		try {
			// pdfKeywords opens and parses the whole file, which is why the result is cached until
			// reset.
			for (String tag : pdfKeywords()) {
				// Ignore our internal tags
				if (!tag.startsWith("metronome")) {
					cachedTags.add(tag);
				}
			}

		} catch (Exception e) {
			// A set that is empty or only partly filled is still cached, so later calls return it
			// without reading the file again.
			Log.e(getClass().getSimpleName(), "Could not read tags", e);
		} 
		return cachedTags; 
	}

	@Override
	public void addTag(String tag) {
		Set<String> tags = getTags();
		if (!tags.contains(tag)) {
			List<String> keywords = pdfKeywords();
			keywords.add(tag);
			setPdfKeywords(keywords);
			// The cache is updated even if the write failed, because setPdfKeywords logs errors
			// and does not throw.
			cachedTags.add(tag);
		}
	}

	@Override
	public void deleteTag(String tag) {
		Set<String> tags = getTags();
		if (tags.contains(tag)) {
			List<String> keywords = pdfKeywords();
			// List.remove(Object) drops only the first matching keyword if the file holds
			// duplicates.
			keywords.remove(tag);
			setPdfKeywords(keywords);
			cachedTags.remove(tag);
		}
	}

	
	@Override
	public void resetCachedvalues() {
		cachedTags = null;
		key = null;
	}
	
	@Override
	public int getTempoMetronome() {
		if (metronomeTempo >= 0) {
			return metronomeTempo;
		}
		
		String metronome = valueForProperty("metronome"); 
		if (metronome != null) {
			try {
				metronomeTempo = Integer.parseInt(metronome);
			} catch (NumberFormatException e) {
				metronomeTempo = 0;
			}
		} else {
			metronomeTempo = 0;
		}
		
		return metronomeTempo;
	}

	@Override
	public void setTempoMetronome(int tempo) {
		// The cache is set before the write, so the getter reports the new tempo even when saving
		// fails.
		metronomeTempo = tempo;
		setValueForProperty("metronome",String.valueOf(tempo));
	}

	public String valueForProperty(String property) {
		List<String> props = pdfKeywords();
		for (String line : props) {
			// The colon is part of the prefix, so for "metronome" the entry "metronome:120" yields
			// "120" while "metronomeX:5" is skipped.
			if (line.startsWith(property+":")) { // take first one
				return line.substring(property.length()+1);
			}
		}
		return null;
	}

	public void setValueForProperty(String property, String value) {
		// Replaces the first matching entry in place or appends a new one: ["rock",
		// "metronome:90"] set to 120 becomes ["rock", "metronome:120"].
		List<String> props = new ArrayList<>(pdfKeywords());
		boolean found = false;
		for (int i=0; i<props.size(); i++) {
			if (props.get(i).startsWith(property+":")) {
				props.set(i,property+":"+value);
				found = true;
				break;
			}
		}
		if (!found) {
			props.add(property+":"+value);
		}
		setPdfKeywords(props);
	}

	private List<String> pdfKeywords() {
		List<String> keywords = new ArrayList<>();

		try (PDDocument document = PDDocument.load(path)) {
			PDDocumentInformation info = document.getDocumentInformation();
			if (info != null) {
				String k = info.getKeywords();
				if (k != null && !k.trim().isEmpty()) {
					// Splits on a comma and any spaces after it, then trims each part: "rock,
					// slow,live" gives [rock, slow, live]; a missing or blank value, or any read
					// error, yields an empty list.
					String[] parts = k.split(",\\s*");
					for (int i = 0; i < parts.length; i++) {
						keywords.add(parts[i].trim());
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not read PDF keywords", e);
		}
		return keywords;
	}

	private void setPdfKeywords(List<String> keywords) {
		// Joining with ", " matches the split pattern in pdfKeywords, so the list round-trips.
		String keywordsString = TextUtils.join(", ", keywords);

		try (PDDocument document = PDDocument.load(path)) {
			PDDocumentInformation info = document.getDocumentInformation();

			if (info == null) {
				info = new PDDocumentInformation();
				document.setDocumentInformation(info);
			}
			info.setKeywords(keywordsString);

			// The document is still open from path while it saves, so it is written beside the
			// original first; the delete clears any leftover temp file.
			File tempFile = new File(path.getParent(),"temp_" + path.getName());
			tempFile.delete();

			document.save(tempFile);

			// The original is removed only once the new copy exists.
			if (tempFile.exists()) {
				path.delete();
				tempFile.renameTo(path);
			}
			// Sync
			DirectorySync.uploadFile(Main.getPrefs(App.getContext()).songBookPath, path);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not save PDF keywords", e);
		}
	}
	
	public void drawStrokes(Context context, int pageNumber, List<DrawingOverlayView.StrokePath> strokes, int viewWidth, int viewHeight) {
		try (PDDocument document = PDDocument.load(path)) {
			PDPage page = document.getPage(pageNumber);
			PDRectangle mediaBox = page.getMediaBox();

			final int rotation = page.getRotation();

			final float pdfWidth;
			final float pdfHeight;
			// For a page rotated 90 or 270 the displayed width is the media box height: a 612x792
			// page at rotation 90 scales against a width of 792.
			if (rotation == 90 || rotation == 270) {
				pdfWidth = mediaBox.getHeight();
				pdfHeight = mediaBox.getWidth();
			} else {
				pdfWidth = mediaBox.getWidth();
				pdfHeight = mediaBox.getHeight();
			}

			// Appends after the existing content with compression and a reset graphics context, so
			// the page's earlier state does not change the strokes.
			PDPageContentStream contentStream = new PDPageContentStream(
					document,
					page,
					PDPageContentStream.AppendMode.APPEND,
					true,
					true
			);

			// This name must match the one removeAllStrokes passes in, or the strokes cannot be
			// removed later.
			contentStream.beginMarkedContent(COSName.getPDFName(songbookContentMarker));

			for (DrawingOverlayView.StrokePath stroke : strokes) {
				// Set Color
				contentStream.setStrokingColor(Color.red(stroke.color), Color.green(stroke.color), Color.blue(stroke.color));
				// scale with width
				contentStream.setLineWidth(stroke.width * pdfWidth / viewWidth);

				// Path.getPathIterator needs API 34+
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					drawAndroidPathToPdf(stroke.path, contentStream, pdfWidth, pdfHeight, viewWidth, viewHeight);
				} else {
					drawAndroidPathLegacy(stroke.path, contentStream, pdfWidth, pdfHeight, viewWidth, viewHeight);
				}
			}

			// The marked-content block must be closed before the stream, keeping BMC and EMC
			// paired.
			contentStream.endMarkedContent();
			contentStream.close();

			// docSaving
			File tempFile = new File(path.getParent(), "temp_" + path.getName());
			tempFile.delete();

			document.save(tempFile);

			if (tempFile.exists()) {
				path.delete();
				tempFile.renameTo(path);
			}

		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not save PDF strokes", e);
		}
	}

	/**
	 * Removes all strokes
	 * @return true at the end it is completely removed,
	 *         false if we still need to try again
	 */
	public boolean removeAllStrokes(Context context, int pageNumber) {
		// Each pass removes the app's blocks and reports whether it found any, so the caller
		// repeats until it gets true; errors return true to stop the repeats, and the file is
		// rewritten even when nothing changed.
		try (PDDocument document = PDDocument.load(path)) {
			PDPage page = document.getPage(pageNumber);
			// remove this marker
			boolean finished = !removeSpecificMarkedContent(document, page, songbookContentMarker);

			// docSaving
			File tempFile = new File(path.getParent(), "temp_" + path.getName());
			tempFile.delete();

			document.save(tempFile);

			if (tempFile.exists()) {
				path.delete();
				tempFile.renameTo(path);
			}
			return finished;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not remove PDF strokes", e);
			return true;
		}
	}

	private boolean removeSpecificMarkedContent(PDDocument document, PDPage page, String markerNameToRemove) throws IOException {
	    PDFStreamParser parser = new PDFStreamParser(page);
	    parser.parse();
	    List<Object> tokens = parser.getTokens();
	    List<Object> newTokens = new ArrayList<>();
	    
	    boolean removestate = false;
	    // Counts marked-content sections open inside a block being removed; every token is dropped
	    // while it is above zero.
	    int level = 0;
	    
	    for (int i = 0; i < tokens.size(); i++) {
	        Object token = tokens.get(i);
	        // To follow nested BMC tags
	        if (token instanceof Operator) {
	            String name = ((Operator) token).getName();
	            if ("BMC".equals(name) || "BDC".equals(name)) {
	                if (!newTokens.isEmpty()) {
	                    Object prevToken = newTokens.get(newTokens.size() - 1);
	                    
	                    // Only the name directly before the operator is compared, and it is taken
	                    // off newTokens because it was added one step earlier.
	                    if (prevToken instanceof COSName && ((COSName) prevToken).getName().equals(markerNameToRemove)) {
	                        // the beginning is found -> we won't add this BMC to newToken
	                        removestate = true;
	                        level++;
	                        newTokens.remove(newTokens.size() - 1); 
	                        continue; 
	                    }
	                }
	                
	                // A nested BMC or BDC inside a removed block raises the depth:
	                // "/SongBookStroke BMC /X BMC EMC EMC" goes 1, 2, 1, 0 and is dropped whole.
	                if (level > 0) {
	                	level++;
	                	continue;
	                }
	            }
	            
	            
	            // An EMC at depth 0 belongs to content that is kept, so it falls through and is
	            // copied.
	            if ("EMC".equals(name) && level > 0) {
	                level--;
	                continue;
	            }
	        }
	        
	        if (level==0) {
	        	newTokens.add(token);
	        }
	       
	    }
	    
	    PDStream newStream = new PDStream(document);
	    try (OutputStream os = newStream.createOutputStream()) {
	        new ContentStreamWriter(os).writeTokens(newTokens); 
	    }
	    page.setContents(newStream);
	    
	    return removestate;
	}
	
	private void drawAndroidPathToPdf(Path path, PDPageContentStream pdContentStream,
									  float pdWidth, float pdHeight,
									  int viewWidth, int viewHeight) throws IOException {

		if (path == null || pdContentStream == null) return;

		PathIterator iterator = path.getPathIterator();
		float[] coords = new float[8];
		float scaleX = pdWidth / viewWidth;
		float scaleY = pdHeight / viewHeight;
		while (iterator.hasNext()) {
			int segmentType = iterator.next(coords, 0);

			switch (segmentType) {
				case PathIterator.VERB_MOVE:
					// The y axis is flipped because Android y grows downward and PDF y grows
					// upward: view y 0 maps to the top edge, pdHeight.
					pdContentStream.moveTo(coords[0] * scaleX, pdHeight - (coords[1] * scaleY));
					break;

				case PathIterator.VERB_LINE:
					// coords[0..1] hold the segment's start point, so the end of the line is in
					// coords[2..3].
					pdContentStream.lineTo(coords[2] * scaleX,  pdHeight - (coords[3] * scaleY));
					break;

				case PathIterator.VERB_QUAD:
					// coords[0..5] hold start, control and end; the quadratic is drawn as the
					// cubic with controls two thirds of the way from start and end to its control.
					pdContentStream.curveTo((coords[0] + 2 * coords[2]) / 3 * scaleX,  pdHeight - ((coords[1] + 2 * coords[3]) / 3 * scaleY),
												(coords[4] + 2 * coords[2]) / 3 * scaleX,   pdHeight - ((coords[5] + 2 * coords[3]) / 3 * scaleY),
												coords[4] * scaleX,   pdHeight - (coords[5] * scaleY));
					break;

				case PathIterator.VERB_CUBIC:
					// coords[0..1] hold the start, then the two controls and the end.
					pdContentStream.curveTo(coords[2] * scaleX,   pdHeight - (coords[3] * scaleY),
												coords[4] * scaleX,   pdHeight - (coords[5] * scaleY),
												coords[6] * scaleX,  pdHeight - (coords[7] * scaleY));
					break;

				case PathIterator.VERB_CLOSE:
					pdContentStream.closePath();
					break;
			}
		}

		// All contours of one path are stroked together with the current colour and width.
		pdContentStream.stroke();
	}
	
	// for API levels below 34
	public static void drawAndroidPathLegacy(Path androidPath, PDPageContentStream contentStream,
			float pageWidth, float pageHeight, int viewWidth, int viewHeight) throws IOException {
			
		if (androidPath == null || contentStream == null || androidPath.isEmpty()) {
			return; 
		}
		// Sample the path with PathMeasure
		PathMeasure pathMeasure = new PathMeasure(androidPath, false);
		float[] pos = new float[2];
		float scaleX = pageWidth / viewWidth;
		float scaleY = pageHeight / viewHeight;
		
		// Each contour is sampled every 1 unit of view length into straight lines: a 250.5-long
		// contour gives moveTo at 0, lineTo at 1 through 250, and then its end point.
		do {
			float pathLength = pathMeasure.getLength();
			if (pathLength <= 0) {
				// In a do-while, continue jumps to the nextContour condition, so an empty contour
				// is skipped and the loop still advances.
				continue;
			}
			
			pathMeasure.getPosTan(0, pos, null);
			contentStream.moveTo(pos[0] * scaleX , pageHeight- (pos[1]*scaleY));
			
			float step = 1.0f; 
			for (float distance = step; distance < pathLength; distance += step) {
				pathMeasure.getPosTan(distance, pos, null);
				contentStream.lineTo(pos[0] * scaleX, pageHeight - (pos[1]*scaleY));
			}
			
			pathMeasure.getPosTan(pathLength, pos, null);
			contentStream.lineTo(pos[0] * scaleX, pageHeight - (pos[1]*scaleY)); 
			
			if (pathMeasure.isClosed()) {
				contentStream.closePath();
			}
		} while (pathMeasure.nextContour()); // traverse the contours

		contentStream.stroke(); // Effectue le trait
	}
}
