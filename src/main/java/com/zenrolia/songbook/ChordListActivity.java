/*
 * Shows the current instrument's chord titles in a list, each row with a preview of its chords;
 * tapping a row or a preview opens a ChordViewFragment for that title. Each resume reads the
 * intent and either fills the full list or runs a search, which treats a query as a fingering, as
 * a set of notes or as part of a chord name. The full-list adapter adds a section index for fast
 * scrolling, while the search adapter keeps the query to filter previews and refill the search
 * box. The menu adds a chord through ChordEditActivity and scrolls to its title on return, or
 * switches instrument by saving the preference and restarting the activity.
 */
package com.zenrolia.songbook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Instrument.InstrumentLoadedHandler;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * activity to display and edit the chords
 */
public class ChordListActivity extends AppCompatActivity
{
	
	/**
	 * Request code for adding a chord; onActivityResult checks it.
	 */
	private static final int EDITCHORD = 1;
	/**
	 * Group id for the instrument entries of the submenu, so onOptionsItemSelected can tell them
	 * apart from the fixed items.
	 */
	private static final int GROUP_INSTRUMENTS = 100;
	
	/**
	 * Holds either the full ChordListAdapter or a ChordSearchListAdapter; onSearchRequested checks
	 * which one is active to reuse the query.
	 */
	private ArrayAdapter<String> listadapter;
	
	/**
	 * Shared by every preview in both adapters: touching a drawn chord opens the dialog for that
	 * chord's title.
	 */
	private final ChordView.OnChordTouchHandler onChordEditHandler = new ChordView.OnChordTouchHandler() 
    {
    	public void onChordTouch(Chord chord)
    	{
            ChordViewFragment chordViewFragment = new ChordViewFragment();
            chordViewFragment.chordTitle = chord.title;
            chordViewFragment.show(getSupportFragmentManager(), "chordview");

    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = new ListView(this);
        listView.setFitsSystemWindows(true);
        // This id lets getListView find the view, since the list is built without a layout file.
        listView.setId(android.R.id.list);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(listView);
        // Fast scroll uses the section index of ChordListAdapter.
        getListView().setFastScrollEnabled(true);
        // Typing on the keyboard starts a local search instead of being dropped.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
                
        // Created on the main thread, so the runnables posted to it run there.
        final Handler handler = new Handler();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener()
        { // reset to full chord list on cancel
			
			public void onCancel() 
			{
				handler.post(new Runnable()
				{
					public void run() 
					{
						fillChordList();
					}
				});
				
			}
		});
        // update once instrument is loaded
		Main.getCurrentInstrument(getApplicationContext()).onInstrumentLoaded = new InstrumentLoadedHandler()
		{

			public void onInstrumentLoaded() 
			{
				// runOnUiThread makes the rebuild run on the UI thread whichever thread reports
				// the load. Assigning the handler replaces any handler set earlier on the same
				// instrument.
				runOnUiThread(new Runnable() {
					public void run() 
					{
						fillChordList();
					}
				});
			}
		};
		
		listView.setOnItemClickListener(new OnItemClickListener() // click on a chord title in the list
			{
	            public void onItemClick(AdapterView<?> arg0, View v, int pos, long index)
	            {
	                // pos indexes the current adapter, so this works for the full list and the
	                // search list alike.
	                String chordname = listadapter.getItem(pos);
                    ChordViewFragment chordViewFragment = new ChordViewFragment();
                    chordViewFragment.chordTitle = chordname;
                    chordViewFragment.show(getSupportFragmentManager(), "chordview");
	            }
	        });	
    }

    private ListView getListView() {
        return findViewById(android.R.id.list);
    }

    private void setListAdapter(ArrayAdapter<String> listadapter) {
        getListView().setAdapter(listadapter);

    }

    @Override
	protected void onNewIntent(Intent intent) 
    {
		super.onNewIntent(intent);
		// Stored so that the next onResume, which reads getIntent, runs this search rather than
		// the old intent.
		setIntent(intent);
		handleIntent(intent);
	}
    
	@Override
	protected void onResume() 
	{    
		super.onResume();
		// The return value is unused here; the call comes before the static Prefs.instrument is
		// read.
		Main.getPrefs(this);
		String instrumentTitle  = Instrument.getLocalizedTitle(this, Prefs.instrument);
		// The title adds the current tuning in parentheses only when the instrument is detuned.
		setTitle(Main.getCurrentInstrument(this).isDetuned() ? instrumentTitle + " ("+ Main.getCurrentInstrument(this).currentTuningString() + ")" : instrumentTitle);
		// Get the intent that started this activity
		Intent intent = getIntent();
		// Every resume rebuilds the list from the intent, so a search intent runs its search again
		// and picks up edited chords.
		handleIntent(intent);
	}
	
