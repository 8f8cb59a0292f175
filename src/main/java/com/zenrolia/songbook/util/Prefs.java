/*
 * Holds the app's user settings as public fields, with defaults from the constructor, and copies
 * them to and from the default SharedPreferences. load first calls initFontPrefs to build five
 * FontPrefs objects and set derived defaults. It then reads every key, using the current field
 * value as the fallback, and lets each FontPrefs load itself. save writes the fields back,
 * commits, and then saves each FontPrefs. A few fields are static and shared by all instances, and
 * static helpers read and write single keys without an instance; save reads enum and font fields
 * that only load sets, so an instance must be loaded before it is saved.
 */
package com.zenrolia.songbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.SongScrollView;
import com.zenrolia.songbook.data.Category;

import java.io.File;

public class Prefs  {

	/**
	 * Static, like peer2peerName, leftHandedChordDisplay and instrument, so every Prefs instance
	 * reads and writes the same value; constructing a new Prefs resets instrument and
	 * leftHandedChordDisplay for all of them.
	 */
	public static String currentUser;
	public static String peer2peerName;
	public static boolean leftHandedChordDisplay;

	public boolean connectToPeers;

	/**
	 * This initializer is overwritten by the constructor, which sets clickableChords to true.
	 */
	public boolean clickableChords=false;
	public boolean tapFullScreen=true;
	public boolean hasAskedSBLogin=false;
	
	/**
	 * Also serves as the fallback in load when the category key is missing.
	 */
	public String category = Category.ALL_CATEGORIES;
	public static String instrument;
	public boolean showTitleSubtitle;
	public boolean showNextSongTitle;
	public boolean inlineChords;	// combine lyrics and chords
	public boolean showLyrics;
	public boolean showChords;
	public boolean showChordDiagrams;
	public boolean showSongChordsView;		// list of all chords in song

	public boolean markChordsWithBrackets;
	public boolean onlySongDefinedChordsInBar;

	public boolean invertColors;
	public boolean scrollToNextSong;
	public boolean lyricsOnlyOnExternalDisplay;
	public boolean startAutoScrollWithPageDown;
	public File songBookPath;
	
	/**
	 * Both zoom factors start at 1.0 and pass through SongScrollView.normalizeZoom when loaded.
	 */
	public float scale,scaleEdit;
	public boolean autozoomAllSongs;
	
	public String playlist;
	public String tag;
	public boolean matchAnyTag;
	public SortType sort;
	public SearchType search;
	public ChorusType chorus;
	public int tempo;

	public File openSongPath;

    public boolean accelerometerScroll;

	public float accelerometerMagnitude;	// sensitivity
	public boolean supportTab;		// check TABs in songs
    /**
     * Not saved; load recomputes it every time from the sensor service.
     */
    public boolean hasAccelerometer;		// no preference, only during run time
	public int flashMetronomeColor;
	public int drawingColor;
	public boolean ignoreAThe;
	public boolean noAutoScrollIndicatorOnLastPage;
	/**
	 * Held as text; getScrollPagePercent turns it into a fraction.
	 */
	public String scrollPagePercent;		// scroll this amount of page on scroll, only used as String for text entry
	public String maxAutomaticPlaylistCount;


	public boolean rightChordsBar;
	public boolean allChordsOnBar;
	public boolean largeChords;

	public boolean leftAlignedTitle;
	public boolean supportPDF;
	public boolean contentZoomPDF;
	public boolean freeZoomPDFs;
	public boolean endOfSongIndicator;
	public boolean startMusicWithAutoScroll;
	public boolean numberPlaylists;
	public boolean concertMode;
	public boolean sortPlaylistsByDate;
	public boolean showListsOnTablets;
	public boolean centerNarrowSongs;
    public boolean colorLists;

    public String midiScrollDown;
	public String midiScrollUp;
	public boolean midi;
    public String midiMetronomeTap;		// tap tempo
    public int lastMetronomeTempo;
	
	/**
	 * Null until initFontPrefs runs; each one is created with a type name that getFontPrefs maps
	 * back to it.
	 */
	public FontPrefs textprefs, chordprefs, tabprefs, commentprefs, highlightprefs;

