/*
 * Shows the activity_tv layout as this activity's screen, with no other setup.
 */
package com.zenrolia.songbook;

import android.app.Activity;
import android.os.Bundle;

public class TVActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tv);
	}
}