	@Override
	public boolean onSearchRequested()
    {
		// Reopens search with the active query filled in and selected, or empty when the full list
		// is shown.
		startSearch(listadapter instanceof ChordSearchListAdapter ? ((ChordSearchListAdapter)listadapter).query : null, true, null, false);
        return true;
    }
	
	private void handleIntent(Intent intent) 
	{		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
		{
		  String query = intent.getStringExtra(SearchManager.QUERY);
		  Log.v("SongBook", "Search " + query);
		  // A blank query falls back to the full list.
		  if (query != null && query.trim().length() != 0)
			  searchChordList(query);
		  else
			  fillChordList();
		} 
		else 
		{
	        fillChordList();
		}
	}

	/**
     * Create the menu based on the XML definition
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chordlist, menu);
        Util.colorMenu(this,menu);
        return true;
    }
    
    /**
     * Menu is displayed, refresh its items...
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// Adding a chord is hidden for keyboard instruments.
		menu.findItem(R.id.addChord).setVisible(!Main.getCurrentInstrument(getApplicationContext()).isKeyboard());
		// The submenu is cleared and rebuilt each time the menu opens.
		fillInstrumentsMenu(menu.findItem(R.id.instrumentSubMenu).getSubMenu());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
    	case android.R.id.home:
    		finish();
    		return true;
    		
    	case R.id.addChord:
			startActivityForResult(new Intent(this, ChordEditActivity.class), EDITCHORD);
    		return true;
    		
    	case R.id.search:
    		onSearchRequested();
    		return true;  		
    	default:
    		if (item.getGroupId() == GROUP_INSTRUMENTS)
    		{
    			// The item title is the instrument name as listed by Instrument.getInstruments.
    			selectInstrument(item.getTitle().toString());
    			return true;
    		}
    		return super.onOptionsItemSelected(item);
    	}
    	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == EDITCHORD && resultCode == Activity.RESULT_OK)
    	{
    		if (data != null)
    		{
				String title = data.getStringExtra(ChordEditActivity.CHORD);
				if (title != null)
				{
					// The index comes from the full title list, so it matches the list positions
					// when the full list is shown.
					int idx = Main.getCurrentInstrument(getApplicationContext()).chordTitles().indexOf(title);
					if (idx >= 0)
						getListView().setSelection(idx);
				}
    		}
    	}
    }

    private void fillInstrumentsMenu(SubMenu sub)
    {
    	List<String> instruments = Instrument.getInstruments(getAssets());
    	sub.clear();
    	for (String instrument : instruments)
    	{
    		sub.add(GROUP_INSTRUMENTS, Menu.NONE, Menu.NONE, instrument);
    	}   	
    }
    
    private void selectInstrument(String title)
    {
    	Main.getPrefs(this);
    	Prefs.instrument = title;
    	Main.getPrefs(this).save(this);
    	Main.getInstrument(this, title, null); // triggers load ...
    	// finish activity => restarts this activity ...
    	Intent in = getIntent();
    	// Finishing and then starting the same intent recreates the activity for the new
    	// instrument.
    	finish();
    	startActivity(in);
    }
    
	public void fillChordList() 
	{
		// The first visible row is kept across the adapter swap and restored only if the new list
		// is long enough.
		int idx = getListView().getFirstVisiblePosition(); // save position
		List<String> chordTitles = Main.getCurrentInstrument(getApplicationContext()).chordTitles();
		listadapter = new ChordListAdapter(this,chordTitles);		
		setListAdapter(listadapter);
		if (idx < listadapter.getCount())
			getListView().setSelection(idx);
	}
	
	private static boolean isFingering(String query) 
	{
		// A fingering query is digits separated by spaces, e.g. "0 2 2 1 0 0". A space is
		// required, so a single number falls through to the name search.
		return query.contains(" ") && query.matches("[0-9 ]+");
	}

	private static boolean isNotes(String query) 
	{
		// A notes query is letters A to H in either case, with flats, sharps and spaces, e.g. "C E
		// G".
		return query.contains(" ") && query.matches("[A-Ha-h b#]+");
	}

	private void searchChordList(String query)
	{
		Instrument i = Main.getCurrentInstrument(getApplicationContext());
		int idx = getListView().getFirstVisiblePosition(); // save position
		List<String> chordTitles = new ArrayList<String>();
		// Fingering search applies only to non-keyboard instruments; on a keyboard, such a query
		// goes on to the later branches.
		if (isFingering(query) && !i.isKeyboard())
		{
			for (String title : i.chordTitles())
			{
				for (Chord c : i.chordsForTitle(title))
				{
					if (c.matchFingering(i, query))
					{
						// The break adds each title once, at its first matching chord.
						chordTitles.add(title);
						break;
					}
				}
			}
		}
		else if (isNotes(query))
		{
			for (String title : i.chordTitles())
			{
				for (Chord c : i.chordsForTitle(title))
				{
					if (c.matchNotes(i, query))
					{
						chordTitles.add(title);
						break;
					}
				}
			}
		}
		else
		{
			// Names are compared in canonical form, and a title is kept when its canonical name
			// contains the query's as a substring.
			String q = Chord.canonicalName(query);
			for (String title : i.chordTitles())
			{
				if (Chord.canonicalName(title).contains(q))
					chordTitles.add(title);
			}
		}
		// The query stays with the adapter so that previews can be filtered and the search box
		// refilled.
		listadapter  = new ChordSearchListAdapter(this, chordTitles, query);
		setListAdapter(listadapter);
		if (idx < listadapter.getCount())
			getListView().setSelection(idx);
	}

	/**
	 * Adapter for the full list; its sections feed the fast-scroll index.
	 */
	private class ChordListAdapter extends ArrayAdapter<String> implements SectionIndexer
	{
		final List<String> chordTitles;
		final List<String> chordSections;