	public boolean noSyntaxHighlighting;
	public boolean updateSongsFromPeers;

	/**
	 * Enum values are stored by name() and read back with valueOf, so renaming or removing a
	 * constant makes load throw IllegalArgumentException when it meets a stored old name.
	 */
	public enum SearchType {SEARCH_GOOGLE, SEARCH_BING, SEARCH_CUSTOMURL};
	public enum ChorusType	{CHORUS_BAR,CHORUS_INDENT,CHORUS_SHADE};
	public enum SortType {SORT_BYTITLE, SORT_BYSUBTITLE, SORT_BYKEY, SORT_BYDATE};
	public enum ChordDisplayType {CHORDS_STANDARD, CHORDS_LATIN,CHORDS_GERMAN};
    public enum ListSizeType {LISTSIZE_STANDARD, LISTSIZE_SMALL, LISTSIZE_LARGE};
	public enum MetronomeType {METRONOME_TICK, METRONOME_FLASH, METRONOME_TICK_COUNT_IN, METRONOME_FLASH_COUNT_IN};
	
	public ChordDisplayType chordDisplay;
	public MetronomeType metronome;
	public ListSizeType listSize;
	
	/**
	 * Parses the percent text and divides by 100, and falls back to 0.9 for any result outside 0.1
	 * to 1. For example, "100" gives 1.0 and "50" gives 0.5. "5" gives 0.05, which falls back to
	 * 0.9, and "abc" is logged and also gives 0.9.
	 */
	public float getScrollPagePercent() {
		float result=0.9f;
		try {
			 result=Float.valueOf(scrollPagePercent)/100;
			 if(result<0.1 || result>1) result=0.9f;
		} catch(NumberFormatException e) {
			Log.e("SongBook", "Invalid scroll percent value "+scrollPagePercent,e);
		}
		return result;
	}
	
	/**
	 * Calls each of the five FontPrefs in turn, so they must already have been created by
	 * initFontPrefs.
	 */
	public void  deleteCustomFonts() {
		textprefs.deleteCustomFont();
		chordprefs.deleteCustomFont();
		tabprefs.deleteCustomFont();
		commentprefs.deleteCustomFont();
		highlightprefs.deleteCustomFont();		
	}
	
	/**
	 * Creates fresh FontPrefs, replacing any earlier ones, and derives defaults: chords are blue
	 * at 0.8 times the lyric size (a lyric size of 20 gives 16), and comments swap the lyric
	 * foreground and background colors. The chord background must be set before highlightprefs
	 * copies it. The method also resets invertColors, the chorus style and both zoom factors.
	 */
	public void initFontPrefs(Context context) {
		textprefs = new FontPrefs(context,"lyrics");
		chordprefs = new FontPrefs(context,"chords");
		tabprefs = new FontPrefs(context,"tabs");
		commentprefs = new FontPrefs(context,"comments");
		highlightprefs = new FontPrefs(context,"highlights");
		
		chordprefs.color=Color.BLUE;
		chordprefs.size = textprefs.size*0.8f;
		chordprefs.backgroundColor = Color.argb(100, 255, 255, 0);
		tabprefs.isFixed = true;
		commentprefs.backgroundColor = textprefs.color;
		commentprefs.color=textprefs.backgroundColor;
		highlightprefs.backgroundColor = chordprefs.backgroundColor;		

		invertColors=false;
		chorus=ChorusType.CHORUS_BAR;
		scale = 1.0f;
		scaleEdit=1.0f;
		autozoomAllSongs=false;
	}

