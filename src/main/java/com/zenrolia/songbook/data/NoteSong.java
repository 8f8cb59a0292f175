/*
 * Holds a free-text note as a song whose text round-trips through a URL-encoded line with a
 * leading '#'. The note is never saved and is always treated as ChordPro.
 */
package com.zenrolia.songbook.data;

import android.net.Uri;

public class NoteSong extends Song {
	public NoteSong(final String contents) {
		super();
		setTitle("Note");
		text=Uri.decode(contents.startsWith("#") ? contents.substring(1) : contents);
	}
	
	public String asLine() {
		return Uri.encode(this.text).replace("%20", " "); 
	}
	
	@Override
	public String getTitleSubtitleReference() {
		return "#" + asLine();
	}
	
	public String noteText() {
		// "\r\n" is replaced first so that a CRLF becomes one space and not two.
		return getPlainText().replace("\r\n", " ").replace("\r", " ").replace("\n", " ");
	}

	@Override
	protected boolean save() { 
		return false;
	}
	@Override
	public void refreshTitleSubtitle() {
	}
	@Override
	public boolean isChordpro() {
		return true;
	}
}