		public ChordListAdapter(Context context,	List<String> chordTitles)
		{
			super(context ,R.layout.chordlistentry ,R.id.chordTitle,	chordTitles );
			this.chordTitles = chordTitles;
			chordSections = new ArrayList<String>();
			// get the different starts of chords as sections
			String current = "";
			// A new section starts whenever the base differs from the previous title's, so each
			// base forms a single section only while its titles are adjacent.
			for (String title : chordTitles)
			{
				String t = Chord.chordBase(title);
				if (!t.equals(current))
				{
					chordSections.add(t);
					current = t;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row =  super.getView(position, convertView, parent);

			String title = chordTitles.get(position);
			TextView tv = row.findViewById(R.id.chordTitle);
			// The label follows the chord display preference: Latin or German names, otherwise the
			// stored title.
			tv.setText(Main.getPrefs(ChordListActivity.this).chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN
                    ? Chord.latinChordNameForChord(title)
                    : Main.getPrefs(ChordListActivity.this).chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN
					? Chord.germanChordNameForChord(title)

					: title);
			ChordView cv = row.findViewById(R.id.chordView);
			cv.preview = true;

			Instrument i = Main.getCurrentInstrument(getApplicationContext());
			List<Chord> chords = i.chordsForTitle(title);
	    	// The preview gets every chord stored under the title and is redrawn.
	    	cv.onChordTouchHandler = onChordEditHandler;
	    	cv.chords = new ArrayList<Chord>();
	    	for (int j = 0; j < chords.size(); j++)
	    		cv.chords.add(chords.get(j));
	    	cv.invalidate();

			return row;
		}

		public int getPositionForSection(int section) {
			// A section past the end is clamped to the last one.
			if (section >= chordSections.size())
				section = chordSections.size() - 1;
			String lookfor = chordSections.get(section);
			for (int i = 0; i < chordTitles.size(); i++)
			{
				// The first title with the section's base. Without such a title, position 0 is
				// returned.
				if (lookfor.equals(Chord.chordBase(chordTitles.get(i))))
					return i;
			}
			return 0;
		}

		public int getSectionForPosition(int position) {
			String title = Chord.chordBase(chordTitles.get(position));
			// indexOf yields the first section with this base.
			return chordSections.indexOf(title);
		}

		public Object[] getSections() {
			return chordSections.toArray();
		}

	}
	
	/**
	 * list adapter to display certain chords
	 */
	private class ChordSearchListAdapter extends ArrayAdapter<String>
	{
		final List<String> chordTitles;
		/**
		 * Read by onSearchRequested to refill the search box.
		 */
		public final String query;

		public ChordSearchListAdapter(Context context,	List<String> chordTitles, String query)
		{
			super(context ,R.layout.chordlistentry ,R.id.chordTitle,	chordTitles );
			this.chordTitles = chordTitles;
			this.query = query;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row =  super.getView(position, convertView, parent);
			String ctitle = chordTitles.get(position);
			TextView tv = (TextView) row.findViewById(R.id.chordTitle);
			// Shows the title as stored, without the display-type conversion used in the full
			// list.
			tv.setText(ctitle);		
			ChordView cv = (ChordView) row.findViewById(R.id.chordView);		
			cv.preview = true;
			Instrument i = Main.getCurrentInstrument(getApplicationContext());
			List<Chord> chords = i.chordsForTitle(ctitle);
			cv.onChordTouchHandler = onChordEditHandler;
			cv.chords = new ArrayList<Chord>();
			// For a fingering or notes query, the preview keeps only the chords that match, using
			// the same tests as searchChordList; a name query shows every chord of the title.
			if (isFingering(query) && !i.isKeyboard())
			{			
				for (Chord c : chords)
				{
					if (c.matchFingering(i, query))
						cv.chords.add(c);
				}
			}
			else if (isNotes(query))
			{
				for (Chord c : chords)
				{
					if (c.matchNotes(i, query))
						cv.chords.add(c);
				}
			}
			else
			{
				for (int j = 0; j < chords.size(); j++)
					cv.chords.add(chords.get(j));
			}
			cv.invalidate();
			return row;
		}
		
	}
	

}
