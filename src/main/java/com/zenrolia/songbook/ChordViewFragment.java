/*
 * Shows every voicing of one chord title, either as a dialog or embedded in an activity, and lets
 * the user act on a touched voicing. onCreateView picks the shown title from the chord display
 * preference, makes this fragment the chord view's touch handler and fills the list through
 * refresh. A touch opens a menu built from the chord's flags and, inside a song view, from the
 * song's defined chords. The chosen command plays, edits, deletes, favourites or defines the
 * chord, and each command that changes data ends in refresh, which rebuilds the list from the
 * current instrument. chordTitle and tempChord are public fields read by onCreateView and refresh
 * rather than taken from fragment arguments.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Note;
import com.zenrolia.songbook.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChordViewFragment extends DialogFragment  implements ChordView.OnChordTouchHandler
{
    ChordScrollView chordScrollView;

    /**
     * Owned by the fragment and handed to the chord view by reference, then cleared and refilled
     * in place, so the view and favoriteChord always see the same list.
     */
    private final List<Chord> chords = new ArrayList<Chord>();
    public String chordTitle;
    /**
     * String form of a chord defined in the song; refresh lists it first, marked temp, and skips
     * any instrument chord with the same string so it appears once.
     */
    public String tempChord;
    /**
     * Set by onChordTouch before the menu is shown; every command method reads it.
     */
    private Chord currentChord;

    /**
     * Request code for editChord; onActivityResult refreshes whatever code or result comes back.
     */
    private final static int EDITCHORD = 1;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = chordTitle;
        // The raw chordTitle is kept unless the preference asks for Latin or German names.
        if(Main.getPrefs(getActivity()).chordDisplay==Prefs.ChordDisplayType.CHORDS_LATIN)
        	title = Chord.latinChordNameForChord(chordTitle);
        else if(Main.getPrefs(getActivity()).chordDisplay==Prefs.ChordDisplayType.CHORDS_GERMAN)
        	title = Chord.germanChordNameForChord(chordTitle);
        
        View view = inflater.inflate(R.layout.chordview_fragment, container, false);
        TextView tv = (TextView)view.findViewById(R.id.chordTitle);
        // getDialog is null when the fragment is embedded; the text view gets the title in both
        // cases.
        if(getDialog()!=null) getDialog().setTitle(title);
        tv.setText(title);
        chordScrollView = (ChordScrollView) view.findViewById(R.id.chordScrollView);
        // The handler is set before refresh fills the view, so every touched chord reaches
        // onChordTouch.
        chordScrollView.chordView.onChordTouchHandler=this;
        refresh();
        Log.v("SongBook", "Chord view fragment with "+chords.size()+" chords");
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(getDialog()==null) return;
        // change dialog size, limited to the smaller screen dimension
        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int w2 = (int)(250*density);
        int h2 = (int)(400*density);
        // Each side is capped by the smaller screen side: with density 2 the wish is 500 by 800
        // pixels, and on a 720 by 1280 screen the result is 500 by 720.
        int w = (w2 > Math.min(width, height)) ? Math.min(width, height) : w2;
        int h = (h2 > Math.min(width, height)) ? Math.min(width, height) : h2;
        getDialog().getWindow().setLayout(w, h);
    }
    
    private void refresh()
    {
    	chords.clear();
    	if(tempChord!=null)
    	{
    		Chord tChord = new Chord(tempChord);
    		tChord.temp = true;
    		chords.add(tChord);
    	}
        for(Chord chord: Main.getCurrentInstrument(getActivity()).chordsForTitle(chordTitle))
        {
        	// Matching is done on the string form, so a song-defined copy hides the instrument
        	// chord it duplicates.
        	if(tempChord==null || !chord.toString().equals(tempChord.toString()))
        		chords.add(chord);
        }
    	chordScrollView.chordView.chords = chords;
        // Both the chord view and its scroll container are invalidated so the new list is drawn
        // and the scroll extent follows it.
        chordScrollView.chordView.invalidate(); // refresh
        chordScrollView.invalidate();
    }

    /**
     * The cast holds because the define command is only offered when the activity is a
     * SongViewActivity.
     */
    private void defineChordInSong()
    {
        SongViewActivity act = (SongViewActivity) getActivity();
        act.defineChordInSong(currentChord);
        // After defining, the chord becomes tempChord so refresh shows it first as the song's
        // version.
        tempChord = currentChord.toString();
        refresh();
    }

    private void removeDefineChordInSong()
    {
        SongViewActivity act = (SongViewActivity) getActivity();
        act.removeDefinedChordInSong(currentChord);
        // With tempChord cleared, refresh lists only the instrument's chords.
        tempChord = null;
        refresh();
    }
    
    private void favoriteChord() {
    	Instrument instrument = Main.getCurrentInstrument(getActivity());
    	// Records whether the list already holds the touched chord; once a replacement is made it
    	// is set to true, so at most one built-in chord is swapped.
    	boolean stored = chords.contains(currentChord);
    	for (Chord c:chords) {
    		// All listed chords lose their flag first, so after the loop only the touched chord is
    		// marked.
    		c.favorite = false;
    		// On a detuned instrument a built-in chord is touched as a tuned copy: the copy takes
    		// the built-in's place, so the favourite is kept and saved.
    		if (!stored && instrument.tunedChordForChord(c).matchFingering(instrument, currentChord)) {
    			instrument.removeChord(c);
    			instrument.addChord(currentChord);
    			stored = true;
    		}
    	}
    	currentChord.favorite = true;
		// Saving persists the favourite flags and any swap done above.
		instrument.saveDefines();
    	refresh();
    	// A chord list behind the dialog is refilled so it shows the new favourite.
    	if(getActivity() instanceof ChordListActivity) {
    		((ChordListActivity)getActivity()).fillChordList();
    	}
    }

    private void unfavoriteChord() {
    	// Only the touched chord's flag is cleared; other chords are not touched.
    	currentChord.favorite = false;
		Main.getCurrentInstrument(getActivity()).saveDefines();
    	refresh();
    	if(getActivity() instanceof ChordListActivity) {
    		((ChordListActivity)getActivity()).fillChordList();
    	}
    }

    private void editChord()
    {	
        Intent i = new Intent(getActivity(), ChordEditActivity.class);
        // The chord travels to the editor as its string form; the returned result is handled in
        // onActivityResult.
        i.putExtra("CHORD", currentChord.toString());
        startActivityForResult(i, EDITCHORD);
    }
    
    private void playChord()
    {
    	List<Note> notes = currentChord.notes(Main.getCurrentInstrument(getActivity()));
    	// Playback follows the display: when left-handed display is on, the note list is reversed
    	// before it is played.
    	if(Prefs.leftHandedChordDisplay) Collections.reverse(notes);
    	Note.playNotes(getActivity(), notes);
    }
    
    private void deleteChord()
    {
    	// Nothing is removed until the positive button is pressed; the dialog has no other button,
    	// so dismissing it leaves the chord in place.
    	new AlertDialog.Builder(getActivity())
    		.setMessage(getString(R.string.ConfirmDeleteChord,currentChord.title))
    		.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
	    			// The chord is removed from the current instrument and the change is saved at
	    			// once.
	    			Main.getCurrentInstrument(getActivity()).removeChord(currentChord);
					Main.getCurrentInstrument(getActivity()).saveDefines();
					// The dialog is dismissed before refresh; embedded in ChordViewActivity the
					// fragment stays. refresh rebuilds the chord list from the instrument.
					if (getShowsDialog())
						dismiss();
					refresh();
				}
			})
    		.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {       	
    	super.onActivityResult(requestCode, resultCode, data);
    	// Refreshes after the edit activity returns, whatever the result, so an edited chord is
    	// shown.
    	refresh();
    }


    @Override
    public void onChordTouch(Chord chord) {
    	
    	currentChord = chord;
    	
    	// Commands are added in a fixed order: Play, then Edit and Delete for editable chords,
    	// then a favourite toggle for chords that are not temp, then the song define entries.
    	final List<String> commands = new ArrayList<String>();
    	
    	commands.add(getString(R.string.Play));
    	
    	if(currentChord.editable) {
    		commands.add(getString(R.string.EditChord));
    		commands.add(getString(R.string.Delete));
    	}
    	
    	// Temp chords come from a song definition, so they get no favourite toggle.
    	if (!currentChord.temp)
    		if(currentChord.favorite)
    			commands.add(getString(R.string.UnmakeFavorite));
    		else
    			commands.add(getString(R.string.MakeFavorite));


        if(getActivity() instanceof SongViewActivity)
        {
            // Remove is offered when the song defines this chord; Define is offered when the song
            // has no chord defined under this title, and the two tests are independent.
            if(((SongViewActivity)getActivity()).containsDefinedChord(currentChord))
                commands.add(getString(R.string.RemoveDefineChordInSong));
            if(!((SongViewActivity)getActivity()).containsDefinedChordName(currentChord.title))
                commands.add(getString(R.string.DefineChordInSong));
        }
    	
		new AlertDialog.Builder(getActivity())
			.setTitle(currentChord.toDisplayString(Main.getCurrentInstrument(getContext())))
			.setItems(commands.toArray(new String[commands.size()]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dispatch compares label text rather than position, because the
							// position of a command changes with the entries that were added.
							String command = commands.get(which);
							if(command.compareTo(getString(R.string.Play))==0)
								playChord();
							else if(command.compareTo(getString(R.string.EditChord))==0)
								editChord();
							else if(command.compareTo(getString(R.string.Delete))==0)
								deleteChord();
							else if(command.compareTo(getString(R.string.DefineChordInSong))==0)
		                        defineChordInSong();
		                    else if(command.compareTo(getString(R.string.RemoveDefineChordInSong))==0)
		                        removeDefineChordInSong();
							else if(command.compareTo(getString(R.string.MakeFavorite))==0)
								favoriteChord();
							else if(command.compareTo(getString(R.string.UnmakeFavorite))==0)
								unfavoriteChord();
						}
					})
			.setNegativeButton(android.R.string.cancel, null)
				.show();

    }
}
