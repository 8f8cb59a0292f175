/*
 * Counts finished steps against the total steps of a sync, with an optional error message.
 */
package com.zenrolia.songbook.directorysync;

public class Progress {
	public volatile int total = 0;
	public volatile int done = 0;
	public String error = null;
	
	/**
	 * @return 0f..1f (and 1f if total==0)
	 */
	public float percentage() {
		if(total!=0) {
			return (float) done / total;
		} else {
			return 1f;
		}
	}
	/**
	 * Also true when total is 0.
	 */
	public boolean isFinished() {
		return done >= total;
	}

}
