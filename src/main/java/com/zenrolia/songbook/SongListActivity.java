/*
 * Shows the song library as a list filtered by a category chosen from a spinner in the action bar
 * or from a side list, and opens, edits, deletes or copies songs from it. Files, shared text and
 * URIs arrive through intents or the file picker and are turned into songs, PDFs, playlists or
 * font settings on a background task. The same screen starts cloud directory syncs and polls their
 * progress, and switches nearby peer connections on and off. Launched with ADDTOPLAYLIST or ADDTAG
 * extras, it becomes a checkbox picker for one playlist or tag. refresh() is the central rebuild:
 * it reloads Main.getSongs(), then fillCategories() and fillSongList(), and then selects the row
 * named by Prefs.openSongPath or by selectedPath.
 */
package com.zenrolia.songbook;

import static com.zenrolia.songbook.Main.getPrefs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.MenuCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.api.services.drive.Drive;
import com.zenrolia.apprater.AppRater;
import com.zenrolia.songbook.data.AutomaticPlaylist;
import com.zenrolia.songbook.data.Category;
import com.zenrolia.songbook.data.Chord;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.dropbox.DropboxTaskFactory;
import com.zenrolia.songbook.directorysync.files.FilesLogin;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory;
import com.zenrolia.songbook.directorysync.owncloud.NextcloudLogin;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.midi.Midi;
import com.zenrolia.songbook.midi.MidiEvent;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;
import com.zenrolia.util.Register;
import com.microsoft.graph.extensions.IGraphServiceClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SongListActivity extends AppCompatActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning activities
	 * apart by these values.
	 */
	private static final int EDITCATEGORIES_REQUEST = 1;
	private static final int ADDSONG_REQUEST = 2;
	private static final int PREFS_REQUEST = 3;
	private static final int ADDFILE_REQUEST = 5;
	/**
	 * Intent extra keys. Either one switches the screen into picker mode, where rows get
	 * checkboxes and most menu items are hidden.
	 */
	public static final String ADDTOPLAYLIST = "ADDTOPLAYLIST";
	public static final String ADDTAG = "ADDTAG";

	public static File selectedPath; // song to select when the list is shown again
	private ListView songsListView;
	private ListView categoriesListView;
	private SongIndexerAdapter listadapter;
	private Spinner spinnerCategories;
	private ProgressDialog prg = null;
	private DirectorySync dirsync;
	private LicenseChecker mLicenseChecker;
	private PowerManager.WakeLock wakelock;
	private TextView statusView;

	/**
	 * True while the list shows SBCloud trashed files instead of songs. Row clicks then restore a
	 * file, and the options menu holds a single Done item.
	 */
	private boolean restoreTrashedSongs=false;
	/**
	 * Filled by restoreTrashedSongs(); list rows are built from it in the same order, so a row
	 * position indexes this list directly.
	 */
	private List<FileInfo> trashedFiles = new ArrayList<>();
	private boolean coloredList = false; // lists currently use the text colors

	/**
	 * Playlist title or tag name taken from the launching intent; both stay null in normal
	 * browsing mode.
	 */
	private String addToPlaylist;
	private String addTag;
	
	private String filter;  // for filtering list with search view
	
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		coloredList=false;
        // Typing on the hardware keyboard starts a local search, which comes back through
        // onNewIntent as ACTION_SEARCH.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.main);

		Intent intent = getIntent();
		addToPlaylist = intent.getStringExtra(ADDTOPLAYLIST);
		addTag = intent.getStringExtra(ADDTAG);
		categoriesListView = (ListView)findViewById(R.id.categoryList);
		// With the tablet list switched off in Prefs, the view is hidden and the field set to
		// null; from then on a null field is what tells the code to use the spinner instead.
		if(categoriesListView != null && !getPrefs(this).showListsOnTablets) {
			categoriesListView.setVisibility(View.GONE);
			categoriesListView = null;
		}
		songsListView = (ListView)findViewById(android.R.id.list);
		registerForContextMenu(songsListView);
		songsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The trashed-files adapter was built from trashedFiles in the same order, so the
				// clicked position is an index into it. The mode ends only when the restore call
				// reports success.
				if(restoreTrashedSongs) {
					FileInfo fi = trashedFiles.get(position);
					if(SBCloudLogin.instance.restoreTrashedFile(fi, getPrefs().category)) {
						restoreTrashedSongs = false;
						refresh();
					}
				} else {
					// For an ArrayAdapter the row id equals its position, so the cast picks the
					// clicked song. Storing its path in selectedPath lets refresh() select this
					// row again on return.
					Song s = listadapter.getItem((int) id);
					Intent intent = new Intent(SongListActivity.this, SongViewActivity.class);
					intent.putExtra("SONGPATH", s.path);
					selectedPath = s.path;
					startActivity(intent);
				}
			}
		});
		statusView = findViewById(R.id.status);
		mLicenseChecker = Register.createLicenseChecker(this);

		// Phones have no category ListView in the layout, so a Spinner placed as the action bar's
		// custom view takes its place.
		if(categoriesListView == null) { // no ListView for categories
			spinnerCategories = new Spinner(this);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setCustomView(spinnerCategories);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		} else {
			registerForContextMenu(categoriesListView);
		}
		// In picker mode the Up button finishes the activity (android.R.id.home in
		// onOptionsItemSelected) and returns to the caller.
		if(addToPlaylist != null || addTag != null) { // adding songs to a playlist or tag
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout has a category list slot, but the setting and the field disagree after the
		// setting changed. Recreating reruns onCreate with the new choice; returning early skips
		// the rest, because that rerun calls onResume again.
		if (getPrefs(this).showListsOnTablets && categoriesListView == null && findViewById(R.id.categoryList) != null) {
			recreate(); // the category list is needed now
			return;
		}
		if (!getPrefs(this).showListsOnTablets && categoriesListView != null && findViewById(R.id.categoryList) != null) {
			recreate(); // the category list is not needed anymore
			return;
		}
		refresh();
  	    checkPending();

		setMidi();
		// getIntent() keeps the launching intent across resumes. handleShare clears its action, so
		// a shared file is imported once and not again on later resumes.
		Intent intent = getIntent();
		
		String action = intent.getAction();
		
		// Figure out what to do based on the intent type
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// Handle intents with file URI's
			handleShare(intent);
		}
		
		// When this reports true, a dialog offers an immediate sync through sync().
		if (DropboxTaskFactory.onResume(this)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.DropboxConnectedTitle)
			.setMessage(R.string.CloudConnected)
			.setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					sync();
				}
			}).show();
		}

		// A sync backup in the song folder names a platform, but none of the cloud clients is
		// logged in. The stored sync states are cleared, and the user is asked to link that
		// platform again.
		DirectorySync.SyncPlatform platform = DirectorySync.hasBackup(getPrefs(this).songBookPath);
		if(platform != null && !DropboxTaskFactory.isLoggedIn(this) && !GoogleDriveClientFactory.isLoggedIn(this)
				&& !OneDriveClientFactory.isLoggedIn(this) && !NextcloudLogin.isLoggedIn(this) && !FilesLogin.isLoggedIn(this)
				&& !SBCloudLogin.isLoggedIn()) {
			DirectorySync.clearSyncStates(getPrefs(this).songBookPath);
			askLinkWithCloud(platform);
		}
		Prefs prefs=getPrefs(this);
		// coloredList records that colors were applied. Once the setting is switched off, the else
		// branch recreates the activity so the views start again with theme colors.
		if(prefs.colorLists) {
			coloredList=true;
			((View)songsListView.getParent()).setBackgroundColor(prefs.textprefs.backgroundColor);
			songsListView.setBackgroundColor(prefs.textprefs.backgroundColor);
			// The divider uses the text color with alpha 180 of 255, so it shows as a partly
			// transparent line.
			int dividerColor = ColorUtils.setAlphaComponent(prefs.textprefs.color, 180);
			songsListView.setDivider(new ColorDrawable(dividerColor));
			songsListView.setDividerHeight(1);
			songsListView.setHeaderDividersEnabled(true);
			if(categoriesListView!=null) {
				((View)categoriesListView.getParent()).setBackgroundColor(prefs.textprefs.backgroundColor);
				categoriesListView.setBackgroundColor(prefs.textprefs.backgroundColor);
				categoriesListView.setDivider(new ColorDrawable(dividerColor));
				categoriesListView.setDividerHeight(1);
				categoriesListView.setHeaderDividersEnabled(true);
			}
		} else if(coloredList) {
			recreate(); // No more colored, need to reset the colors
		}
    	IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenrolia.songbook.connectionsUpdated");
		// Registered here and unregistered in onPause. The early returns above skip this line,
		// which is why onPause wraps the unregister in a try.
		registerReceiver(nearbyConnectionsUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		// Reconnects on resume when the setting is on but the peer link is down. The stored peer
		// name is used, or the device model if none is set.
		if (Main.getPrefs(this).connectToPeers && !Main.getPeer2Peer(this).isActive()) {
			String peerName = Prefs.peer2peerName;
			if(TextUtils.isEmpty(peerName)) {
                peerName = Build.MODEL;
			}
			startConnectingToNearbyDevices(peerName);
		}
		// Called once directly so the status line is right even if no broadcast arrives.
		onNearbyConnectionUpdate();
	}

	/**
	 * Listens for the app's own connectionsUpdated broadcast and redraws the status line.
	 */
	private final BroadcastReceiver nearbyConnectionsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.zenrolia.songbook.connectionsUpdated")) {
				onNearbyConnectionUpdate();
			}
		}
	};

	/**
	 * Hides the status line when the peer status is empty or null; otherwise shows the status
	 * text.
	 */
	private void onNearbyConnectionUpdate() {
		String status = Main.getPeer2Peer(this).status();
		if(TextUtils.isEmpty(status)) {
			statusView.setVisibility(View.GONE);
		} else {
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(status);
		}
	}

	/**
	 * Builds one dialog with a single neutral button that logs in to the given platform. Platforms
	 * without a branch here get only the cancel button. After login, most branches call sync();
	 * the Dropbox and SBCloud branches only start the login.
	 */
	private void askLinkWithCloud(DirectorySync.SyncPlatform platform) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this)
				.setMessage(R.string.SyncNotConnected);
		
		if(platform == DirectorySync.SyncPlatform.DropboxSync) {
			alert = alert.setNeutralButton(R.string.DropboxConnect, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					DropboxTaskFactory.login(SongListActivity.this);
				}
			});
		}
		
		if(platform == DirectorySync.SyncPlatform.GoogleDriveSync) {
			alert = alert.setNeutralButton(R.string.GoogleDriveConnect, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					GoogleDriveClientFactory.showAlert(SongListActivity.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On error a toast shows the mapped message; on success sync() starts
							// at once.
							GoogleDriveClientFactory.login(SongListActivity.this, (Drive mDriveService, String e, Exception error) -> {
								if(error != null) {
									Toast.makeText(SongListActivity.this, GoogleDriveClientFactory.getError(error), Toast.LENGTH_LONG).show();
								} else {
									sync();
								}
							});
						}
						
					});
				}
			});
		}
		
		if(platform == DirectorySync.SyncPlatform.OneDriveSync) {
			alert = alert.setNeutralButton(R.string.OneDriveConnect, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// The callback calls sync() without checking its error argument.
					OneDriveClientFactory.login(SongListActivity.this, (IGraphServiceClient mDriveService, String e, String error) -> {
						sync();
					});
				}
			});
		}
		
		if(platform == DirectorySync.SyncPlatform.OwnCloudSync) {
			alert = alert.setNeutralButton(R.string.OwnCloudConnect, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					NextcloudLogin.login(SongListActivity.this, new NextcloudLogin.LoginHandler() {									
						@Override
						public void loginSuccess() {
							sync();
						}
					});
				}
			});
		}
		
		if(platform == DirectorySync.SyncPlatform.SBCloud) {
			alert = alert.setNeutralButton(R.string.SBCloud, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					SBCloudLogin.instance.login(SongListActivity.this);
				}
			});
		}

		alert.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		}).show();
	}
	
	/**
	 * Starts the preferences screen with REQUEST_LOGINSBCLOUD. If it comes back with
	 * RESULT_STARTSYNC, onActivityResult starts a sync.
	 */
	private void askLinkSBCloud() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.AskLinkSBCloud)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent prefsActivity = new Intent(SongListActivity.this,PrefsActivity.class);
				prefsActivity.putExtra("REQUEST_LOGINSBCLOUD", "");
				startActivityForResult(prefsActivity, PREFS_REQUEST);				
			}
		}).setNegativeButton(R.string.NotNow, null).show();
	}
	
	/**
	 * Checks in order: a SEND with a stream goes to the file import, a SEND of plain text goes to
	 * handleSendText, and any other intent with a data URI is opened. A shared stream keeps the
	 * current category; a viewed URI does not.
	 */
	private void handleShare(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		
		Log.v(getClass().getSimpleName(), "Action "+action+" type "+type);
		if (Intent.ACTION_SEND.equals(action) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) { // a shared file
			openURIInBackground((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), true, true);
		} else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
			handleSendText(intent.getStringExtra(Intent.EXTRA_TEXT));
		} else if(intent.getData() != null) { // Handle other intents with a data URI
			openURIInBackground(intent.getData(), false, true);
			// Clearing the data and the stored intent's action stops onResume from importing the
			// same item again.
			intent.setData(null);
		}
		getIntent().setAction(null);
	}	
	
	/**
	 * Handle incoming shared text, either a web address or the text of a song
	 * @param sharedText
	 */
	private void handleSendText(String sharedText) {
		if (sharedText != null) {
			// The prefix test also matches https addresses; such text is loaded as a web page
			// instead of being stored as song text.
			if (sharedText.startsWith("http")) {  // web page
				Uri uri = Uri.parse(sharedText);
				if (uri != null) {
					openURIInBackground(uri, false, true);
				}
			} else {
				// Plain text becomes a new song in the active category. A null path makes save()
				// pick a new file, and openSongPath makes refresh() select and open that song.
				Song song = new Song();
				song.text = sharedText;
				song.refreshTitleSubtitle();
				song.category = getPrefs(this).category; // new song in the active category
				song.path = null; // not saved yet
				song.save(this);
				getPrefs(this).openSongPath = song.path;
				refresh();
			}
		}
	}

	/**
	 * Open the given URI in background including server access etc.
	 * @param uri
	 * @param keepCategory
	 * @param open open song if opened
	 */
	private void openURIInBackground(final Uri uri, final boolean keepCategory, final boolean open) {
		// openURI may do network and file work, so it runs off the UI thread. The list refresh or
		// the failure toast is posted back to the UI thread.
		AsyncTask<Uri, Void, Void> loadUri = new AsyncTask<Uri, Void, Void>() {
			@Override
			protected Void doInBackground(Uri... uris) {
				boolean ok = openURI(uris[0], keepCategory, open);
				if(ok) {
					SongListActivity.this.runOnUiThread (new Runnable(){
						public void run(){
							refresh();
						}
					});
				} else {
					SongListActivity.this.runOnUiThread (new Runnable(){
						public void run(){
							Toast.makeText(SongListActivity.this, R.string.FileNotSupported, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return null;
			}
		};
		loadUri.execute(uri);
	}

	/**
	 * Open the given URI, called from background task
	 * @param uri
	 * @param keepCategory
	 * @param open open song if opened
	 * @return true if URI was converted to a song
	 */
	private boolean openURI(Uri uri, boolean keepCategory, boolean open) {
		// songbook:/show?<url-encoded reference> opens a matching existing song. This branch never
		// imports anything and returns true only when the song was found.
		if(uri.getScheme() != null && uri.getScheme().equals("songbook")) {
			if(uri.getPath() != null && uri.getPath().equals("/show") && !TextUtils.isEmpty(uri.getQuery())) {
				try {
					String titleSubtitle = URLDecoder.decode(uri.getQuery(), "UTF8");
					Song song = new Song();
					song.setFromTitleSubtitleReference(titleSubtitle);
					song = Main.getSongs().findSong(song);

					if(song != null) {
						Intent intent = new Intent(this, SongViewActivity.class);
						intent.putExtra("SONGPATH",  song.path);
						startActivity(intent);
						return true;
					}
				} catch(UnsupportedEncodingException e) {}
			}
			Log.v(getClass().getSimpleName(), "Could not open "+uri);
			return false;
		}
		
		String data;
		String filename = uri.getLastPathSegment();
		// Remote PDFs are written into the root of the song folder, whatever keepCategory says.
		// Any other remote file is read as text.
		if(uri.getScheme() != null && uri.getScheme().startsWith("http")) {
			if(filename != null && filename.toLowerCase(Locale.US).endsWith(".pdf")) {
				File out = new File(getPrefs(this).songBookPath, fileNameOnly(filename));
				if(copyRemoteBinaryURI(uri, out)) {
					if(getPrefs(this).supportPDF && open)
						getPrefs(this).openSongPath = out;
					return true;
				} else {
					return false;
				}
			}
			data = downloadRemoteURI(uri);
		} else {
			// The last path segment of a content URI need not carry the file name, so the
			// provider's display name is used to find the extension.
			if(uri.getScheme() != null && uri.getScheme().equals("content")) {
				filename = getContentName(getContentResolver(), uri);	
			}
			if(filename != null && filename.toLowerCase(Locale.US).endsWith(".pdf")) {
				File songBookPath = getPrefs(SongListActivity.this).songBookPath;
				// A local file keeps the active category by going into that category's subfolder.
				// An empty or null category leaves it in the root.
				if(keepCategory && getPrefs(this).category != null && getPrefs(this).category.length() != 0) {
					songBookPath = new File(songBookPath, getPrefs(this).category);
				}
				File out = new File(songBookPath, fileNameOnly(filename));

				if(copyLocalBinaryURI(uri, out)) {
					if(getPrefs(this).supportPDF && open)
						getPrefs(this).openSongPath = out;
					return true;
				} else
					return false;
			}
			
			data = openLocalURI(uri);				
		}
		if (data != null) {
			// The content display name is fetched again here because the http branch also reaches
			// this point. There the name stays the URL's last segment.
			if(uri.getScheme() != null && uri.getScheme().equals("content")) {
				filename = getContentName(getContentResolver(), uri);	
			}
			// The extension picks the import: .lst becomes a playlist, .songbookfontsettings
			// becomes imported layout settings, and anything else becomes a song text.
			if(filename != null && filename.toLowerCase(Locale.US).endsWith(".lst")) { // import texts for playlist
				Playlist playlist = new Playlist();
				playlist.refresh(data);
				playlist.save(this);
				// and activate it
				getPrefs(this).playlist = playlist.title;
				// The new playlist becomes the active one, and the playlist screen is started on
				// the UI thread, since this runs on the background task.
				getPrefs(this).save(SongListActivity.this);	
				// Invoke PlaylistActivity
				runOnUiThread (new Runnable(){
					public void run(){
						startActivity(new Intent(SongListActivity.this, PlaylistActivity.class));
					}
				});
			} else if(filename != null && filename.toLowerCase(Locale.US).endsWith(".songbookfontsettings")) { // settings file
				// Copied into a final local so the UI-thread Runnable can read it.
				final String text = data;
				runOnUiThread (new Runnable(){
					public void run(){
						if(PrefsActivity.importLayout(getApplicationContext(), text)){
							Toast.makeText(getApplicationContext(), R.string.FontSettingsImported, Toast.LENGTH_LONG).show();
							Log.d(getClass().getSimpleName(), "imported songbook font settings");
						} else {
							Toast.makeText(getApplicationContext(), R.string.FontSettingsNotImported, Toast.LENGTH_LONG).show();
						}
					}
				});
				
			} else {
				Song song = new Song();
				song.text = data;
				song.refreshTitleSubtitle();
				// Without keepCategory the song keeps whatever category refreshTitleSubtitle and
				// the Song defaults gave it.
				if(keepCategory)
					song.category = getPrefs(this).category; 
                song.save(this);
				// open song
				if(open)
					getPrefs(this).openSongPath = song.path;
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes any directory part, so a name such as a/b/song.pdf gives song.pdf and the file lands
	 * directly in the target folder.
	 */
	private static String fileNameOnly(String name) {
		return name == null ? null : new File(name).getName();
	}

	/**
	 * Asks the resolver for the DISPLAY_NAME column of the first row. Any failure, including a
	 * null cursor, is logged and returns null.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri){
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if(idx >= 0)
				return cursor.getString(idx);
		} catch (Exception e) {
			Log.e("getContentName", "Cannot get filename for "+uri+": ", e);
		} finally {
			if(cursor != null)
			  cursor.close();
		}
	  return null;
	}
	
	/**
	 * Reads the whole stream as text through Util's encoding guess. Null is returned when opening
	 * or reading fails.
	 */
	private String openLocalURI(Uri uri) {
		InputStream in = null;
		String data = null;
		try {
			in = getContentResolver().openInputStream(uri);
			data =  Util.readInputStreamWithGuessedEncoding(in);
		} catch(Exception e) {
			Log.e("uri", "No data from "+uri, e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
			}
		}
		return data;
	}

	/**
	 * Copy the local binary URI to the given path
	 * @param uri source uri
	 * @param out output path
	 * @return true if successful
	 */
	private boolean copyLocalBinaryURI(Uri uri, File out) {
		// A file picked from inside the song folder can resolve to the target itself; copying it
		// would truncate the file before reading it. Such a call reports success without touching
		// the file.
		if(uri.getPath().equals(out.getAbsolutePath())) {
			Log.e(getClass().getSimpleName(), "Do not copy file on itself");
			return true;
		}
		
		InputStream in = null;
		OutputStream os = null;
		byte[] buf = new byte[1000];
		try {
			in = getContentResolver().openInputStream(uri);
			os = new BufferedOutputStream(new FileOutputStream(out));
			int len=0;
			// Copies in 1000-byte chunks until read returns zero or -1 at end of stream.
			do {
				len = in.read(buf);
				if(len > 0) {
					os.write(buf, 0, len);
				}
			} while(len>0);
			return true;
		} catch(Exception e) {
			Log.e("uri", "No data from "+uri, e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
			}
			if(os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
			}
		}
		return false;
	}
	
	/**
	 * Copy the remote binary URI to the given path
	 * @param uri source uri
	 * @param out output path
	 * @return true if successful
	 */
	private boolean copyRemoteBinaryURI(Uri uri, File out) {
		InputStream is = null;
		OutputStream os = null;
		byte[] buf = new byte[1000];
		try {
			// The connect timeout is 10000 ms, so an unreachable host fails after about ten
			// seconds and the method returns false.
			URL url = new URL(uri.toString());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			is = new BufferedInputStream(con.getInputStream());
			os = new BufferedOutputStream(new FileOutputStream(out));
			int len=0;
			do {
				len = is.read(buf);
				if(len > 0) {
					os.write(buf, 0, len);
				}
			} while(len>0);
			return true;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Error downloading "+uri, e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
			}
			if(os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the response as UTF-8 line by line, ending each line with a newline. Null means the
	 * download failed.
	 */
	private String downloadRemoteURI(Uri uri) {
		InputStream is = null;
		try {
			URL url = new URL(uri.toString());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			is = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"), 4096);
			
			StringBuilder s = new StringBuilder();
			String line = null;
			while(true) {
				line = reader.readLine();
				// The size check runs before a line is appended. With 31990 characters read, one
				// more line is still added, so the result can go past 32000 by up to one line.
				if(line == null || s.length() >= 32000)
					break;
				s.append(line).append("\n");
			}
			reader.close();
			return s.toString();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Error downloading "+uri, e);
		} finally {
			if(is != null)
				try {
					is.close();
				} catch (IOException ex) {
					Log.v("uri", ex.getLocalizedMessage());
				}
		}
		return null;
	}

    @Override
	protected void onPause() {
    	if(prg != null && prg.isShowing()){
    		prg.dismiss();
    	}
    	prg = null;
    	if(dirsync != null)
    		dirsync.cancel();
    	dirsync = null;
    	// onResume can return before registering the receiver (the recreate paths), and
    	// unregistering an unknown receiver throws, so the error is only logged.
    	try {
			unregisterReceiver(nearbyConnectionsUpdateReceiver);
		}catch(Exception e) {
			Log.e(getClass().getSimpleName(), "cannot unregister received", e);
		}
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In restore mode the menu holds one Done item. It reuses the restoreTrashedSongs id, so
		// selecting it toggles the mode off again.
		if(restoreTrashedSongs) {
			menu.add(0, R.id.restoreTrashedSongs, 0, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.main, menu);
		Util.colorMenu(this,  menu);
		// Only picker mode wires the in-place search view. Its queries set filter and rebuild the
		// list instead of opening the search results screen.
		if(addToPlaylist != null || addTag != null) {
			SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			MenuItem searchItem = menu.findItem(R.id.searchInPlace);
			SearchView searchView = (SearchView)searchItem.getActionView();
			searchView.setIconified(true);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnCloseListener(new SearchView.OnCloseListener(){

				@Override
				public boolean onClose() {
					// Closing the search view drops the filter so the full category shows again.
					filter = null;
					fillSongList();
					return false;
				}			
			});
			searchView.setOnQueryTextListener(searchQueryListener);
		}
		return true;
	}
	
	/**
	 * Refilters on submit and on every text change.
	 */
	private SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			filter = query;
			fillSongList();
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			filter = newText;
			fillSongList();
			return false;
		}
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(restoreTrashedSongs)
			return super.onPrepareOptionsMenu(menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
		// The register item is hidden once the app counts as registered.
		if(Register.isRegistered(this)) {
			menu.findItem(R.id.register).setVisible(false);
		}
		// Checks the radio item that matches the stored sort order, so the menu shows the current
		// choice.
		switch(getPrefs(this).sort) {
		case SORT_BYKEY:
			menu.findItem(R.id.sortByKey).setChecked(true);
			break;
		case SORT_BYSUBTITLE:
			menu.findItem(R.id.sortBySubtitle).setChecked(true);
			break;
		case SORT_BYTITLE:
			menu.findItem(R.id.sortByTitle).setChecked(true);
			break;
		case SORT_BYDATE:
			menu.findItem(R.id.sortByDate).setChecked(true);
			break;
		}
		// Sync items appear only for platforms that are logged in. Restoring trash needs an
		// SBCloud login and a single category, not the all-categories view.
		if(addToPlaylist == null && addTag == null) {
			menu.findItem(R.id.syncdropbox).setVisible(DropboxTaskFactory.isLoggedIn(this));
			menu.findItem(R.id.syncgoogledrive).setVisible(GoogleDriveClientFactory.isLoggedIn(this));
			menu.findItem(R.id.synconedrive).setVisible(OneDriveClientFactory.isLoggedIn(this));
			menu.findItem(R.id.syncowncloud).setVisible(NextcloudLogin.isLoggedIn(this));
			menu.findItem(R.id.syncfiles).setVisible(FilesLogin.isLoggedIn(this));
			menu.findItem(R.id.syncsbcloud).setVisible(SBCloudLogin.isLoggedIn());
			menu.findItem(R.id.restoreTrashedSongs).setVisible(SBCloudLogin.isLoggedIn() && getPrefs().category != Category.ALL_CATEGORIES);
		} else { // when adding songs to playlist or tag we only show 'sort' items
			// Picker mode hides every item except sort and the in-place search.
			for(int i=0; i<menu.size(); i++) {
				MenuItem mi = menu.getItem(i);
				if(mi.getItemId() != R.id.sort)
					mi.setVisible(false);
				if(mi.getItemId() == R.id.searchInPlace)
					mi.setVisible(true);
			}
			
		}
		if(addToPlaylist == null && addTag == null) { // the pickers keep only 'sort' and the search
		boolean hasGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		// Play together needs Google Play services and Android Q or later. The option to ignore
		// modified songs shows only while peers are connected.
		menu.findItem(R.id.playtogether).setChecked(getPrefs(this).connectToPeers).setVisible(hasGooglePlayServices && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
		menu.findItem(R.id.ignoreModifiedSongs).setChecked(!getPrefs(this).updateSongsFromPeers).setVisible(getPrefs(this).connectToPeers);
		// New songs cannot be added to a read-only category, so the add item is hidden there.
		menu.findItem(R.id.add).setVisible(!Main.getSongs().isReadonlyCategory(getPrefs().category));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.newSong:
			newSong();
			return true;
		case R.id.addFiles:
			addFile();
			return true;
		case R.id.help:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+getString(R.string.www)+"/songbook/android")));
			return true;
		case R.id.prefs:
			Intent prefsActivity = new Intent(this,PrefsActivity.class);
			startActivityForResult(prefsActivity, PREFS_REQUEST);
			return true;			
		case R.id.chords:
			startActivity(new Intent(this, ChordListActivity.class));
			return true;
		case R.id.syncdropbox:
		case R.id.syncfiles:
		case R.id.synconedrive:
		case R.id.syncowncloud:
		case R.id.syncsbcloud:
			sync();
			return true;
		case R.id.tags:
			startActivity(new Intent(this, TaglistActivity.class));
			return true;
		case R.id.playlists:
			startActivity(new Intent(this, PlaylistActivity.class));
			return true;
		case R.id.syncgoogledrive:
			GoogleDriveClientFactory.showAlert(this, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sync();
				}
			});
			return true;
		case R.id.restoreTrashedSongs:
			restoreTrashedSongs(getPrefs().category);
			return true;
		case R.id.samplesong:
			openSampleSong();
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.sortByKey:
			// Each sort choice is saved in Prefs before the list is rebuilt, so indexNameForSong
			// and getView read the new order.
			getPrefs(this).sort = Prefs.SortType.SORT_BYKEY; getPrefs(this).save(SongListActivity.this); refresh();
			return true;
		case R.id.sortBySubtitle:
			getPrefs(this).sort = Prefs.SortType.SORT_BYSUBTITLE; getPrefs(this).save(SongListActivity.this); refresh();
			return true;
		case R.id.sortByTitle:
			getPrefs(this).sort = Prefs.SortType.SORT_BYTITLE; getPrefs(this).save(SongListActivity.this); refresh();
			return true;
		case R.id.sortByDate:
			// Date sorting restarts the whole activity instead of calling refresh().
			getPrefs(this).sort = Prefs.SortType.SORT_BYDATE; getPrefs(this).save(SongListActivity.this); restart();
			return true;
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			return true;
		case R.id.playtogether:
			togglePlayTogether();
			return true;
		case R.id.ignoreModifiedSongs:
			// The menu item is checked when updates are off, so flipping the preference flips its
			// check mark.
			getPrefs(this).updateSongsFromPeers = !getPrefs(this).updateSongsFromPeers;
			getPrefs(this).save(this);
			return true;
		case R.id.search:
			startSearch();
			return true;
		case R.id.internetSearch:
			startActivity(new Intent(this, InternetSearchActivity.class));
			return true;
		case R.id.searchInPlace:
			return true; // handled by the search view
		case R.id.about:
			new AboutFragment().show(getSupportFragmentManager(), "dialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests only the permissions that apply to the running SDK level: location up to S_V2,
	 * Bluetooth scan, connect and advertise from S, and nearby Wi-Fi from TIRAMISU.
	 */
	private ArrayList<String> notGrantedPermissions() {
		ArrayList<String> notGranted=new ArrayList<String>();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.S
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.BLUETOOTH_ADVERTISE);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.BLUETOOTH_CONNECT);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.BLUETOOTH_SCAN);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.NEARBY_WIFI_DEVICES);
		}
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			notGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		return notGranted;
	}

	private boolean hasNearbyPermisions() {
		return notGrantedPermissions().size() == 0;
	}

	/**
	 * Shares the value 1 with EDITCATEGORIES_REQUEST. Permission results and activity results come
	 * through different callbacks, so the two do not clash.
	 */
	private final int NEARBY_PERMISSIONS_REQUEST=1;
	private void requestNearbyPermissions() {
		ArrayList<String> notGranted = notGrantedPermissions();
		if(notGranted.size() == 0)
			return;
		Log.v(getClass().getSimpleName(), "Requesting missing Nearby permissions "+notGranted);
		ActivityCompat.requestPermissions(this, notGranted.toArray(new String[notGranted.size()]), NEARBY_PERMISSIONS_REQUEST);
	}
	
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		switch (code) {
		case NEARBY_PERMISSIONS_REQUEST:
			// togglePlayTogether reset connectToPeers to false before asking, so calling it again
			// now turns peers on and opens the name dialog.
			if (hasNearbyPermisions()) {
				togglePlayTogether();
			} else {
				Log.d(getClass().getSimpleName(), "Permissions for Nearby API not granted: "+TextUtils.join(",", notGrantedPermissions()));
				Toast.makeText(this, "Permissions for Nearby API not granted", Toast.LENGTH_LONG).show();
			}
			break;
		default:
		}
	}	
	
	/**
	 * Flips connectToPeers. Turning it on needs every nearby permission; without them the flag is
	 * reverted and the permissions requested. The peer name falls back from the saved peer name to
	 * the current user to the device model and is confirmed in a dialog.
	 */
	private void togglePlayTogether() {
		final Prefs prefs = getPrefs(this);
		prefs.connectToPeers = !prefs.connectToPeers;
		if(prefs.connectToPeers) {
			if(!hasNearbyPermisions()) {
				prefs.connectToPeers = false;
				requestNearbyPermissions();
				return;
			}
			String peerName = Prefs.peer2peerName;
			if(TextUtils.isEmpty(peerName)) {
				peerName = Prefs.currentUser;
			}
			if(TextUtils.isEmpty(peerName)) {
				peerName = Build.MODEL;
			}
			EditText edit = new EditText(this);
			edit.setText(peerName);
			
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.UniquePeer2PeerUser)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Prefs.peer2peerName = edit.getText().toString();
						getPrefs(SongListActivity.this).save(SongListActivity.this);
						// An empty name leaves the peers off, so a connection never starts without
						// a name.
						if(!TextUtils.isEmpty(Prefs.peer2peerName)) {
							startConnectingToNearbyDevices(Prefs.peer2peerName);
						} else {
							prefs.connectToPeers = false; // disable again if no user name is given
						}
					}
				}).create();
			
			// The EditText gets a 10 dp inset on each side inside the dialog.
			int p = Util.dp(this, 10);
			dialog.setView(edit, p, p, p, p);
			dialog.show();
			edit.requestFocus();
		} else {
			stopConnectingToNearbyDevices();
		}
	}

	private void startConnectingToNearbyDevices(String nearbyName) {
		// The application context is used, so the peer connection is not tied to this activity's
		// lifetime.
		Main.getPeer2Peer(getApplicationContext()).connect(nearbyName);
	}

	private void stopConnectingToNearbyDevices() {
		Main.getPeer2Peer(getApplicationContext()).disconnect();
	}
	
	private void setMidi() {
		// The MIDI object is created at most once while Main.midi stays set. The MIDI preference
		// must be on. Its handler treats the received string as a file path and opens that song
		// only if the file exists.
		if(Main.midi == null && getPrefs(this).midi) {
			Main.midi = new Midi(this);
			Main.midi.midiEventHandler = new Midi.MidiEventHandler() {
				@Override
				public void onMidiSongSelected(String songTitle) {
					File f = new File(songTitle);
					if(f.exists()) {
						Intent intent = new Intent(SongListActivity.this, SongViewActivity.class);
						// SINGLE_TOP reuses a SongViewActivity already on top instead of stacking
						// another one.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("SONGPATH",  f);
						startActivity(intent);
					}
				}
			};
			Main.midi.indexSongs(Main.getSongs().allCategory.songs);
		}
	}
	
	private void openSampleSong() {
		// A null file means the sample could not be copied into the song folder; the toast points
		// the user to the folder setting.
		File file = Main.getSongs().copySampleSong(this);
		if(file != null) {
			Song song = new Song();
			song.path = file;
			song.refresh();

			// The category is switched to all songs so the sample shows in the list wherever it
			// was placed.
			getPrefs().category = Category.ALL_CATEGORIES; // show all songs
			Intent intent = new Intent(this, SongViewActivity.class);
			intent.putExtra("SONGPATH",  song.path);
			startActivity(intent);
		} else {
			Toast.makeText(this, "Cannot copy sample song, check song directory in Settings", Toast.LENGTH_LONG).show();
		}
	}
	
	private void startSearch() {
		startActivity(new Intent(this, SearchResultsActivity.class));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Log.v("SongBook", "Search");
			String query = intent.getStringExtra(SearchManager.QUERY);
				// start SearchResultsActivity
			Intent search = new Intent(this, SearchResultsActivity.class);
			search.putExtra("searchstr", query);
			startActivity(search);
		}
		String action = intent.getAction();
		
		// Figure out what to do based on the intent type
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// Handle intents with file URI's
			handleShare(intent);
		}
		
		super.onNewIntent(intent);
	}
	
	private void restart() {
		// Finishing and starting the same intent builds a fresh instance of the activity.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	private void selectListItem(final int pos) {
		// Posted so the selection is applied after the list has taken the new adapter.
		songsListView.post(new Runnable() {
		     @Override
		     public void run() {
		    	 songsListView.setSelection(pos);
		     }
		});
	}

	/**
	 * listFiles returns null when the path is not a readable directory, which also counts as
	 * initial.
	 */
	private boolean songDirIsInitial() {
		File[] files = getPrefs().songBookPath.listFiles();
		return files == null || files.length == 0;
	}

	private void refresh() {
		// Rebuilds the menu, makes sure the song folder exists and is writable, then either offers
		// to move a legacy folder or reloads songs and fills both lists. Afterwards it selects the
		// row for openSongPath or selectedPath.
		supportInvalidateOptionsMenu();
		long time = System.currentTimeMillis();
		File songbookDir = getPrefs().songBookPath;

		// mkdirs is true only when the folder was just created. An empty folder with no stored
		// songBookPath preference is treated the same way, so a first start gets a sample song.
		if (songbookDir.mkdirs() || (songDirIsInitial() && PreferenceManager.getDefaultSharedPreferences(this).getString("songBookPath",null)==null)) {
			Main.getSongs().copySampleSong(this);
		}
		// A missing or read-only folder leaves the song list empty and disables the category
		// spinner.
		if(!songbookDir.exists() || !songbookDir.canWrite()) { // permission problems?
			if (spinnerCategories != null)
				spinnerCategories.setEnabled(false);
			songsListView.setAdapter(null);
			new AlertDialog.Builder(this).setMessage(R.string.NoSongDirectory).show();
		} else { // all good
			if(Prefs.isLegacySongBookDirectory(songbookDir)) {
				File newDir = Prefs.defaultSongBookDirectory();
				// Paths are shown relative to primary storage. With primary storage at
				// /storage/emulated/0, the folder /storage/emulated/0/SongBook is shown as
				// /SongBook.
				String oldShort = songbookDir.getPath();
				String primaryStoragePath = Environment.getExternalStorageDirectory().getPath();
				if(oldShort.startsWith(primaryStoragePath)) {
					oldShort = oldShort.substring(primaryStoragePath.length());
				}
				String newShort = newDir.getPath();
				if(newShort.startsWith(primaryStoragePath)) {
					newShort = newShort.substring(primaryStoragePath.length());
				}
				final String msg = getString(R.string.MoveSongDirectory, oldShort, newShort);
				final String newShortFinal = newShort;
				new AlertDialog.Builder(this).setMessage(msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moveFilesFromLegacy(songbookDir, newDir, newShortFinal);
						}
					}).show();
			} else {
				int topIndex = songsListView.getFirstVisiblePosition();
				
				if (spinnerCategories != null)
					spinnerCategories.setEnabled(true);
				// Songs are reloaded before the category list is built, since category titles and
				// counts come from this data.
				Main.getSongs().refresh(SongListActivity.this); // load all titles
				fillCategories();
				fillSongList();
			}
		}
		Log.v(getClass().getSimpleName(), "refresh after fill song list "+(System.currentTimeMillis()-time)+" ms");
		Register.showNag(this, mLicenseChecker);

		// An import set openSongPath. The row is selected and the song opened, then the field is
		// cleared so the next refresh does not open it again.
		if(getPrefs(this).openSongPath != null) { // open song after import
			// find song in list and select it
			for(int pos=0; listadapter != null && pos<listadapter.getCount(); pos++) {
				Song s = listadapter.getItem(pos);
				if(s.path.equals(getPrefs(this).openSongPath)) {
					selectListItem(pos);
					break;
				}
			}
			
			Intent intent = new Intent(this, SongViewActivity.class);
			intent.putExtra("SONGPATH",  getPrefs(this).openSongPath);
			startActivity(intent);
			
			getPrefs(this).openSongPath = null; // now it is open and selected

		} else if(selectedPath != null) {
			// select the song
			int selected=-1;
			for(int pos=0; listadapter != null && pos<listadapter.getCount(); pos++) {
				Song s = listadapter.getItem(pos);
				if(s.path.equals(selectedPath)) {
					selected = pos;
					break;
				}
			}
			if(selected>=0) {
				Log.v("SongBook", "Selecting item "+selected);
				selectListItem(selected);
			}
			selectedPath = null;
		}
		
		long delay = (System.currentTimeMillis()-time);
		Log.v(getClass().getSimpleName(), "refresh songs took "+delay+" ms");
		
		// A large library (over 500 songs) triggers AppRater's review request.
		if(Main.getSongs().allCategory.songs.size() > 500)
			AppRater.requestReview(this);
	}
	
	private void checkPending() {
		// The SBCloud check runs on a new thread, and the dialog is posted to the UI thread. The
		// dialog shows at most once per local calendar day. When nothing is pending, the stored
		// date is removed, so the next pending state warns at once.
		if(SBCloudLogin.isLoggedIn()) {
			new Thread() {
				public void run() {
					if(SBCloudLogin.instance.checkPending()) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SongListActivity.this);
						long lastShown = prefs.getLong("lastPendingWarning", 0);
						
						if(lastShown > 0) {
							Instant instant = Instant.ofEpochMilli(lastShown);
							LocalDate lastShownDay = instant.atZone(ZoneId.systemDefault()).toLocalDate();
							// A warning already shown earlier on the same local date ends the
							// thread here.
							if(lastShownDay.equals(LocalDate.now())) {
								return; // do not show today again
							}
						}
						PreferenceManager.getDefaultSharedPreferences(SongListActivity.this)
							.edit().putLong("lastPendingWarning", System.currentTimeMillis()).apply();
						
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog d = new AlertDialog.Builder(SongListActivity.this).setTitle("SongBook Cloud")
									.setMessage(R.string.SBCloudPending)
									.setPositiveButton(R.string.Open, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											String url = "https://vendor.example/songbook/cloud";
											Log.v("SongBook", "opening "+url);
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
										}
									}).setNegativeButton(R.string.NotNow, null).create();
								
								// The dialog is closed only by its buttons, not by a touch outside
								// it.
								d.setCanceledOnTouchOutside(false);
								d.show();							
							}
						});
					} else {
						PreferenceManager.getDefaultSharedPreferences(SongListActivity.this)
							.edit().remove("lastPendingWarning").apply();
					}
				}
			}.start();
		}
	}
	
	
	private void moveFilesFromLegacy(final File srcDir, final File targetDir, final String title) {
		// songBookPath moves to the new folder only after the copy returns. On an exception the
		// old path stays and the message is shown.
		prg = new ProgressDialog(this);
			
		prg.setTitle(getString(R.string.MovingSongs, title)+targetDir);
		// The dialog cannot be cancelled, since no code here stops the copy thread.
		prg.setCancelable(false);
		prg.show();
		
		// The copy runs on a background thread and reports back on the UI thread. cancelCopy is
		// reset first so that an earlier cancel does not stop this copy.
		new Thread(new Runnable() {
			public void run() {
				try {
					Util.cancelCopy = false;
					final int count = Util.copyDirectory(srcDir, targetDir, true);
					Log.v("move", "moved "+count+" files/dirs to "+targetDir);
					SongListActivity.this.runOnUiThread (new Runnable(){
						public void run(){
							getPrefs().songBookPath = targetDir;
							getPrefs().save();
							if(prg != null) // onPause may have closed it during the copy
								prg.dismiss();
							refresh();
							// A count of zero means nothing was copied, so no moved toast is
							// shown.
							if(count != 0) {
								Toast.makeText(SongListActivity.this, getString(R.string.SongsMoved, title), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (final Exception e) {
					SongListActivity.this.runOnUiThread (new Runnable(){
						public void run(){
							if(prg != null) // onPause may have closed it during the copy
								prg.dismiss();
							Toast.makeText(SongListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	final Handler handler = new Handler();

	private void addFile() {
		// The picker allows several documents; onActivityResult reads them from ClipData, or from
		// getData when only one came back.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, ADDFILE_REQUEST);
	}

	private void newSong() {
		Intent intent = new Intent(this, SongEditActivity.class);
		// The editor gets the active category as its default. ADDSONG_REQUEST makes
		// onActivityResult select the new song's path.
		intent.putExtra("DEFAULTCATEGORY", getPrefs(this).category);
		startActivityForResult(intent, ADDSONG_REQUEST);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();   

		// In restore-trashed mode the rows are trashed file names, not songs: no song menu.
		if(v == songsListView && !restoreTrashedSongs) {
			inflater.inflate(R.menu.main_context, menu);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Song song = listadapter.getItem(info.position);
			menu.setHeaderTitle(song.getTitle());
			
			// PDF songs cannot be edited or duplicated as text, so those items are removed.
			if(song instanceof PDFSong) {
				menu.removeItem(R.id.edit);
				menu.removeItem(R.id.duplicate);
			}
			// Read-only categories lose delete and file versions. File versions also need an
			// SBCloud login.
			if(song == null || Main.getSongs().isReadonlyCategory(song.category)) {
				menu.removeItem(R.id.delete);
			}
			if(!SBCloudLogin.isLoggedIn() || song == null || Main.getSongs().isReadonlyCategory(song.category)) {
				menu.removeItem(R.id.fileVersions);				
			}
		} else if(v == categoriesListView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only real categories get a menu; the all-categories, unfiled and edit entries get
			// none.
			if(isRealCategoryFromList(info.position)) {
				inflater.inflate(R.menu.category_context, menu);
				menu.setHeaderTitle(getCategoryFromList(info.position));
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is a row in whichever list opened the menu: songs for the song items,
		// categories for the category items.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case R.id.delete:
			deleteSong(info.position);
			return true;
		case R.id.edit:
			editSong(info.position);
			return true;
		case R.id.search:
			onSearchRequested();
			return true;
		case R.id.changeCategory:
			changeCategory(info.position);
			return true;
		case R.id.fileVersions:
			fileVersions(info.position);
			return true;
		case R.id.duplicate:
			duplicateSong(info.position);
			return true;
		case R.id.addToPlaylist:
			addSongToPlayList(info.position);
			return true;
		case R.id.createPlaylistFromCategory:
			createPlaylist(getCategoryFromList(info.position));
			return true;
		case R.id.renameCateory:
			addOrRenameCategory(getCategoryFromList(info.position));
			return true;
		case R.id.deleteCategory:
			deleteCategory(getCategoryFromList(info.position));
			return true;
			}
		return super.onContextItemSelected(item);
	}
	
	public void sync() {
		// Any running sync is cancelled first. The new sync object comes through a callback, which
		// hands it to startDirectorySync.
		Log.v("SongBook", "Syncing "+Songs.getSongBookPath());
	
		if(dirsync != null) {
			dirsync.cancel();
		}
		DirectorySync.createDirectorySync(getPrefs(this).songBookPath, true, (DirectorySync newDirSync) -> {
			startDirectorySync(newDirSync);
		});
	}
	
	private void startDirectorySync(DirectorySync newDirSync) {
		dirsync = newDirSync;
		// Keep-screen-on is cleared on the cancel path, the finished path and after onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		dirsync.setupProgressDialog(progressDialog);
		
		// The timer runs on its own thread every 500 ms after a 500 ms delay. It reads dirsync
		// directly and hands UI work to runOnUiThread.
		final Timer timer = new Timer("Directory Sync");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				if(dirsync!=null)
					dirsync.cancel();
				timer.cancel();
				refresh();
				Main.refreshCurrentInstrument(SongListActivity.this);
				progressDialog.dismiss();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		progressDialog.show();
		// Started before the polling, which would otherwise find a sync with no steps yet finished.
		dirsync.sync();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(dirsync==null) {
					// The sync finished or onPause cancelled it: its dialog and keep-screen-on go too.
					timer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
					return;
				}
				Log.d(getClass().getSimpleName(), "Progress "+dirsync.progress().percentage());
				// The sync progress is treated as a fraction and scaled by the dialog maximum; 0.5
				// with a maximum of 100 shows 50.
				progressDialog.setProgress((int)(dirsync.progress().percentage()*progressDialog.getMax()));
				if(dirsync.progress().isFinished()) {
					final String error = dirsync.progress().error;
					// Clearing dirsync at once means a later tick, or a later onPause, does not
					// handle the finished sync a second time.
					dirsync = null;
					Log.d(getClass().getSimpleName(), "Done.");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timer.cancel();
							refresh();
							Main.refreshCurrentInstrument(SongListActivity.this);
							if(error != null) {
								Toast.makeText(SongListActivity.this, getString(R.string.SyncError, error), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(SongListActivity.this, R.string.SyncDone, Toast.LENGTH_LONG).show();
							}
							progressDialog.dismiss();
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
				}
			}
		}, 500, 500);
	}

	
	private void restoreTrashedSongs(String category) {
		// A toggle: the first call enters restore mode and loads the category's trashed files, the
		// second returns to the song list. The trash list is fetched on the calling thread.
		restoreTrashedSongs = !restoreTrashedSongs;
		invalidateOptionsMenu();
		if(restoreTrashedSongs) {
			trashedFiles = SBCloudLogin.instance.getTrashedFiles(category);
		}
		fillSongList();
	}
	
	private void changeCategory(int position) {
		Song song = listadapter.getItem(position);
		selectedPath = song.path;
		Intent intent = new Intent(this,CategoriesActivity.class);
		intent.putExtra("SONGPATH",  song.path);
		startActivity(intent);
	}

	private void fileVersions(int position) {
		Song song = listadapter.getItem(position);
		selectedPath = song.path;
		Intent intent = new Intent(this,FileVersionsActivity.class);
		intent.putExtra("SONGPATH",  song.path);
		startActivity(intent);
	}
	
	private void duplicateSong(int position) {
		Song song = listadapter.getItem(position);
		// The copy is read from the same file, gets a unique title and no category, and a null
		// path so save() writes a new file instead of overwriting.
		Song copy = new Song(song.path);
		copy.refresh();
		copy.changeTitle(Main.getSongs().uniqueTitle(copy.getTitle()));
		copy.category = "";
		copy.path = null;
		copy.save(this);
		
		Main.getSongs().refresh(this);
		getPrefs(this).category = null; // select all categories
		fillCategories();
		fillSongList();
		
		// After the reload, the same position is selected if the list is still that long.
		if(position < listadapter.getCount()) {
			selectListItem(position);
		}
	}
	
	private void addSongToPlayList(int position) {
		Song s = listadapter.getItem(position);
		selectedPath = s.path;
		Intent intent = new Intent(this, PlaylistsActivity.class);
		intent.putExtra("SONGPATH", s.path);
		startActivity(intent);
	}

	private void editSong(int position) {
		Song s = listadapter.getItem(position);
		selectedPath = s.path;
		Intent intent = new Intent(this, SongEditActivity.class);
		intent.putExtra("SONGPATH", s.path);
		startActivity(intent);
	}

	private void deleteSong(int position) {
		final Song song = listadapter.getItem(position);
		new AlertDialog.Builder(this).setMessage(getString(R.string.ConfirmDeleteSong, song))
		.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// The song is removed from both automatic playlists. Only the last-opened playlist
				// is saved here.
				AutomaticPlaylist ap = Main.getPlaylists().modifiedSongsPlayList;
				if(ap != null)
					ap.removeSong(song);
				ap = Main.getPlaylists().lastOpenedSongsPlayList;
				if(ap != null) {
					ap.removeSong(song);
					ap.save();
				}
				File path = song.path;
				// The remote copy is deleted only after the local delete succeeds. The old path is
				// kept because delete() may change the song object.
				if(song.delete()) {
					DirectorySync.deleteRemoteFile(getPrefs(App.getContext()).songBookPath, path);
					Toast.makeText(SongListActivity.this, getString(R.string.songdeleted)+" "+song, Toast.LENGTH_SHORT).show();
					Main.getSongs().refresh(SongListActivity.this);
					fillCategories();
					fillSongList();
					// Reselecting the old position lands on the song that followed the deleted
					// one.
					if(position <listadapter.getCount())
						selectListItem(position); // select next song
				}
			}
		}).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		}).show();
	}
	
	/**
	 * Adapter for song rows that also feeds the fast-scroll index. In picker mode its rows carry
	 * checkboxes whose changes go straight to the playlist or tag.
	 */
	class SongIndexerAdapter extends ArrayAdapter<Song> implements SectionIndexer {
		/**
		 * Maps each section name to the first row that has it; sectionNames keeps the names in
		 * list order.
		 */
		private final Map<String,Integer> firstPositionForSection = new HashMap<String,Integer>();
		private final List<String> sectionNames = new ArrayList<String>();
		private List<Song> songs;
		
	    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		// getView stores the row position as the parent view's tag, which is how this
	    		// shared listener finds the song.
	    		int position = (Integer)((View)buttonView.getParent()).getTag();
	    		Log.v("SongBook", "Checked "+position);
	    		Song song = listadapter.getItem(position);
	    		if(addToPlaylist != null) {// not for tags
					Playlist pl = Main.getPlaylists().playlistForTitle(addToPlaylist);
					if(pl != null) {
						if(isChecked) {
							// The containsSong check keeps a song from being added to the playlist
							// twice.
							if (!pl.containsSong(song))
								pl.addSong(song);
						} else {
							pl.removeSong(song);
						}
						pl.save(SongListActivity.this);
						String message = pl.title+": "+pl.songCount();
						int time = pl.totalPlayingTime();
						// Under an hour shows minutes and seconds, so 245 s reads 4:05. Longer
						// times show hours and minutes, so 3725 s reads 1h:02m.
						if(time != 0) {
							if(time < 3600) {
								message += " - "+String.format("%d:%02d", time/60, time%60);
							} else {
								message += " - "+String.format("%dh:%02dm", time/3600, (time/60)%60);
							}
						}
						Snackbar.make(findViewById(R.id.listLayout), message, Snackbar.LENGTH_LONG).show();
					} else {
						Log.v("SongBook", "Playlist "+addToPlaylist+" not found");
					}
	    		} else {
					// Tag mode changes the song's tags through Songs instead of a playlist.
					if(isChecked) {
						Main.getSongs().addTagForSong(song, addTag, SongListActivity.this);
					} else {
						Main.getSongs().removeTagForSong(song, addTag, SongListActivity.this);
					}
				}
				
	    	}    	
	    };

		public SongIndexerAdapter(Context context, int resource, List<Song> songs) {
			super(context, resource, android.R.id.text1, songs);
			this.songs = songs;
			
			// Every change to the data set rebuilds the section index before the views are told
			// about the change.
			registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshIndexer();
					super.onChanged();
				}

				@Override
				public void onInvalidated() {
					refreshIndexer();
					super.onInvalidated();
				}
			});
		}
		
		public void setSongs(List<Song> songs) {
			clear();
			addAll(songs);
		}
		
		/**
		 * Walks the rows from last to first. put overwrites a name's position each time, so the
		 * lowest row wins, and new names are inserted at the front. For Amy, Anna, Bob: B is
		 * stored at 2, then A at 1, then A is overwritten with 0. The result is sections [A, B]
		 * starting at 0 and 2.
		 */
		private void refreshIndexer() {
			Log.v("SongBook", "refreshIndexer");
			firstPositionForSection.clear();
			sectionNames.clear();
			for(int position = songs.size()-1; position>=0; position--) {
				Song song = songs.get(position);
				String sectionName = indexNameForSong(song);
				if(firstPositionForSection.put(sectionName, position) == null) {
					sectionNames.add(0, sectionName);
				}
			}
		}
		
		/**
		 * By key the whole key is the section, by title or subtitle the first letter in upper case
		 * (after an optional A/The strip), and by date the short date. A missing value gives the
		 * section "".
		 */
		private String indexNameForSong(Song song) {
			switch(getPrefs(SongListActivity.this).sort) {
			case SORT_BYKEY:
				String key = song.getKey();
				if(key != null)
					return key;
				break;
			case SORT_BYTITLE:
				String title = song.getTitle();
				if(getPrefs(SongListActivity.this).ignoreAThe)
					title = Songs.stripAThe(title);
				if(title.length() > 0)
					return title.substring(0, 1).toUpperCase(Locale.US);
				break;
			case SORT_BYSUBTITLE:
				String subtitle = song.getSubTitle();
				if(getPrefs(SongListActivity.this).ignoreAThe)
					subtitle = Songs.stripAThe(subtitle);
				if(subtitle != null && subtitle.length() > 0)
					return subtitle.substring(0, 1).toUpperCase(Locale.US);
				break;
			case SORT_BYDATE:
				java.text.DateFormat sdf = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		        return sdf.format(song.getDate());
			}
			return "";
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Picker rows get the playlist title or tag name as the checkbox tag. A click anywhere
			// on the row toggles that checkbox.
			View view = super.getView(position, convertView, parent);

			if (addToPlaylist != null || addTag != null) {
				final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
				if(addToPlaylist != null) // not if adding tags
					checkBox.setTag(addToPlaylist);
				else
					checkBox.setTag(addTag);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				});
			}

			Song song = songs.get(position);
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			TextView text2 = (TextView)view.findViewById(android.R.id.text2);
			TextView text3 = (TextView)view.findViewById(R.id.text3);
			if(getPrefs(SongListActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_LARGE) {
				text1.setTextAppearance(SongListActivity.this, android.R.style.TextAppearance_Large);
				text2.setTextAppearance(SongListActivity.this, android.R.style.TextAppearance_Medium);
				if(text3!=null)
					text3.setTextAppearance(SongListActivity.this, android.R.style.TextAppearance_Medium);
			} else if(getPrefs(SongListActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_SMALL) {
				text1.setTextAppearance(SongListActivity.this, android.R.style.TextAppearance_Small);
				text2.setTextAppearance(SongListActivity.this, android.R.style.TextAppearance_Small);
			}
			text1.setText(song.getTitle());
			// Builds the second line. For subtitle Traditional and key Am it reads "Traditional -
			// Am". The key is shown in Latin or German names when set, the date when sorting by
			// date, the playing time in playlist mode, and a music note when the song has music.
			String subtitle = song.getSubTitle();
			if(subtitle == null)
				subtitle = "";
			String key = song.getKey();
			if(key != null) {
				if(subtitle.length() != 0)
					subtitle += " - ";
				if(getPrefs(SongListActivity.this).chordDisplay == Prefs.ChordDisplayType.CHORDS_LATIN) {
					key = Chord.latinChordNameForChord(key);
				} else if(getPrefs(SongListActivity.this).chordDisplay == Prefs.ChordDisplayType.CHORDS_GERMAN) {
					key = Chord.germanChordNameForChord(key);					
				}
				subtitle += key;
			}
			if(getPrefs(SongListActivity.this).sort == Prefs.SortType.SORT_BYDATE) {
				if(subtitle.length() != 0)
					subtitle += " - ";
				java.text.DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		        subtitle += sdf.format(song.getDate());
			}

			int time = song.getPlayingTime();

			if(addToPlaylist != null && time != 0) {
				subtitle += String.format(" - %d:%02d", time/60, time%60);
			}
			if(song.getMusic() != null) {
				subtitle += " \u266B";
			}
			if(text2 != null) {
				text2.setText(subtitle);
			}
			if(text3 != null && getPrefs(SongListActivity.this).category == Category.ALL_CATEGORIES && song.category != null) {
				text3.setText(song.category);
			}
			
			if(addToPlaylist != null) {
				// The position tag is read by checkedChangeListener. The checkbox is found by the
				// playlist title it was tagged with above.
				view.setTag(Integer.valueOf(position));
				CheckBox box = (CheckBox)view.findViewWithTag(addToPlaylist);
				Playlist pl = Main.getPlaylists().playlistForTitle(addToPlaylist);			
				if(pl != null) {
					// The listener is removed before setChecked, so filling a recycled row does
					// not add or remove songs.
					box.setOnCheckedChangeListener(null);
					box.setChecked(pl.containsSong(listadapter.getItem(position)));
				}
				box.setOnCheckedChangeListener(checkedChangeListener);	
			} else if(addTag != null) {
				view.setTag(Integer.valueOf(position));
				CheckBox box = (CheckBox)view.findViewWithTag(addTag);
				// The tag's song list is fetched for every row drawn.
				List<Song> songs = Main.getSongs().songsForTag(addTag, getPrefs().matchAnyTag);
				box.setOnCheckedChangeListener(null);
				box.setChecked(songs != null && songs.contains(listadapter.getItem(position)));
				box.setOnCheckedChangeListener(checkedChangeListener);	
			}
			Prefs prefs=getPrefs();
			if(prefs.colorLists) {
				text1.setTextColor(prefs.textprefs.color);
				text2.setTextColor(prefs.textprefs.color);
				if(text3 != null) {
					text3.setTextColor(prefs.textprefs.color);
				}
			}

			return view;
		}
		

		@Override
		public int getPositionForSection(int section) {
			if(section>=sectionNames.size())
				section = sectionNames.size()-1;
			String firstLetter = sectionNames.get(section);
			return firstPositionForSection.get(firstLetter);
		}

		@Override
		public int getSectionForPosition(int position) {
			int section = sectionNames.size()-1;
			for(;section>=0 && position < firstPositionForSection.get(sectionNames.get(section)); section--) {}
			return section<0 ? 0 : section;
		}

		@Override
		public Object[] getSections() {
			return sectionNames.toArray();
		}
	}
	
	/**
	 * An Unfiled entry is listed only when at least one named category exists, matching the insert
	 * in fillCategories.
	 */
	private Boolean hasUnfiled() {
		List<String> categoryTitles = Main.getSongs().getCategoryTitles();
		return !categoryTitles.isEmpty();
	}
	
	private String getCategoryFromList(int position) {
		// Turns a category list row into its title. Row 0 is all categories, row 1 is Unfiled when
		// categories exist, and named categories start at row 2. Rows outside that range give "".
		String title = "";
		if(position-0 == 0)
			title = getString(R.string.AllCategories);
		else if ( position-1 == 0 && hasUnfiled())
			title = getString(R.string.UnfiledCategory);
		else {
			position = position - 2;
			List<String> categoryTitles = Main.getSongs().getCategoryTitles();
			if(position >= 0 && position <categoryTitles.size())
				title = categoryTitles.get(position);
		}
		return title; 
	}
	
	private Boolean isRealCategoryFromList(int position) {
		// Note: it is either the ALL category or it is the UNFILED category which means, a normal category starts at 2
		if(position-0 == 0)
			return false;
		if (position-1 == 0 && hasUnfiled())
			return false;
		return position-2 < Main.getSongs().getCategoryTitles().size();
	}

	private void fillCategories() {
		// Entries read "Title (count)". Unfiled is inserted at index 1 when there is any named
		// category, and Edit Categories is always last.
		final List<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.AllCategories) +" ("+Main.getSongs().numberOfSongsInCategory(Category.ALL_CATEGORIES)+")");
		for(String category : Main.getSongs().getCategoryTitles()) {
			categories.add(category+" ("+Main.getSongs().numberOfSongsInCategory(category)+")");
		}
		if(categories.size() > 1)
			categories.add(1, getString(R.string.UnfiledCategory)+" ("+Main.getSongs().numberOfSongsInCategory("")+")");
		categories.add(getString(R.string.EditCategories));
		
		int selected=0;
		for(int i=0; i<categories.size()-1; i++) {
			String title=categories.get(i);
			// Cutting at the last " (" removes only the count, so "Rock (old) (3)" gives "Rock
			// (old)" for the comparison.
			title = title.substring(0, title.lastIndexOf(" ("));
			if(title.equals(getPrefs(this).category)) {
				selected = i;
				break;
			}
		}
		// The empty string stands for Unfiled, which is row 1 once named categories exist.
		if(getPrefs(this).category != null && getPrefs(this).category.equals(""))
			if(Main.getSongs().getCategoryTitles().size() > 0)
				selected=1;
			
		// The last row is the Edit Categories action, never a selection, so it falls back to all
		// categories.
		if(selected+1 == categories.size())
			selected=0;
		if(spinnerCategories != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCategories.setAdapter(adapter);
			spinnerCategories.setPrompt(getString(R.string.SelectCategory));
			spinnerCategories.setSelection(selected, true);
			spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,  View arg1, int position, long id) {
						restoreTrashedSongs = false;
						invalidateOptionsMenu();
						// For this ArrayAdapter the id equals the position. Edit Categories resets
						// the spinner to the first row and opens CategoriesActivity; the saved
						// category is not changed on that path.
						if(id == 0) { // all cat
							getPrefs(SongListActivity.this).category = Category.ALL_CATEGORIES;
						} else if(Main.getSongs().getCategoryTitles().size() > 0 && id==1) { // unfiled cat
							getPrefs(SongListActivity.this).category = "";
						} else if (id+1 == categories.size()) { // Edit Categories
							spinnerCategories.setSelection(0); // set all
							Intent intent = new Intent(SongListActivity.this,CategoriesActivity.class);
							startActivityForResult(intent, EDITCATEGORIES_REQUEST);
						} else {
							String title = categories.get((int)id);
							title = title.substring(0, title.lastIndexOf(" ("));
							getPrefs(SongListActivity.this).category = title;
						}
						getPrefs(SongListActivity.this).save(SongListActivity.this);
						fillSongList();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {	}
			});
		} else {
			categoriesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, categories) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					// The Edit Categories row uses a different text style from the category rows.
					if(position == categories.size()-1) {
						tv.setTextAppearance(android.R.style.TextAppearance_Medium);
					} else {
						tv.setTextAppearance(R.style.Base_TextAppearance_AppCompat_Medium);
					}
					if(getPrefs().colorLists) {
						tv.setTextColor(getPrefs().textprefs.color);
					}
					return v;
				}
			});	
			categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					restoreTrashedSongs = false;
					invalidateOptionsMenu();
					if(position == 0) { // all cat
						getPrefs(SongListActivity.this).category = Category.ALL_CATEGORIES;
					} else if(Main.getSongs().getCategoryTitles().size() > 0  && position==1) { // unfiled cat
						getPrefs(SongListActivity.this).category = "";
					} else if (position+1 == categories.size()) { // Edit Categories
						categoriesListView.setSelection(0); // set all
						Intent intent = new Intent(SongListActivity.this,CategoriesActivity.class);
						startActivityForResult(intent, EDITCATEGORIES_REQUEST);
					} else {
						String title = categories.get(position);
						title = title.substring(0, title.lastIndexOf(" ("));
						getPrefs(SongListActivity.this).category = title;
					}
					getPrefs(SongListActivity.this).save(SongListActivity.this);
					fillSongList();
				}
			});
			final int selection = selected;
			// The selection is applied 200 ms later, after the list has laid out its new adapter.
			categoriesListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					categoriesListView.requestFocusFromTouch();
					categoriesListView.setSelection(selection);
				}
			}, 200);
		}
	}

	private void fillSongList() {
		// Restore mode shows trashed file names instead of songs.
		if(restoreTrashedSongs) {
			fillTrashedSongList();
			return;
		}
		Category cat;
		// The category preference picks the all-categories list, the Unfiled list for "", or a
		// named category. An unknown name falls back to all songs, and the preference and the
		// selector are reset to match.
		if(getPrefs(this).category == Category.ALL_CATEGORIES) {
			cat = Main.getSongs().allCategory;
		} else if(getPrefs(this).category.equals("")) {
			cat = Main.getSongs().unfiledCategory;
		} else {
			cat = Main.getSongs().categoryForTitle(getPrefs(this).category);
		}
		if(cat == null) {
			Log.v("SongBook", "Cat "+cat+" not found");
			cat = Main.getSongs().allCategory;
			getPrefs(this).category = Category.ALL_CATEGORIES;
			
			if(spinnerCategories!=null)
				spinnerCategories.setSelection(0);
			else if(categoriesListView != null)
				categoriesListView.setSelection(0);
		}
		List<Song> songs = cat.songs;

		if(addTag!=null) { // do not add PDF songs to a tag
			// The iterator removes from a copy: cat.songs is the library's own list.
			songs = new ArrayList<Song>(songs);
			Iterator<Song> iter = songs.iterator();
			while(iter.hasNext()) {
				Song song = iter.next();
				if(song instanceof PDFSong)
					iter.remove();
			}
		}
		
		// The match ignores case and diacritics and looks anywhere in title, subtitle and
		// reference, so cafe matches Café Song.
		if(filter!=null) { // apply string filter
			List<Song> filtered = new ArrayList<Song>();
			String filterStripped = Songs.stripDiacritics(filter.toLowerCase());
			for(Song song : songs)  {
				String songStripped = Songs.stripDiacritics(song.getTitleSubtitleReference().toLowerCase());
				if(songStripped.indexOf(filterStripped) >= 0) {
					filtered.add(song);
				}
			}
			songs = filtered;
		}
		
		// Picker mode uses the row layout with a checkbox. A new adapter is built on each call, so
		// the section index matches the current list.
		if(addToPlaylist != null || addTag != null)
			listadapter = new SongIndexerAdapter(this, R.layout.simple_list_item_2_checkbox, songs);
		else
			listadapter = new SongIndexerAdapter(this, R.layout.simple_list_item_2, songs);
		songsListView.setAdapter(listadapter);	
		listadapter.notifyDataSetChanged();
        songsListView.setFastScrollEnabled(true);
	}
	
	/**
	 * Rows hold only file names, in trashedFiles order, which the row click handler relies on.
	 */
	private void fillTrashedSongList() {
		List<String> list = new ArrayList<>();
		for(FileInfo fi : trashedFiles) {
			list.add(fi.name);
		}
		songsListView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, list));		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The Google Drive client handles its own request codes first; when it consumes the result
		// nothing else runs.
		if(GoogleDriveClientFactory.onActivityResult(this, requestCode, resultCode, intent))
			return;
		
		if(requestCode == ADDSONG_REQUEST && resultCode == RESULT_OK && intent != null) {
			SongListActivity.selectedPath  = (File)intent.getExtras().get("SONGPATH");
		}
		if(requestCode == ADDFILE_REQUEST && resultCode == RESULT_OK && intent != null) {
			ClipData clip = intent.getClipData();
			if(clip == null) { // single file
				Uri uri = intent.getData();
				Log.v(getClass().getSimpleName(), "Adding "+uri);
				openURIInBackground(uri, true, true);
			} else {
				for(int i=0; i<clip.getItemCount(); i++) {
					Uri uri = clip.getItemAt(i).getUri();
					Log.v(getClass().getSimpleName(), "Adding "+uri);
					// When several files are picked, each is imported on its own task, and none is
					// opened unless exactly one was picked.
					openURIInBackground(uri, true, clip.getItemCount() == 1); // open only one song if we select multiple files
				}
			}
		}
		// The preferences screen returns RESULT_STARTSYNC when a sync should start once it closes.
		if((requestCode == PREFS_REQUEST && resultCode == PrefsActivity.RESULT_STARTSYNC)) {
			sync();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	protected void onDestroy() {
		if(mLicenseChecker != null)
			mLicenseChecker.onDestroy();
		super.onDestroy();
	}
	
	public static void sendMidiForSong(Song s) {
		// Nothing is sent when MIDI was never set up or the song has no events.
		if(Main.midi != null) {
			MidiEvent events[] = s.midiEventsToSend();
			if(events != null && events.length != 0)
				Main.midi.sendEvents(events);
		}
	}

	private void createPlaylist(String cat) {
		Category category = Main.getSongs().categoryForTitle(cat);
		Playlist pl = new Playlist();

		// An existing playlist with the category's title is kept; the new one gets a title from
		// newTitle. The playlists are reloaded so a later call sees this title.
		if(Main.getPlaylists().playlistForTitle(cat) != null) {
			pl.title = Main.getPlaylists().newTitle(cat);
		} else {
			pl.title = cat;
		}
		pl.songs.addAll(category.songs);
		pl.save(this);
		Main.getPlaylists().refresh(); // so a second run sees this title
		Toast.makeText(this, getString(R.string.PlaylistCreated, pl.title), Toast.LENGTH_SHORT).show();
	}
	
	private void deleteCategory(String cat) {
		// Offers two ways out: delete the category with its songs, or move its songs to Unfiled.
		// Both remove the remote folder and refresh the lists.
		new AlertDialog.Builder(this).setMessage(getString(R.string.ConfirmDeleteCategory, cat))
		.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Category category = Main.getSongs().categoryForTitle(cat);
				File path = category.getPath();
				category.delete();
				DirectorySync.deleteRemoteDirectory(getPrefs(SongListActivity.this).songBookPath, category.title);
				refresh();
			}
		}).setNeutralButton(R.string.MoveSongsToUnfiled, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Category category = Main.getSongs().categoryForTitle(cat);
				File path = category.getPath();
				category.moveTo(SongListActivity.this, Main.getSongs().unfiledCategory);
				DirectorySync.deleteRemoteDirectory(getPrefs(SongListActivity.this).songBookPath, category.title);
				refresh();
			}
		}).show();
	}
	
	/**
	 * A null cat adds a new category; otherwise cat is renamed. Local and remote folders change
	 * together.
	 */
	private void addOrRenameCategory(final String cat) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);

		if(cat != null) {
			builder.setMessage(getString(R.string.Rename)+" " + cat);
		} else {
			builder.setMessage(getString(R.string.AddCategory));
		}

		final EditText catnameinput = new EditText(this);
		catnameinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		catnameinput.setText(cat);
		catnameinput.selectAll();
		builder.setView(catnameinput); 

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Slashes and backslashes become spaces so the name stays a single folder, so
				// Rock/Pop becomes Rock Pop.
				String newName = catnameinput.getText().toString().replace('/', ' ').replace('\\', ' ');
				if(newName.length() == 0) {
					Toast.makeText(SongListActivity.this, R.string.EnterCategoryName, Toast.LENGTH_SHORT).show();
				} else {
					if(cat != null) {
						Main.getSongs().categoryForTitle(cat).renameTo(newName);
						DirectorySync.renameDirectory(getPrefs(SongListActivity.this).songBookPath, cat, newName);
					} else {
						Category.create(newName);
						DirectorySync.createRemoteDirectory(getPrefs(SongListActivity.this).songBookPath, newName);
					}
					refresh();
				}
			}
		});
		builder.show();
	}

}
