/*
 * Checks the tuning, settings, cloud sync and font screens. Each test resets state, passing
 * TestState.reset the OneDrive client factory class loaded by name. The tuning tests read the
 * per-string deltas of the loaded instrument after TuningActivity is paused. The settings tests
 * work through the PrefsFragment held in android.R.id.content of PrefsActivity. Cloud sync talks
 * to a local OneDriveServer whose url is passed in a system property, which is cleared in finally.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.zenrolia.songbook.FontPrefsActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.PrefsFragment;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.TestState;
import com.zenrolia.songbook.TuningActivity;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.stubs.OneDriveServer;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Slips of the settings screens, each run as the screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSlipsTest {

	@Before
	public void setUp() throws Exception {
		TestState.reset(Class.forName("com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory"));
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset(Class.forName("com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory"));
	}

	/**
	 * Returns Main's current instrument, whichever it is, after polling up to 200 times with 25 ms
	 * sleeps until it has finished loading.
	 */
	private static Instrument guitar() throws Exception {
		Instrument g = Main.getCurrentInstrument(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 200 && !g.loadFinished(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(g.loadFinished());
		return g;
	}

	private static ActivityController<TuningActivity> tuning() {
		return Robolectric.buildActivity(TuningActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TuningActivity.class)).setup();
	}

	/** S2: "Play" with the low string in drop D plays D, not C. */
	@Test
	public void playDropD() throws Exception {
		// String 0 is lowered by 2 before the screen opens, so button1 must read D.
		guitar().setDelta(-2, 0);
		ActivityController<TuningActivity> c = tuning();
		assertEquals("D", ((Button) c.get().findViewById(R.id.button1)).getText().toString());
		// Every player reports a 100000 ms duration, so a seek to 4000 ms is in range.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener collects the player shadows so that the first player's position can
		// be read.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		c.get().findViewById(R.id.playTuning).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The asset holds one note every 2 s from value -12: D below middle C (-10) starts at 4 s.
		assertEquals(4000, players.get(0).getCurrentPositionRaw());
	}

	/** S3: with left-handed display, opening and leaving the screen keeps the tuning. */
	@Test
	public void leftHandedTuningKept() throws Exception {
		Instrument g = guitar();
		// Left-handed display is set before the screen opens; after pause, string 0 must still be
		// -2 and string 5 still 0, so the strings are not swapped on save.
		Prefs.leftHandedChordDisplay = true;
		g.setDelta(-2, 0);
		ActivityController<TuningActivity> c = tuning();
		c.pause();
		assertEquals(-2, g.getDelta(0));
		assertEquals(0, g.getDelta(5));
	}

	/** S4: the B string tuned to C is a semitone up, as the saved tuning reloads. */
	@Test
	public void tunedUpFolded() throws Exception {
		Instrument g = guitar();
		ActivityController<TuningActivity> c = tuning();
		// button5 belongs to string index 4; its popup lists note names.
		c.get().findViewById(R.id.button5).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getTitle().toString().equals("C"))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		c.pause();
		// Going from B to C is one semitone up, so the delta is 1 rather than -11.
		assertEquals(1, g.getDelta(4));
	}

	/**
	 * Builds PrefsActivity and idles so the fragment is attached before it is looked up.
	 */
	private static PrefsFragment settings() {
		PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrefsActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (PrefsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Returns the first EditText in depth-first order, or null if there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** S5: a check box toggled before the current user is set stays toggled on disk. */
	@Test
	public void currentUserKeepsToggle() throws Exception {
		PrefsFragment f = settings();
		((CheckBoxPreference) f.findPreference("leftHandedChordDisplay")).setChecked(true);
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference(PrefsFragment.CURRENTUSER));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(d.getWindow().getDecorView()).setText("Anna");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getBoolean("leftHandedChordDisplay", false));
	}

	/** S7: after an SBCloud logout rebuilds the screen, OneDrive is linked once its permission is granted. */
	@Test
	public void oneDriveAfterSBCloudLogout() throws Exception {
		File drive = Files.createTempDirectory("onedrive").toFile();
		OneDriveServer server = new OneDriveServer(drive, 0, 2);
		System.setProperty("songbook.graph.url", server.url());
		try {
			// With a refresh token stored, the first cloudSync click logs out and rebuilds the
			// screen, so the fragment is looked up again before the second click.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("sb_refresh_token", "t").commit();
			PrefsFragment f = settings();
			PrefsActivity a = (PrefsActivity) f.getActivity();
			f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("cloudSync"));
			shadowOf(Looper.getMainLooper()).idle();
			f = (PrefsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
			f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("cloudSync"));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // OneDrive
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
			// The permission is granted on the app and its result delivered through
			// onRequestPermissionsResult with request code 1.
			a.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS},
					new int[] {PackageManager.PERMISSION_GRANTED});
			// Linking has worked once a SongBook folder shows up in the server's folder; polls for
			// up to about 5 s.
			for (int i = 0; i < 200 && !new File(drive, "SongBook").isDirectory(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertTrue(new File(drive, "SongBook").isDirectory());
		} finally {
			server.stop();
			System.clearProperty("songbook.graph.url");
		}
	}

	/**
	 * Opens FontPrefsActivity for the prefs group named in PREFSNAME.
	 */
	private static ActivityController<FontPrefsActivity> fonts(String name) {
		return Robolectric.buildActivity(FontPrefsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				FontPrefsActivity.class).putExtra(FontPrefsActivity.PREFSNAME, name)).setup();
	}

	/** S10: a lyrics size picked on a dense screen comes back from the exported layout file. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void largeSizeImported() throws Exception {
		// The song book folder must exist, since the export writes its file there.
		Main.getPrefs().songBookPath.mkdirs();
		ActivityController<FontPrefsActivity> c = fonts("lyrics");
		((SeekBar) c.get().findViewById(R.id.size)).setProgress(149);
		c.pause();
		PrefsActivity a = (PrefsActivity) settings().getActivity();
		shadowOf(a).clickMenuItem(R.id.exportLayoutSettings);
		String text = new String(Files.readAllBytes(new File(Main.getPrefs().songBookPath,
				"songbook.songbookfontsettings").toPath()), StandardCharsets.UTF_8);
		// The size is set to 14 before the import, so the assert proves the import wrote 150.
		Main.getPrefs().textprefs.size = 14;
		assertTrue(PrefsActivity.importLayout(a.getApplicationContext(), text));
		assertEquals(150f, Main.getPrefs().textprefs.size, 0.01f);
	}

	/** S12: tabs open in a fixed font, so bold and italic are off and cannot be picked. */
	@Test
	public void fixedFontDisablesStyles() throws Exception {
		FontPrefsActivity a = fonts("tabs").get();
		assertTrue(((CheckBox) a.findViewById(R.id.fixedFont)).isChecked());
		assertFalse(a.findViewById(R.id.boldFont).isEnabled());
		assertFalse(a.findViewById(R.id.italicFont).isEnabled());
	}
}