	/**
	 * Sets the defaults that load uses as fallbacks for missing keys; fields left out here, such
	 * as listSize, chordDisplay, metronome and songBookPath, stay null until load.
	 */
	public Prefs() {
		instrument = "Guitar";
		showTitleSubtitle = true;
		showNextSongTitle = false;
		clickableChords=true;
		tapFullScreen=true;
		leftHandedChordDisplay=false;
		showLyrics = true;
		showChords = true;
		showChordDiagrams = false;
		showSongChordsView=false;
		markChordsWithBrackets=false;
		onlySongDefinedChordsInBar=false;
		invertColors=false;
		scrollToNextSong=true;
		scale = 1.0f;
		scaleEdit=1.0f;
		playlist=null;
		tag=null;
		matchAnyTag=false;
		sort=SortType.SORT_BYTITLE;
		search=SearchType.SEARCH_GOOGLE;
		chorus=ChorusType.CHORUS_BAR;
		tempo = 50;
        accelerometerScroll = false;
        accelerometerMagnitude = .5f;
		supportTab=true;
		flashMetronomeColor=Color.argb(160, 255, 112, 0);
		drawingColor=Color.RED;
		ignoreAThe=false;
		noAutoScrollIndicatorOnLastPage=false;
		scrollPagePercent="100";
		maxAutomaticPlaylistCount = "20";
		rightChordsBar=false;
		allChordsOnBar=false;
		largeChords=false;
		leftAlignedTitle=false;
		supportPDF=true;
		contentZoomPDF=false;
		freeZoomPDFs=false;
		endOfSongIndicator=false;
		startMusicWithAutoScroll=false;
		numberPlaylists=false;
		concertMode=false;
		sortPlaylistsByDate=false;
		showListsOnTablets=true;
		centerNarrowSongs=true;
		colorLists=false;
		lastMetronomeTempo=60;
		noSyntaxHighlighting=false;
		updateSongsFromPeers=true;
	}
	
	
	
	/**
	 * Uses the application context from App.
	 */
	public void load() {
		load(App.getContext());
	}
	

