/*
 * Holds one set of text display settings: text and background color, text size, and fixed-width,
 * bold and italic flags. A key prefixes every stored name. The settings are persisted in the
 * default shared preferences as "key:field" entries and exported or imported as a JSON object
 * whose field names differ from the preference names. An optional custom TrueType file named key +
 * ".ttf" in the song book directory overrides the typeface in adjustPaint and takes precedence
 * over the style flags.
 */
package com.zenrolia.songbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.widget.TextView;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.data.Songs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FontPrefs {
	private final String key;
	public int color, backgroundColor;
	public float size;
	public boolean isFixed, isBold, isItalic;
	
	/**
	 * A null context falls back to the application context. The default size is a fresh TextView's
	 * text size in pixels, and load can then apply stored values over these defaults.
	 */
	public FontPrefs(Context context, String key) {
		this.key = key;
		this.color = Color.BLACK;
		this.backgroundColor = Color.WHITE;
		context = context == null ? App.getContext() : context;
		size = new TextView(context).getTextSize(); // default
		isFixed = false;
		isBold = false;
		isItalic = false;
	}

	/**
	 * Swaps text and background colors; calling it twice restores the originals.
	 */
	public void invertColors() {
		int h = color;
		color = backgroundColor;
		backgroundColor = h;
	}

	public boolean hasCustomFont() {
		return new File(Songs.getSongBookPath(), key+".ttf").exists();
	}

	public void deleteCustomFont() {
		new File(Songs.getSongBookPath(), key+".ttf").delete();
	}
	
	/**
	 * Any existing custom font is deleted first, and copy errors are only logged, so callers learn
	 * the outcome from hasCustomFont or isValidCustomFont.
	 */
	public void setCustomFont(File source) {
		File dest = new File(Songs.getSongBookPath(), key+".ttf");
		dest.delete();
		try {
			Util.copyFile(source, dest, true);
		} catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not copy "+source+" to "+dest, e);
        }
	}

    /**
     * Accepts the file only when it is at least four bytes long, begins with one of two recognised
     * signatures and Typeface can load it. The stream is closed before the load attempt.
     */
    public boolean isValidCustomFont() {
        File ttfFile = new File(Songs.getSongBookPath(), key + ".ttf");
        if (!ttfFile.exists() || ttfFile.length() < 4) {
            return false; // File does not exist or too small
        }

        try (FileInputStream fis = new FileInputStream(ttfFile)) {
            byte[] header = new byte[4];
            if (fis.read(header) != 4) {
                return false; // File too small
            }

            // Check for standard TrueType signature (0x00 0x01 0x00 0x00)
            boolean hasStandardSignature = header[0] == 0x00 &&
                    header[1] == 0x01 &&
                    header[2] == 0x00 &&
                    header[3] == 0x00;

            // Check for alternative signature 'true' (0x74 0x72 0x75 0x65)
            boolean hasTrueSignature = header[0] == 't' &&
                    header[1] == 'r' &&
                    header[2] == 'u' &&
                    header[3] == 'e';

            if (!hasStandardSignature && !hasTrueSignature) {
                return false; // No valid TTF header
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Try loading the font with Typeface (fails gracefully by return false)
        try {
            Typeface.createFromFile(ttfFile);
            return true;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "cannot load font " + key + ".ttf", e);
            return false;
        }
    }
	
	/**
	 * A heuristic: the font counts as fixed-width when "-" and "|" measure the same, since
	 * proportional fonts usually give these two glyphs different widths. No other glyphs are
	 * compared.
	 */
	public boolean isCustomFixedWidthFont() {
		File ttfFile = new File(Songs.getSongBookPath(), key+".ttf");
		if (!ttfFile.exists()) return false;
		try {
			Typeface tf = Typeface.createFromFile(ttfFile);
			Paint paint = new Paint();
			paint.setTypeface(tf);
			float minus = paint.measureText("-");
			float pipe = paint.measureText("|");
			return minus==pipe;
		} catch (Exception e) {
            Log.e(getClass().getSimpleName(), "cannot load font " + key + ".ttf", e);
            return false;
		}
	}

	/**
	 * A custom font that exists and loads returns early, so isFixed, isBold and isItalic are
	 * ignored; if it fails to load, the flags decide as usual.
	 */
	public void adjustPaint(Paint paint) {
		paint.setColor(color);
		paint.setTextSize(size);
        paint.setAntiAlias(true);
        
        File ttfFile = new File(Songs.getSongBookPath(), key+".ttf");
        if (ttfFile.exists()) {
        	try {
        		paint.setTypeface(Typeface.createFromFile(ttfFile));
        		return;
        	} catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cannot load font " + key + ".ttf", e);
            }
        }
        // Fixed width takes precedence: bold and italic are not applied to the monospace face.
        if (isFixed) {
        	paint.setTypeface(Typeface.MONOSPACE);
        } else {
        	if (isBold && isItalic) {
        		// A null family name selects the default family in the requested style.
        		paint.setTypeface(Typeface.create((String)null, Typeface.BOLD_ITALIC));
        	} else if (isBold) {
        		paint.setTypeface(Typeface.DEFAULT_BOLD);
        	} else if (isItalic) {
        		paint.setTypeface(Typeface.create((String)null, Typeface.ITALIC));
        	} else {
        		paint.setTypeface(Typeface.DEFAULT);
        	}
        }
	}
	
	/**
	 * Each current field value is the default for a missing entry, so keys never saved keep the
	 * constructor defaults or earlier values.
	 */
	public void load(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		color = prefs.getInt(key+":color", color);
		backgroundColor = prefs.getInt(key+":backgroundColor", backgroundColor);
		size = prefs.getFloat(key+":size", size);
		isFixed = prefs.getBoolean(key+":isFixed", isFixed);
		isBold = prefs.getBoolean(key+":isBold", isBold);
		isItalic = prefs.getBoolean(key+":isItalic", isItalic);
	}
	
	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key+":color", color);
		editor.putInt(key+":backgroundColor", backgroundColor);
		editor.putFloat(key+":size", size);
		editor.putBoolean(key+":isFixed", isFixed);
		editor.putBoolean(key+":isBold", isBold);
		editor.putBoolean(key+":isItalic", isItalic);
		// apply writes asynchronously and reports no failure.
		editor.apply();
	}

	/**
	 * Writes the given property name followed by the object. Colors become "#AARRGGBB" strings,
	 * e.g. opaque black is "#FF000000", which readJSON parses back.
	 */
	public void writeJSON(JsonWriter writer, String name) throws IOException {
		writer.name(name);
		writer.beginObject();
		writer.name("color").value(String.format("#%08X",color));
		writer.name("backgroundColor").value(String.format("#%08X",backgroundColor));
		writer.name("size").value(size);
		writer.name("bold").value(isBold);
		writer.name("italic").value(isItalic);
		writer.name("fixed").value(isFixed);
		writer.endObject();
	}
	
	/**
	 * Expects the reader to be positioned at the object value, with the caller having consumed its
	 * name. Absent fields keep their current values, and unknown fields are skipped. A color
	 * without a leading '#', or one that fails to parse, leaves the field unchanged.
	 */
	public void readJSON(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("color")) {
				String c = reader.nextString();
				if (c.startsWith("#")) {
					try {
						color = Color.parseColor(c);
					} catch (IllegalArgumentException e) {
                        Log.e(getClass().getSimpleName(), "invalid color "+c, e);
                    }
				}
			} else if (name.equals("backgroundColor")) {
            	String b = reader.nextString();
            	if (b.startsWith("#")) {
            		try {
            			backgroundColor = Color.parseColor(b);
            		} catch (IllegalArgumentException e) {
                        Log.e(getClass().getSimpleName(), "invalid background color "+b, e);
                    }
            	}
			} else if (name.equals("size")) {
				double s = reader.nextDouble();
				// Sizes of 0 or less are ignored. The size slider goes well above 100 px on dense
				// screens.
				if (s>0) size = (float)s;
			} else if (name.equals("bold")) {
				isBold = reader.nextBoolean();
			} else if (name.equals("italic")) {
				isItalic = reader.nextBoolean();
			} else if (name.equals("fixed")) {
				isFixed = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

}
