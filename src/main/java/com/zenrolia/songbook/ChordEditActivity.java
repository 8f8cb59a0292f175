/*
 * Lets the user build or change one chord's fingering on a grid of buttons: a mute row and five
 * fret rows per string, with a spinner choosing the fret of the first row. onCreate loads the
 * chord named in the intent, or a blank one, and builds the grid. onResume copies the chord into
 * the grid, and every button or spinner change copies the grid back into the chord, which a
 * ChordView draws. save files the chord with the current instrument and returns its title; it runs
 * on pause and on finish unless cancel or delete has set the cancel flag. Cancel restores the
 * entry state, and delete removes the chord after confirmation.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.data.Chord;

import java.util.ArrayList;

public class ChordEditActivity extends AppCompatActivity {
	
    /**
     * Intent extra key used both ways: incoming it holds the string form of the chord to edit, and
     * the result from save holds the saved title, which ChordListActivity reads back.
     */
    protected static final String CHORD = "CHORD";
    /**
     * The chord being edited. For an existing chord onCreate replaces it with the stored instance,
     * so changes land in the instrument's own object; chordView draws this same object.
     */
    private Chord chord = new Chord();
    /**
     * Entry state of the chord, null when adding. save uses its title to detect a rename, and
     * cancel puts it back.
     */
    private Chord origchord = null;
    /**
     * Set by cancel and by a confirmed delete so that finish and onPause skip save, which would
     * otherwise write the chord back.
     */
    private boolean cancel = false;

    private ChordView chordView;
    private TextView chordTitleView;
    private Spinner fretSpinner;
    
    /**
     * Rows in the grid: row 0 holds the mute buttons and rows 1 to 5 hold the finger buttons.
     */
    private final int MAXFRETS = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.chordedit);
            
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            
            chordView = (ChordView) findViewById(R.id.chordView);
            chordView.chords = new ArrayList<Chord>();
            // Absent when opened from the add menu, in which case the blank Chord stays.
            String ctitle = getIntent().getStringExtra(CHORD);
            if (ctitle != null)
            {
            	// The parsed chord is only a fallback; if an editable chord with the same string
            	// form is stored under that title, that instance is edited instead.
            	chord = new Chord(ctitle);
            	// get real chord definition
            	for (Chord c : Main.getCurrentInstrument(getApplicationContext()).chordsForTitle(chord.title))
            		if (c.editable && c.toString().equals(ctitle))
            		{
            			chord = c;
            			break;
            		}
            	// Built anew from the string form plus the editable flag, as the state to restore
            	// on cancel.
            	origchord = new Chord(chord.toString());
            	origchord.editable = chord.editable;
            	setTitle(R.string.EditChord);
            }
            else
            {
            	setTitle(R.string.AddChord);
            }
            // The view draws this single chord; updateChordFromFrets invalidates it after each
            // change.
            chordView.chords.add(chord);
            addFingerButtons();
            
            // Assigned after the grid is built. updateChordFromFrets and save both read it, so it
            // must be set before onResume fills the grid.
            chordTitleView = (TextView) findViewById(R.id.editChordTitle);
    }


	@Override
	protected void onResume() 
	{    
		super.onResume();
		// Fills the grid from the chord on every resume, which also re-selects the spinner and
		// through it reads the grid back.
		updateFretsFromChord();
	}


	/**
	 * Saves before finishing, so the result reaches the caller.
	 */
	@Override
	public void finish()
	{
		if (!cancel)
			save();
		super.finish();
	}

	@Override
	protected void onPause() 
	{    
		super.onPause();
		// Saving on pause keeps the edit even when the activity is left without finish, e.g. when
		// another app comes to the front.
		if (!cancel)
			save();
	}

    

	/**
     * Create the menu based on the XML defintion
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chordedit, menu);
        return true;
    }

    /**
     * Menu is displayed, refresh its items...
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// Delete is offered only once the chord is part of the instrument, so a new chord that was
		// never saved shows no delete item.
		menu.findItem(R.id.delete).setVisible(isExistingChord());
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handle button press in the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
    	case android.R.id.home:
    		finish();
    		return true;
    	case R.id.searchFingering:
    		searchFingering();
    		return true;
    	case R.id.cancel:
    		cancel = true;
    		if (origchord != null) // restore old chord
    		{
    			// Filed under the title of its last save, else under its first title; the edit
    			// may have changed chord.title since.
    			Main.getCurrentInstrument(getApplicationContext()).removeChord(chord);
    			chord.title = origchord.title;
    			Main.getCurrentInstrument(getApplicationContext()).removeChord(chord);
	    		Main.getCurrentInstrument(getApplicationContext()).addChord(origchord);
				// A pause may already have saved the edit.
				Main.getCurrentInstrument(getApplicationContext()).saveDefines();
    		}
    		// cancel is already true here, so this finish does not save the edit again.
    		finish();
    		return true;
    	case R.id.delete:
    		deleteChord();
    		return true;
    	}
    	return false;
    }


	private void searchFingering() 
	{
		// Collects each title that has at least one chord with the same fingering as the edited
		// one. The break stops at the first match, so each title is listed once, e.g. "C, Am".
		StringBuffer sb = new StringBuffer();
		for (String title : Main.getCurrentInstrument(getApplicationContext()).chordTitles())
		{
			for (Chord c : Main.getCurrentInstrument(getApplicationContext()).chordsForTitle(title))
				if (chord.matchFingering(Main.getCurrentInstrument(getApplicationContext()), c))
				{
					if (sb.length() != 0)
						sb.append(", ");
					sb.append(title);
					break;
				}
		}
		// A short toast is shown when nothing matches, and a long one for the list of titles.
		if (sb.length() == 0)
			Toast.makeText(this, getString(R.string.NoChordsFound), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
	}


	private boolean isExistingChord() 
	{
        // Membership test against every chord of the instrument, relying on Chord's equality.
        return Main.getCurrentInstrument(getApplicationContext()).allChords().contains(chord);
	}


	/**
     * Handle the back press
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back is held while the title is empty, since save skips such a chord and the edit would
    	// be lost. The home button calls finish directly and does not get this check.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// check for non empty title
    		chord.title = chordTitleView.getText().toString();
    		if (chord.title == null || chord.title.length() == 0)
    		{
    			chordTitleView.requestFocus();
    			Toast.makeText(this, R.string.EnterChordTitle, Toast.LENGTH_SHORT).show();
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    

    private void save()
    {
		// The title is read fresh from the field, so a rename typed since the last grid change is
		// included.
		chord.title = chordTitleView.getText().toString();
		if (chord.title != null && chord.title.length() != 0)
		{
	    	Log.v("SongBook", "Saving " + chord);
	    	// Marks the chord as user-defined; onCreate only picks editable chords when a chord is
	    	// reopened.
	    	chord.editable = true;
	    	if (origchord != null && !origchord.title.equals(chord.title)) // filed again under its new title
	    	{
	    		// chord.title is switched to the old title only for removeChord and then restored.
	    		String title = chord.title;
	    		chord.title = origchord.title;
	    		Main.getCurrentInstrument(getApplicationContext()).removeChord(chord);
	    		chord.title = title;
	    	}
	    	// The chord is not added again if it is already stored, so repeated saves from onPause
	    	// and finish leave one entry.
	    	if (!isExistingChord())
	    		Main.getCurrentInstrument(getApplicationContext()).addChord(chord);
			Main.getCurrentInstrument(getApplicationContext()).saveDefines();
			// The result carries the current title so the caller can scroll to it.
			Intent result = new Intent();
			result.putExtra(CHORD, chord.title);
			setResult(RESULT_OK, result);
		}
    }
    
    private void deleteChord()
    {
    	// There is no negative button, so dismissing the dialog keeps the chord.
    	new AlertDialog.Builder(this)
		.setMessage(getString(R.string.ConfirmDeleteChord, chord.title))
		.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{				
	    		Main.getCurrentInstrument(getApplicationContext()).removeChord(chord);
				Main.getCurrentInstrument(getApplicationContext()).saveDefines();
	    		// This stops finish and onPause from saving, which would add the removed chord
	    		// back.
	    		cancel  = true;
				// The result is sent without data, so the caller has no title to scroll to.
				setResult(RESULT_OK);
	    		finish();
			}
		}).show();
    }

    /**
     * Decodes the string index from an id made by buttonId; e.g. id 1015 gives (1015 - 1000) % 6 =
     * 3.
     */
    private int stringForButton(int buttonId)
    {
    	return (buttonId - 1000) % MAXFRETS;
    }

    /**
     * Rebuilds chord.strings from the grid. A marked mute button gives MUTED; otherwise the first
     * marked finger row f gives fret f plus the spinner position, and no mark gives 0. E.g. with
     * the spinner on "3" (position 2) and row 1 marked, fret 3 is stored.
     */
    private void updateChordFromFrets()
    {
    	chord.title = chordTitleView.getText().toString();
    	int fretNumberOffset = fretSpinner.getSelectedItemPosition();	
    	for (int s = 0; s < Main.getCurrentInstrument(getApplicationContext()).numstrings; s++)
    	{
    		Button b = findViewById(buttonId(0, s)); // mute button
    		if (b.getTag() == null)
    		{
    			chord.strings[s] = 0;
    			for (int f = 1; f < MAXFRETS; f++)
    			{
    				b = findViewById(buttonId(f, s)); // finger button
            		if (b.getTag() != null)
                	{
    	    			chord.strings[s] = f + fretNumberOffset;
    	    			break;
                	}
    			}
    		}
    		else
    			chord.strings[s] = Chord.MUTED;
    	}
    	Log.v("SongBook", "updated chord "+  chord);
    	chordView.invalidate();
    }

    /**
     * Inverse of updateChordFromFrets: it clears every button of each string, then marks the mute
     * row for MUTED or the row at fret minus baseFret. Frets that land outside rows 1 to 5 stay
     * unmarked, and open strings show no mark.
     */
    private void updateFretsFromChord()
    {
    	if (chord.title != null)
    		chordTitleView.setText(chord.title);
    	int offset = chord.baseFret();
    	for (int s = 0; s < Main.getCurrentInstrument(getApplicationContext()).numstrings; s++)
    	{
    		for (int f = 0; f < MAXFRETS; f++)
    		{
    			Button b = findViewById(buttonId(f, s)); // finger button
    			b.setTag(null);
				b.setText("");
    		}
    		if (chord.strings[s] == Chord.MUTED)
    		{
    			Button b = findViewById(buttonId(0, s)); // mute button
    			b.setTag("X");
				b.setText("X");
    		}
    		else if (chord.strings[s] != 0)
    		{
    			int fretNumber = chord.strings[s] - offset;
    			if (fretNumber > 0 && fretNumber < MAXFRETS)
    			{
	        		Button b = findViewById(buttonId(fretNumber, s)); // finger button
					b.setTag("X");
					b.setText("\u25CF");
    			}
    		}    		
    	}
    	// Selected once the rows are marked, as the selection reads them back into the chord.
    	if (offset < fretSpinner.getCount())
    		fretSpinner.setSelection(offset);
    }
    
    /**
     * Both listeners toggle the button's tag, which is the only selection state the grid reads;
     * the text only mirrors it.
     */
    final OnClickListener onMuteButtonClick = new OnClickListener()
    {

		@Override
		public void onClick(View v) 
		{
			if (v.getTag() != null)
				v.setTag(null);
			else
				v.setTag("X");
			Button b = (Button) v;
			if (v.getTag() != null)
				b.setText("X");
			else
				b.setText("");
			// Clears the rest of this string's column so that each string has at most one mark,
			// either mute or one fret.
			resetOtherButtons(b);
			updateChordFromFrets();
		}
    };
    
    final OnClickListener onFingerButtonClick = new OnClickListener()
    {

		@Override
		public void onClick(View v) 
		{
			if (v.getTag() != null)
				v.setTag(null);
			else
				v.setTag("X");
			Button b = (Button) v;
			if (v.getTag() != null)
				b.setText("\u25CF");
			else
				b.setText("");
			resetOtherButtons(b);
			updateChordFromFrets();
		}
    };
    
    /**
     * Lays out the grid in a RelativeLayout using ids from buttonId. The mute row runs along the
     * top with a 10 px nut under it, spanning to the last mute button. Finger rows 1 to 5 follow,
     * each row below the first button of the previous row and each button right of its neighbour.
     */
    private void addFingerButtons()
    {
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.fingerRelativeLayout);         	   
    	
    	// mute buttons
    	for (int s = 0; s < Main.getCurrentInstrument(getApplicationContext()).numstrings; s++)
    	{		
		    Button b = new Button(this);
		    b.setId(buttonId(0, s));
		    b.setText("");
		    b.setOnClickListener(onMuteButtonClick);
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp2px(40), dp2px(40));
		    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    if (s == 0)
		    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    else 
		    	params.addRule(RelativeLayout.RIGHT_OF, buttonId(0, s - 1));
		    rl.addView(b, params);
    	}
    	// nut 
    	View nut = new View(this);
    	nut.setId(2000);
    	nut.setBackgroundColor(Color.GREEN);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 10);
    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	params.addRule(RelativeLayout.ALIGN_RIGHT, buttonId(0, Main.getCurrentInstrument(getApplicationContext()).numstrings - 1) );
    	params.addRule(RelativeLayout.BELOW, buttonId(0, 0));
    	rl.addView(nut, params);
    		
    	
    	for (int f = 1; f < MAXFRETS; f++)
    	{
    		for (int s = 0; s < Main.getCurrentInstrument(getApplicationContext()).numstrings; s++)
    		{		
		   		Button b = new Button(this);
		   	    b.setId(buttonId(f, s));
		   	    b.setText("");
		   	    b.setOnClickListener(onFingerButtonClick);
		   	    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(dp2px(40), dp2px(40));
		   	    if (f == 1)
		   	    	params2.addRule(RelativeLayout.BELOW, 2000);
		   	    else
		   	    	params2.addRule(RelativeLayout.BELOW, buttonId(f - 1, 0));
		   	    if (s == 0)
		   	    	params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		   	    else 
		   	    	params2.addRule(RelativeLayout.RIGHT_OF, buttonId(f, s - 1));
		   	    rl.addView(b, params2);
    		}
    	}
    	
    	// spinner 
    	fretSpinner = new Spinner(this);
    	params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The spinner sits to the right of the last string's button in finger row 1.
    	params.addRule(RelativeLayout.RIGHT_OF, buttonId(1, Main.getCurrentInstrument(getApplicationContext()).numstrings - 1));
    	params.addRule(RelativeLayout.ALIGN_TOP, buttonId(1, Main.getCurrentInstrument(getApplicationContext()).numstrings - 1));	
    	rl.addView(fretSpinner, params);
    	// Position p means the first grid row is fret p + 1, which is why updateChordFromFrets
    	// adds the position.
    	// Up to base fret 14: with 12 entries a chord above fret 13 fell back to the first row.
    	String[] items = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" };
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	fretSpinner.setAdapter(adapter);
    	fretSpinner.setSelection(0);
    	fretSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

    		public void	 onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    		{
    			// Changing the base fret shifts every fretted string by the same amount without
    			// moving the marks.
    			updateChordFromFrets();
    		}

    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
    	
    }
    
    private void resetOtherButtons(Button button)
    {
    	int s = stringForButton(button.getId());
    	for (int f = 0; f < MAXFRETS; f++)
    	{
    		Button b = findViewById(buttonId(f, s));
    		if (b != button)
    		{
				b.setTag(null);
				b.setText("");
    		}
    	}
    }
    
    /**
     * Rounds to the nearest pixel; e.g. 40 dp at density 2.625 gives 105.5, which is truncated to
     * 105.
     */
    private int dp2px(float dp)
    {
    	 // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Ids start at 1000 with a stride of 6 per row, so fret 2, string 3 gives 1015. They stay
     * distinct and decodable only for string indexes 0 to 5, and the nut's 2000 lies outside this
     * range.
     */
    private int buttonId(int fret, int string)
    {
    	return fret*6 + 1000 + string;
    }
}
