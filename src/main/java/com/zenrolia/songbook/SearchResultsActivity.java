/*
 * Lists songs that match a query and offers actions on each hit. The query arrives from saved
 * state, the launching intent, the action-bar SearchView or a new ACTION_SEARCH intent. Each of
 * these calls fillSearchResults, which cancels the running search and starts an AsyncTask. The
 * task posts the hits of a first search pass to the list, then runs a second pass and shows both
 * sets in onPostExecute. Each row is a map holding a title, spannable display text and a file.
 * Context-menu actions rebuild a Song from that file to add it to a playlist, change its category
 * or delete it, mirroring file changes through DirectorySync.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zenrolia.songbook.data.AutomaticPlaylist;
import com.zenrolia.songbook.data.Category;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.util.ActionBarListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsActivity extends ActionBarListActivity 
{
  /**
   * The adapter holds this same list instance, so results are shown by clearing and refilling it
   * in place and then notifying the adapter, never by replacing the field.
   */
  private final ArrayList<Map<String, Object>> listitems = new ArrayList<Map<String, Object>>();
  private SimpleAdapter listadapter;

  /**
   * Row map keys: TITLE and TEXT are bound to text1 and text2, and PATH holds the song File used
   * by clicks and context actions.
   */
  private static final String TITLE = "title";
  private static final String PATH = "path";
  private static final String TEXT = "text";
  /**
   * The current query, saved in onSaveInstanceState and reused to rerun the search after a song is
   * changed, deleted or viewed.
   */
  private String searchstr;

  /**
   * Request code for the song viewer; onActivityResult reruns the search whatever code comes back.
   */
  private final int ACTIVITY_VIEW=1;

  /**
   * Used both as the intent extra carrying the starting query and as the key in the saved instance
   * state.
   */
  public static final String SEARCHSTR = "searchstr";
  public static final String CATEGORY = "category";


  @Override public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.searchresults);
    
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    
    this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL); 
    
    Main.getSongs().refreshIfEmpty(this);
    Main.getPlaylists().refreshIfEmpty();
    
    // Saved state is checked first, so a recreated screen shows the last query typed here rather
    // than the query it was launched with.
    if (savedInstanceState != null)
      searchstr = savedInstanceState.getString(SEARCHSTR);   
    else
      searchstr = getIntent().getStringExtra(SEARCHSTR); // the query of a system search
    
    listadapter = new SimpleAdapter(this, listitems,
        R.layout.simple_list_item_2,
        new String[] { TITLE, TEXT },
        new int[] { android.R.id.text1, android.R.id.text2 });
    
    // text1 receives a plain String title, while text2 receives the Spannable display text set
    // with the SPANNABLE buffer type so its spans are kept; returning false lets SimpleAdapter
    // bind any other view itself.
    listadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
      @Override public boolean setViewValue(View view, Object data, String textRepresentation) 
      {
        if (view.getId() == android.R.id.text1)
        {
          String str = (String) data;
          final TextView tv = (TextView) view;
          tv.setText(str);
          return true;
        } else
          if (view.getId() == android.R.id.text2)
          {
            Spannable str = (Spannable) data;
            final TextView tv = (TextView) view;
            tv.setText(str, TextView.BufferType.SPANNABLE);
            return true;
          }
        return false;
      }
    });

    setListAdapter(listadapter);
    // searchstr is null on a fresh start without a query, so the list starts empty.
    fillSearchResults(searchstr);
    
    registerForContextMenu(this.getListView());
  }  
      
  private void showInputMethod(View view) 
  {
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) 
    {
      imm.showSoftInput(view, 0);
    }
  }
  
  /**
   * Both a submitted query and every text change start a new search, each replacing the previous
   * one, and searchstr follows the latest text.
   */
  final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() 
   {
     @Override public boolean onQueryTextSubmit(String query) 
     {
       Log.v(this.getClass().getSimpleName(), "onQueryTextSubmit "+query);
       fillSearchResults(query);
       searchstr = query;
       // Returning false on submit leaves the default submit handling to the SearchView, while
       // returning true on a text change marks that event as handled.
       return false;
     }

     @Override public boolean onQueryTextChange(String newText) 
     {
       Log.v(this.getClass().getSimpleName(), "onQueryTextChange "+newText);
       fillSearchResults(newText);
       searchstr = newText;
       return true;
     }
   };
   
   @Override public boolean onPrepareOptionsMenu(Menu menu) 
   {
      getMenuInflater().inflate(R.menu.search, menu);
         
      SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
      searchView.setIconifiedByDefault(false);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setOnQueryTextListener(searchQueryListener);
      searchView.setIconifiedByDefault(false);
      // The stored query is put back into the view without submitting, so a recreated screen shows
      // the text it searched for.
      if (searchstr != null)
        searchView.setQuery(searchstr, false);
      // When the query field gains focus, the soft keyboard is requested for the focused child
      // view.
      searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){
        public void onFocusChange(View view, boolean hasFocus) 
        {
          if(hasFocus)
          {
            showInputMethod(view.findFocus());
          }
        }
      });
      searchView.requestFocusFromTouch();
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
     switch (item.getItemId()) {
     case android.R.id.home:
       this.finish();
       return true;
     default:
       return super.onOptionsItemSelected(item);
     }
   }

  @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
  {    
    super.onCreateContextMenu(menu, v, menuInfo);    
    if (v.equals(getListView()))
    {
      getMenuInflater().inflate(R.menu.search_context, menu);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // SimpleAdapter reports an item's position as its id, so info.id indexes listitems directly.
      HashMap<String, Object> map = (HashMap<String, Object>) listitems.get((int) info.id);
      String title = (String) map.get(TITLE);    
      menu.setHeaderTitle(title);
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) 
  {   
    super.onContextItemSelected(item);
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final HashMap<String, Object> map = (HashMap<String, Object>) listitems.get((int) info.id);
    final String title = (String) map.get(TITLE);
    final File path = (File) map.get(PATH);   
    // Files that PDFSong recognizes become PDFSong and all others Song; the title and subtitle are
    // loaded before any action, and the playlist toast later reads that title.
    final Song song = PDFSong.isPDF(path) ? new PDFSong(path) : new Song(path);
    song.refreshTitleSubtitle();
    
    switch(item.getItemId()) 
    {
    case R.id.addToPlayList:
      addToPlaylist(song);
      return true;
      
    case R.id.changeCategory:
      changeCategory(song);
      return true;
    case R.id.delete:
      deleteSong(song);
      return true;
    }
    return false;    
  }

  private void addToPlaylist(final Song song)
  {
    // The dialog holds one entry per playlist title, followed by a final Edit Playlists entry. For
    // example, three playlists give four items, and index 3 opens PlaylistsActivity. Playlists
    // that already contain the song get a check mark appended to their label only.
    final List<String> pltitlelist = Main.getPlaylists().getPlaylistTitles(false, true, Main.getPrefs(this).sortPlaylistsByDate);
    int s=pltitlelist.size();
    final CharSequence[] items = new CharSequence[s+1];
    for (int i=0; i<s; i++)
    {
      if (Main.getPlaylists().playlistForTitle(pltitlelist.get(i)).containsSong(song))
        items[i]= pltitlelist.get(i)+" \u2713";
      else
        items[i]= pltitlelist.get(i);
    }
    items[s]=getString(R.string.EditPlaylists);
    new AlertDialog.Builder(this).setTitle(R.string.AddToPlaylist).setItems(items, new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int item) 
        { 
          if (item == items.length-1)
          {
            SearchResultsActivity.this.startActivity(new Intent(SearchResultsActivity.this, PlaylistsActivity.class));            
          } else
          {
            // Indexes below the last entry match pltitlelist order, so the tapped title is looked
            // up again and the playlist is saved right after the song is added.
            Playlist p = Main.getPlaylists().playlistForTitle(pltitlelist.get(item));
            p.addSong(song);
            p.save(SearchResultsActivity.this);
            Toast.makeText(SearchResultsActivity.this, getString(R.string.AddedSongToPlaylist, song.getTitle(), p.title), Toast.LENGTH_SHORT).show();
          }
        }
      }
    ).show();
  }
  
  private void changeCategory(final Song song)
  {
    final List<String> cattitlelist = Main.getSongs().getCategoryTitles();
    final String unfiled = getString(R.string.UnfiledCategory);
    
    // The unfiled entry is appended as a normal choice, and selecting it later stores an empty
    // category. The Add Category entry follows it as the last item.
    cattitlelist.add(unfiled);
    
    int s=cattitlelist.size();
    final CharSequence[] cattitles = new CharSequence[s+1];
    for (int i=0; i<s; i++)
    {
      final String title = cattitlelist.get(i);
      if (song.category.equals(title))
        cattitles[i]= title+" \u2713";
      else
        cattitles[i]= title;
    }
    cattitles[s]=getString(R.string.AddCategory);
    
    new AlertDialog.Builder(this).setTitle(R.string.ChangeCategory).setItems(cattitles, new DialogInterface.OnClickListener() {
    
      public void onClick(DialogInterface dialog, int item) {
        
        // The last index opens addCategory; every other index maps to the same position in
        // cattitlelist.
        if (item == cattitles.length-1)
        {
          addCategory();
        } else // select
        {
          final String category = cattitlelist.get(item);
          final File oldPath = song.path;
          if (song instanceof PDFSong) // a PDF is moved, not rewritten
          {
            // An unfiled choice moves the PDF to the songbook root, any other choice to the
            // subdirectory named after the category. The remote file is replaced only if the
            // rename succeeded, but songs and results are reloaded either way.
            File to = new File(category.equals(unfiled) ? Songs.getSongBookPath() : new File(Songs.getSongBookPath(), category), oldPath.getName());
            if (oldPath.renameTo(to))
            {
              DirectorySync.deleteRemoteFile(Main.getPrefs().songBookPath, oldPath);
              DirectorySync.uploadFile(Main.getPrefs().songBookPath, to);
            }
            Main.getSongs().refresh(SearchResultsActivity.this);
            fillSearchResults(searchstr);
            return;
          }
          // For a normal song the content is loaded first, then the local and remote files are
          // deleted. The path is cleared so that save writes the song at a location for the new
          // category.
          song.refresh();
          song.path.delete();
          DirectorySync.deleteRemoteFile(Main.getPrefs().songBookPath, song.path);
          song.path = null;
          song.category = category;
          if (category.equals(unfiled))
            song.category="";
          // If saving fails, the old path is restored and the song is saved there again so its
          // content is written back. On success, each image the song names is moved from the old
          // directory to the new one.
          if (!song.save(SearchResultsActivity.this)) // could not save
          {
            song.path = oldPath;
            song.save(SearchResultsActivity.this);
          } else // images follow the song
            for (String imgPath : song.images())
              new File(oldPath.getParentFile(), imgPath).renameTo(new File(song.path.getParentFile(), imgPath));
          Main.getSongs().refresh(SearchResultsActivity.this);
          fillSearchResults(searchstr);
        }
      }
    }
    ).show();
  }

  private void addCategory()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);        
    builder.setMessage(getString(R.string.AddCategory));        
    final EditText catnameinput = new EditText(this);
    catnameinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    catnameinput.selectAll();
    builder.setView(catnameinput);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int which) 
        {
          final String catname = catnameinput.getText().toString();
          // An empty name only shows a hint. Otherwise the category is created locally, songs are
          // reloaded and a matching remote directory is created under the songbook path.
          if (catname.length() == 0)
            Toast.makeText(SearchResultsActivity.this, R.string.EnterCategoryName, Toast.LENGTH_SHORT).show();
          else
          {
            Category.create(catname);                
            Main.getSongs().refresh(SearchResultsActivity.this);
            DirectorySync.createRemoteDirectory(Main.getPrefs(SearchResultsActivity.this).songBookPath, catname);
          }
        }
      }
    );
    builder.show();
  }
  
  private void deleteSong(final Song song)
  {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.ConfirmDeleteSong,song))
        .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener()
      {
            public void onClick(final DialogInterface dialog, final int which)
            { 
              // The path is read before delete() runs and is the one used to remove the remote
              // copy.
              final File path = song.path;
              
              // Cleanup runs only if the local delete succeeded. It removes the remote file,
              // reloads the songs, drops the song from the midi index when one exists and removes
              // it from both automatic playlists. Only the last-opened list is saved here.
              if (song.delete()) 
              {
                DirectorySync.deleteRemoteFile(Main.getPrefs(App.getContext()).songBookPath, path);
                Toast.makeText(SearchResultsActivity.this, getString(R.string.songdeleted)+" "+song, Toast.LENGTH_SHORT).show();
                Main.getSongs().refresh(SearchResultsActivity.this);
                if (Main.midi != null)
                  Main.midi.deleteSongFromIndex(song);
                AutomaticPlaylist modifiedSongsPlayList = Main.getPlaylists().modifiedSongsPlayList;
                if (modifiedSongsPlayList != null)
                {
                  modifiedSongsPlayList.removeSong(song);
                }       
                AutomaticPlaylist lastOpenedSongsPlayList = Main.getPlaylists().lastOpenedSongsPlayList;
                if (lastOpenedSongsPlayList != null)
                {
                  lastOpenedSongsPlayList.removeSong(song);
                  lastOpenedSongsPlayList.save(SearchResultsActivity.this);
                }  
                fillSearchResults(searchstr);
              }
            }})
       .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
      {
       public void onClick(final DialogInterface dialog, final int which){}})
       .show();  
  }
  

  @Override protected void onResume()
  {
    super.onResume();    
  }
  
  /**
   * The most recent search; each fillSearchResults call cancels it and replaces it.
   */
  AsyncTask<String, Void, Void> searchTask;
  
  private void fillSearchResults(final String searchstr)
  {   
    // cancel(true) marks the old task as cancelled, and the isCancelled checks below then keep its
    // results from reaching the list.
    if (searchTask != null)
      searchTask.cancel(true);
    
    searchTask = new AsyncTask<String, Void, Void>() {
      // Hits are gathered here; the adapter's list is changed only on the UI thread.
      final ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

      @Override protected Void doInBackground(String... searchString) 
      {
        final String s = searchString[0];
        
        // A null or empty query produces no rows; onPostExecute then clears the list, which is how
        // a start without a query shows nothing.
        if (TextUtils.isEmpty(s))
          return null;
        
        Log.v(this.getClass().getSimpleName(), "Searching "+s);
        
        // The first pass is run with true and the second with false; rows collects both in order,
        // so the final list shows first-pass hits followed by second-pass hits. For example, two
        // hits and then three show as two rows and then five.
        List<SearchResult> songs = Main.getSongs().search(SearchResultsActivity.this, s, true);
        
        for(SearchResult song : songs)
        {         
          HashMap<String, Object> row = new HashMap<String, Object>();
          row.put(TITLE, song.title);
          row.put(TEXT, song.displaytext);
          row.put(PATH, song.path);
          rows.add(row);
        }   
        
        if (isCancelled())
          return null;
        // The adapter may only be notified on the UI thread; this shows the first pass before the
        // slower second pass runs, unless a newer search cancelled this one in the meantime.
        final ArrayList<Map<String, Object>> first = new ArrayList<Map<String, Object>>(rows);
        // first is a snapshot, because rows keeps growing on the background thread while this
        // runnable waits for the UI thread.
        SearchResultsActivity.this.runOnUiThread(new Runnable() {
          
          @Override public void run() 
          {
            if (isCancelled())
              return;
            listitems.clear();
            listitems.addAll(first);
            listadapter.notifyDataSetChanged();            
          }
        });
        // The second pass starts without waiting for the posted update, and whichever reaches the
        // UI thread later decides the final list shown.
        songs = Main.getSongs().search(SearchResultsActivity.this, s, false);        
        
        if (isCancelled())
          return null;
        
        for(SearchResult song : songs)
        {         
          HashMap<String, Object> row = new HashMap<String, Object>();
          row.put(TITLE, song.title);
          row.put(TEXT, song.displaytext);
          row.put(PATH, song.path);
          rows.add(row);
        }
        
        return null;
      }
      
      @Override protected void onPostExecute(Void result) 
      {
        // The adapter's list is replaced only by a task that was not cancelled, so results from an
        // older query cannot overwrite those of a newer one.
        if (!isCancelled()) {
          listitems.clear();
          listitems.addAll(rows);
          listadapter.notifyDataSetChanged();
        }
      }      
    }; 
    searchTask.execute(searchstr);
  }

  
  @Override protected void onListItemClick(ListView l, View v, int position, long id) 
  {
    super.onListItemClick(l, v, position, id);

    // The id is used as the list position, which matches the row for this adapter.
    final Map<String, Object> row = getRowItemMap(id);
    // The chosen file is also kept in SongListActivity.selectedPath, and sent to SongViewActivity
    // as the Serializable extra SONGPATH.
    final File path = SongListActivity.selectedPath = (File) row.get(PATH);
    
    Intent intent = new Intent(this, SongViewActivity.class);
    intent.putExtra("SONGPATH", path);    
    startActivityForResult(intent, ACTIVITY_VIEW);
  }
  
  /**
   * The song may have been edited in the viewer, so the current query is run again on any return.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    
    fillSearchResults(searchstr);
  }
  
  private Map<String, Object> getRowItemMap(final long id)
  {
    return (Map<String, Object>) this.getListView().getItemAtPosition((int)id);
  }
  
  @Override protected void onNewIntent(Intent intent) 
  {
    // Only search intents change the query; any other new intent leaves the list as it is.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
    {
      final String query = intent.getStringExtra(SearchManager.QUERY);
      fillSearchResults(query);
      searchstr = query;
    }
    super.onNewIntent(intent);
  } 
  
  @Override public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString(SEARCHSTR, searchstr);    
  }
  
  /**
   * Holder returned by the songs search; only title, displaytext and path are copied into the list
   * rows here.
   */
  public static class SearchResult
  {
    public String title;
    public Spannable displaytext;
    public File path;
    public int selstart;
    public int sellength;
  }

}
