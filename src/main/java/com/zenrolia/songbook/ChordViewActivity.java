/*
 * Shows ChordViewFragment for the chord title passed in the intent and titles the window with that
 * chord and the current instrument. The fragment receives its title and an optional temporary
 * chord string before it is attached. A menu entry, hidden for keyboards, opens ChordEditActivity.
 */
package com.zenrolia.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.util.Util;

/**
 * Activity wrapping the ChordViewFragment
 */

public class ChordViewActivity extends FragmentActivity {
	
	/**
	 * Request code for ChordEditActivity; onActivityResult only passes the result on to super.
	 */
	private static final int EDITCHORD = 1;
    private String title;

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String CHORDTITLE = "chordtitle";

	public static final String TEMPCHORD = "tempchord";
	
	// ################ ACTIVITY CALLBACKS ###############
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chordview);
		
        title = getIntent().getStringExtra(CHORDTITLE);

        setTitle(title + " (" + Instrument.getLocalizedTitle(this, Main.getCurrentInstrument(this).title) + ")");
		
		// Manually add fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Settings go into fields before the fragment is added; tempChord is left at its default
		// when the intent carries no extra.
		// After a recreate the restored fragment is reused and given its settings again.
		ChordViewFragment frag = savedInstanceState == null ? new ChordViewFragment()
				: (ChordViewFragment) getSupportFragmentManager().findFragmentById(R.id.chordview);
		frag.chordTitle = title;

        if(getIntent().hasExtra(TEMPCHORD))
			frag.tempChord = getIntent().getStringExtra(TEMPCHORD);

		// On recreation the fragment manager has already restored the fragment, so it is added
		// only on the first creation.
		if (savedInstanceState == null) {
			ft.add(R.id.chordview, frag);
			ft.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chordview, menu);
		Util.colorMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the entry follows the instrument currently
		// selected.
		menu.findItem(R.id.addChord).setVisible(!Main.getCurrentInstrument(this).isKeyboard());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.addChord) {
			Intent intent = new Intent(this, ChordEditActivity.class);
			startActivityForResult(intent, EDITCHORD);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