	public void load(Context context) {
		// Runs first so the FontPrefs objects exist before their own load calls at the end, and so
		// the values that initFontPrefs resets are then replaced by stored ones.
		initFontPrefs(context);
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		category = p.getString("category", category);	
		instrument = p.getString("instrument",instrument);
		showTitleSubtitle = p.getBoolean("showTitleSubtitle", showTitleSubtitle);
		showNextSongTitle = p.getBoolean("showNextSongTitle",showNextSongTitle);
		inlineChords = p.getBoolean("inlineChords", inlineChords);
		markChordsWithBrackets = p.getBoolean("markChordsWithBrackets", markChordsWithBrackets);
		onlySongDefinedChordsInBar = p.getBoolean("onlySongDefinedChordsInBar", onlySongDefinedChordsInBar);
		// The stored string must be an exact ChordDisplayType name.
		chordDisplay = ChordDisplayType.valueOf(p.getString("chordDisplay", ChordDisplayType.CHORDS_STANDARD.name()));
		if(p.getBoolean("latinChords", false)) // maintain previous settings, latinChords overrides chordDisplay
			chordDisplay=ChordDisplayType.CHORDS_LATIN;
		clickableChords = p.getBoolean("clickableChords", clickableChords);
		tapFullScreen = p.getBoolean("tapFullScreen", tapFullScreen);
		leftHandedChordDisplay = p.getBoolean("leftHandedChordDisplay", leftHandedChordDisplay);
		showChordDiagrams = p.getBoolean("showChordDiagrams", showChordDiagrams);
		rightChordsBar = p.getBoolean("rightChordsBar", rightChordsBar);
		allChordsOnBar = p.getBoolean("allChordsOnBar", allChordsOnBar);
		largeChords = p.getBoolean("largeChords", largeChords);
		showChords = p.getBoolean("showChords", showChords);
		autozoomAllSongs = p.getBoolean("autozoomAllSongs",autozoomAllSongs);
		scrollToNextSong = p.getBoolean("scrollToNextSong",scrollToNextSong);
		lyricsOnlyOnExternalDisplay = p.getBoolean("lyricsOnlyOnExternalDisplay", lyricsOnlyOnExternalDisplay);
		startAutoScrollWithPageDown = p.getBoolean("startAutoScrollWithPageDown", startAutoScrollWithPageDown);
		playlist = p.getString("playlist",playlist);	
		tag = p.getString("tag",tag);
		matchAnyTag = p.getBoolean("matchAnyTag", matchAnyTag);
		sort = SortType.valueOf(p.getString("sort", SortType.SORT_BYTITLE.name()));
		search = SearchType.valueOf(p.getString("search", SearchType.SEARCH_GOOGLE.name()));
		chorus = ChorusType.valueOf(p.getString("chorus", ChorusType.CHORUS_BAR.name()));
		listSize =  ListSizeType.valueOf(p.getString("listsize", ListSizeType.LISTSIZE_STANDARD.name()));
		// Zoom values are normalized when read, not when saved.
		scale = SongScrollView.normalizeZoom(p.getFloat("scale", scale));
		scaleEdit = SongScrollView.normalizeZoom(p.getFloat("scaleEdit",scaleEdit));
		tempo = p.getInt("tempo",tempo);
		showSongChordsView = p.getBoolean("showSongChordsView",showSongChordsView);
        accelerometerMagnitude = p.getFloat("accelerometerMagnitude", accelerometerMagnitude);
		scrollPagePercent = p.getString("scrollPagePercent", scrollPagePercent);
		supportTab = p.getBoolean("supportTab", supportTab);
		ignoreAThe = p.getBoolean("ignoreAThe", ignoreAThe);
		midi = p.getBoolean("midi", midi);
		midiScrollDown = p.getString("midiScrollDown", midiScrollDown);
		midiScrollUp = p.getString("midiScrollUp", midiScrollUp);
        midiMetronomeTap=p.getString("midiMetronomeTap",midiMetronomeTap);
		noAutoScrollIndicatorOnLastPage = p.getBoolean("noAutoScrollIndicatorOnLastPage",noAutoScrollIndicatorOnLastPage);
		startMusicWithAutoScroll = p.getBoolean("startMusicWithAutoScroll",startMusicWithAutoScroll);
		numberPlaylists = p.getBoolean("numberPlaylists",numberPlaylists);
		concertMode = p.getBoolean("concertMode",concertMode);
		// These are static fields; a missing key leaves whatever value they already hold.
		currentUser = p.getString("currentUser",currentUser);
		peer2peerName = p.getString("peer2peerName",peer2peerName);
		contentZoomPDF = p.getBoolean("contentZoomPDF",contentZoomPDF);
		freeZoomPDFs = p.getBoolean("freeZoomPDFs",freeZoomPDFs);
		leftAlignedTitle = p.getBoolean("leftAlignedTitle",leftAlignedTitle);
		endOfSongIndicator = p.getBoolean("endOfSongIndicator",endOfSongIndicator);
		sortPlaylistsByDate = p.getBoolean("sortPlaylistsByDate", sortPlaylistsByDate);
		showListsOnTablets= p.getBoolean("showListsOnTablets", showListsOnTablets);
		centerNarrowSongs= p.getBoolean("centerNarrowSongs", centerNarrowSongs);
        colorLists = p.getBoolean("colorLists", colorLists);
		noSyntaxHighlighting = p.getBoolean("noSyntaxHighlighting",noSyntaxHighlighting);
		updateSongsFromPeers = p.getBoolean("updateSongsFromPeers",updateSongsFromPeers);
		hasAskedSBLogin = p.getBoolean("hasAskedSBLogin", hasAskedSBLogin);
		// When no "metronome" key exists yet and the older flashMetronome flag is true, the flash
		// type is chosen. Otherwise the stored name is used, with tick as the default. Once save
		// has written "metronome", the old flag is no longer consulted.
		if(p.getString("metronome", null)==null && p.getBoolean("flashMetronome", false)) {
			metronome = MetronomeType.METRONOME_FLASH;
		} else
			metronome = MetronomeType.valueOf(p.getString("metronome", MetronomeType.METRONOME_TICK.name()));
		flashMetronomeColor = p.getInt("flashMetronomeColor", flashMetronomeColor);
		drawingColor = p.getInt("drawingColor", drawingColor);
		lastMetronomeTempo = p.getInt("lastMetronomeTempo", lastMetronomeTempo);
		
		invertColors = p.getBoolean("invertColors", invertColors);
		
		// A missing path key selects defaultSongBookDirectory; a stored path is used as given,
		// without checking that it exists.
		String bookPath = p.getString("songBookPath",null);
		if(bookPath==null) {
		 	songBookPath= defaultSongBookDirectory();
		} else {
			songBookPath = new File(bookPath);			
		}	
		Log.v(getClass().getSimpleName(),"SongBook directory "+songBookPath.getAbsolutePath());
		
		// Font settings are read after initFontPrefs has set their defaults.
		textprefs.load(context);
		chordprefs.load(context);
		tabprefs.load(context);
		commentprefs.load(context);
		highlightprefs.load(context);		
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // True only when the sensor service exists and reports a default accelerometer.
        hasAccelerometer =		sensorManager!=null && (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
		if(!hasAccelerometer)
			Log.v("SongBook","No accelerometer support");
		try {
			maxAutomaticPlaylistCount = p.getString("maxAutomaticPlaylistCount", maxAutomaticPlaylistCount);
		} catch(ClassCastException cce) {
			// keep the default if the value is stored with another type
		}
	}

	/**
	 * Uses the first app-specific external files directory. If the platform reports none, or null
	 * for unavailable storage, it falls back to a fixed path under the external storage root.
	 */
	public static File defaultSongBookDirectory() {
		File[] dirs = ContextCompat.getExternalFilesDirs(App.getContext(),null);
		if(dirs.length == 0 || dirs[0] == null) {
			Log.e("Prefs","No external storage directory");
			return new File(Environment.getExternalStorageDirectory(),"Android/data/com.zenrolia.songbook/files/SongBook");
		}
		return dirs[0];
	}

	/**
	 * File.compareTo compares abstract path names, so only a path spelled exactly as the external
	 * storage root plus "SongBook" matches; a relative path or another spelling of the same folder
	 * does not.
	 */
	public static boolean isLegacySongBookDirectory(File dir) { // SongBook dir directly on external storage
		File legacy = new File(Environment.getExternalStorageDirectory(),"SongBook");
		return legacy.compareTo(dir)==0;
	}


	public void save() {
		save(App.getContext());
	}
	
	public void save(Context context) {
		
		// Writes go into an editor and reach storage only at the commit below, which runs
		// synchronously on the calling thread.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();		
		edit.putBoolean("showTitleSubtitle", showTitleSubtitle);
		edit.putBoolean("showNextSongTitle",showNextSongTitle);
		edit.putBoolean("inlineChords",inlineChords);
		edit.putBoolean("markChordsWithBrackets",markChordsWithBrackets);
		edit.putBoolean("onlySongDefinedChordsInBar",onlySongDefinedChordsInBar);
		edit.putBoolean("lyricsOnlyOnExternalDisplay",lyricsOnlyOnExternalDisplay);
		// Removing the legacy key stops the latinChords override in load from replacing
		// chordDisplay after this save.
		edit.remove("latinChords"); // just remove, legacy
		// chordDisplay, listSize, metronome and songBookPath must be non-null here, which holds
		// only after load.
		edit.putString("chordDisplay", chordDisplay.name());
		edit.putBoolean("clickableChords",clickableChords);
		edit.putBoolean("tapFullScreen",tapFullScreen);
		edit.putBoolean("leftHandedChordDisplay",leftHandedChordDisplay);
		edit.putBoolean("showChordDiagrams",showChordDiagrams);
		edit.putBoolean("rightChordsBar",rightChordsBar);
		edit.putBoolean("allChordsOnBar",allChordsOnBar);
		edit.putBoolean("largeChords",largeChords);
		edit.putBoolean("autozoomAllSongs",autozoomAllSongs);
		edit.putBoolean("scrollToNextSong",scrollToNextSong);
		edit.putBoolean("showChords",showChords);
		edit.putBoolean("showSongChordsView",showSongChordsView);
		edit.putFloat("scale", scale);
		edit.putFloat("scaleEdit", scaleEdit);
		edit.putString("category", category);
		edit.putString("instrument", instrument);
		edit.putString("playlist", playlist);
		edit.putString("tag", tag);
		edit.putBoolean("matchAnyTag", matchAnyTag);
		edit.putString("sort", sort.name());
		edit.putString("search",search.name());
		edit.putString("chorus", chorus.name());
		edit.putInt("tempo", tempo);
		edit.putString("listsize", listSize.name());
        edit.putFloat("accelerometerMagnitude",accelerometerMagnitude);
		edit.putString("scrollPagePercent", scrollPagePercent);
		edit.putBoolean("supportTab", supportTab);
		edit.putString("metronome", metronome.name());
		edit.putInt("flashMetronomeColor", flashMetronomeColor);
		edit.putInt("lastMetronomeTempo",lastMetronomeTempo);
		edit.putInt("drawingColor",drawingColor);
		edit.putString("songBookPath", songBookPath.getAbsolutePath());
		edit.putBoolean("invertColors", invertColors);
		edit.putBoolean("ignoreAThe",ignoreAThe);
		edit.putBoolean("noAutoScrollIndicatorOnLastPage",noAutoScrollIndicatorOnLastPage);
		edit.putBoolean("startAutoScrollWithPageDown", startAutoScrollWithPageDown);
		edit.putBoolean("startMusicWithAutoScroll",startMusicWithAutoScroll);
		edit.putBoolean("numberPlaylists",numberPlaylists);
		edit.putBoolean("concertMode",concertMode);
		edit.putBoolean("leftAlignedTitle",leftAlignedTitle);
		edit.putBoolean("midi", midi);
		edit.putString("midiScrollDown", midiScrollDown);
		edit.putString("midiScrollUp", midiScrollUp);
		edit.putString("midiMetronomeTap",midiMetronomeTap);
		edit.putBoolean("endOfSongIndicator",endOfSongIndicator);
		edit.putBoolean("sortPlaylistsByDate", sortPlaylistsByDate);
		edit.putBoolean("showListsOnTablets",showListsOnTablets);
		edit.putBoolean("centerNarrowSongs", centerNarrowSongs);
        edit.putBoolean("colorLists", colorLists);
		edit.putBoolean("noSyntaxHighlighting",noSyntaxHighlighting);
		edit.putBoolean("updateSongsFromPeers",updateSongsFromPeers);
		edit.putBoolean("contentZoomPDF",contentZoomPDF);
		edit.putBoolean("freeZoomPDFs",freeZoomPDFs);
	
		// A null or empty name removes the key instead of storing an empty string; load then keeps
		// whatever value the static field already holds.
		if(!TextUtils.isEmpty(currentUser))
			edit.putString("currentUser",currentUser);
		else
			edit.remove("currentUser");
		if(!TextUtils.isEmpty(peer2peerName))
			edit.putString("peer2peerName",peer2peerName);
		else
			edit.remove("peer2peerName");

		// Two old token keys are cleared on every save.
		edit.remove("dropboxTokenKey").remove("dropboxTokenSecret");
		
		edit.putString("maxAutomaticPlaylistCount", maxAutomaticPlaylistCount);

		edit.putBoolean("hasAskedSBLogin",hasAskedSBLogin);
		// The FontPrefs saves run only after this commit.
		edit.commit();
		
		textprefs.save(context);
		chordprefs.save(context);
		tabprefs.save(context);
		commentprefs.save(context);
		highlightprefs.save(context);
	}
	
	/**
	 * Matches the type names given in initFontPrefs. Any other name returns null, and a null type
	 * throws NullPointerException.
	 */
	public FontPrefs getFontPrefs(String type) {
		if(type.equals("lyrics")) return textprefs; 
		if(type.equals("chords")) return chordprefs; 
		if(type.equals("tabs")) return tabprefs; 
		if(type.equals("comments")) return commentprefs;
		if(type.equals("highlights")) return highlightprefs;
		return null;
	}
	
	/**
	 * Each static setter commits its single key at once and needs no Prefs instance.
	 */
	public static void setRegKey(Context context, String regKey) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("regkey",regKey);
		edit.commit();
	}
	/**
	 * Returns an empty string when the key was never set; getUserName does the same, and getRegNag
	 * returns 0.
	 */
	public static String getRegKey(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("regkey","");
	}
	public static void setUserName(Context context, String userName) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("username",userName);
		edit.commit();
	}
	
	public static String getUserName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("username","");
	}

	
	public static void setRegNag(Context context, int regNag) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("regnag",regNag);
		edit.commit();
	}
	
	public static int getRegNag(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("regnag",0);
	}

}
