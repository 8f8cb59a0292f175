/*
 * Tests the settings screens: the preference fragment, its menu actions for layout export, reset,
 * import and delete-all, the font settings with their colour picker and custom font, and the
 * accelerometer sensitivity screen. Preferences changed in the fragment are expected to reach
 * Main.getPrefs when the activity pauses, and the fragment is expected to write Main.getPrefs back
 * over the stored values when it opens. Several checks reload Prefs from storage, so they prove
 * what was saved rather than what is held in memory. File imports are driven by feeding content
 * URIs to receiveResult, and the toasts that follow are awaited.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zenrolia.songbook.AccelerometerSensitivityActivity;
import com.zenrolia.songbook.FontPrefsActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.PrefsFragment;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.TuningActivity;
import com.zenrolia.songbook.util.ColorPickerDialog;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		dir = songFolder();
		write(dir, "Amazing Grace.pro", song("Amazing Grace", "G", "[G]Amazing grace"));
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	private ActivityController<PrefsActivity> settings() {
		ActivityController<PrefsActivity> c = Robolectric.buildActivity(PrefsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrefsActivity.class)).setup();
		// Idles so that posted setup work has finished before the test reads preferences.
		idle();
		return c;
	}

	private static PrefsFragment fragment(Activity a) {
		// The fragment is looked up in the activity's content container.
		return (PrefsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Flattens nested groups into a map keyed by preference key. The groups themselves are not
	 * added.
	 */
	private static void all(PreferenceGroup g, Map<String, Preference> into) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p instanceof PreferenceGroup)
				all((PreferenceGroup) p, into);
			else
				into.put(p.getKey(), p);
		}
	}

	/** J26: a new chorus style reaches the viewer's prefs and its summary. */
	@Test
	public void chorusStyle() throws Exception {
		ActivityController<PrefsActivity> c = settings();
		PrefsFragment f = fragment(c.get());
		ListPreference chorus = (ListPreference) f.findPreference("chorus");
		chorus.setValue(Prefs.ChorusType.CHORUS_SHADE.name());
		// The tree click is what makes the fragment refresh the summary to the chosen entry's
		// label.
		f.onPreferenceTreeClick(f.getPreferenceScreen(), chorus);
		assertEquals(chorus.getEntries()[chorus.findIndexOfValue("CHORUS_SHADE")], chorus.getSummary());
		c.pause();
		// Pausing carries the new value into the app's Prefs as the enum constant.
		assertEquals(Prefs.ChorusType.CHORUS_SHADE, Main.getPrefs().chorus);
	}

	/** Every check box and list on the screen is read by the app's Prefs and written back unchanged. */
	@Test
	public void everyPreferenceKept() throws Exception {
		ActivityController<PrefsActivity> c = settings();
		Map<String, Preference> prefs = new HashMap<>();
		all(fragment(c.get()).getPreferenceScreen(), prefs);
		Map<String, Object> set = new HashMap<>();
		for (Preference p : prefs.values()) {
			// The midi check box and the storage list are left out of the round trip.
			if (p instanceof CheckBoxPreference && !p.getKey().equals("midi")) {
				CheckBoxPreference b = (CheckBoxPreference) p;
				b.setChecked(!b.isChecked());
				set.put(p.getKey(), b.isChecked());
			} else if (p instanceof ListPreference && !p.getKey().equals("storage")) {
				ListPreference l = (ListPreference) p;
				CharSequence[] v = l.getEntryValues();
				// Moves each list to its next entry value, wrapping around. With three values and
				// the current one at index 2, the new index is 0. A value not found gives -1,
				// which becomes 0 and then index 1.
				l.setValue(v[(Math.max(0, l.findIndexOfValue(l.getValue())) + 1) % v.length].toString());
				set.put(p.getKey(), l.getValue());
			}
		}
		// More than 20 changed preferences guards against a screen that silently found almost
		// none.
		assertTrue(set.size() > 20);
		c.pause().stop().destroy();
		settings(); // writes the app's Prefs, loaded at the pause, back over the stored values
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c.get());
		// Stored values are compared as strings, so a Boolean and its stored form compare equal.
		for (Map.Entry<String, Object> e : set.entrySet())
			assertEquals(e.getKey(), String.valueOf(e.getValue()), String.valueOf(sp.getAll().get(e.getKey())));
	}

	/** Tuning, accelerometer and layout rows open their screens. */
	@Test
	public void rowsOpenScreens() throws Exception {
		PrefsActivity a = settings().get();
		PrefsFragment f = fragment(a);
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("tuning"));
		assertEquals(TuningActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The sensitivity row may be absent, and it is only tested when the fragment has it.
		if (f.findPreference("accsensitivity") != null) {
			f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("accsensitivity"));
			assertEquals(AccelerometerSensitivityActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("chords"));
		Intent font = shadowOf(a).getNextStartedActivity();
		assertEquals(FontPrefsActivity.class.getName(), font.getComponent().getClassName());
		// The layout row passes its prefs name, here "chords", to the font screen.
		assertEquals("chords", font.getStringExtra("PREFSNAME"));
	}

	/** J26: export the layout settings, reset them, import the exported file back. */
	@Test
	public void exportResetImportLayout() throws Exception {
		Main.getPrefs().textprefs.size = 33;
		// The size is saved before the screen opens, so the export carries 33.
		Main.getPrefs().save(RuntimeEnvironment.getApplication());
		ActivityController<PrefsActivity> c = settings();
		PrefsActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.exportLayoutSettings);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The export is wrapped in a chooser. The inner send intent's stream URI is kept and fed
		// back to the import later.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(dir, "songbook.songbookfontsettings").isFile());

		shadowOf(a).clickMenuItem(R.id.resetLayoutSettings);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the reset closes the settings screen and leaves a size other than 33.
		assertTrue(a.isFinishing());
		assertNotEquals(33f, Main.getPrefs().textprefs.size, 0.01f);

		PrefsActivity b = settings().get();
		shadowOf(b).clickMenuItem(R.id.importLayoutSettings);
		Intent open = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		// The import result carries the exported file's URI. Reading it happens in the background,
		// so the test waits for the success toast.
		shadowOf(b).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(waitFor(() -> b.getString(R.string.FontSettingsImported).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(33f, Main.getPrefs().textprefs.size, 0.01f);
	}

	/** The sensitivity screen stops listening to the accelerometer once it is closed. */
	@Test
	public void sensitivityScreenReleasesTheSensor() {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// A shadow accelerometer is added so the activity has a sensor to register for.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<AccelerometerSensitivityActivity> c = Robolectric.buildActivity(AccelerometerSensitivityActivity.class).setup();
		// The listener is registered by the end of setup, and it must be gone after destroy.
		assertTrue(shadowOf(sensors).hasListener(c.get()));
		c.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(c.get()));
	}

	/** Text that is not layout settings is not imported. */
	@Test
	public void importRejectsOtherText() {
		// A JSON object without layout fields, text that is not JSON, a JSON array and null are
		// all refused.
		assertFalse(PrefsActivity.importLayout(RuntimeEnvironment.getApplication(), "{\"other\": 1}"));
		assertFalse(PrefsActivity.importLayout(RuntimeEnvironment.getApplication(), "not json"));
		assertFalse(PrefsActivity.importLayout(RuntimeEnvironment.getApplication(), "[1]"));
		assertFalse(PrefsActivity.importLayout(RuntimeEnvironment.getApplication(), null));
	}

	/** J26: delete all songs, after the confirmation. */
	@Test
	public void deleteAllSongs() throws Exception {
		PrefsActivity a = settings().get();
		shadowOf(a).clickMenuItem(R.id.deleteAll);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting all songs removes the song file and confirms with a toast.
		assertFalse(new File(dir, "Amazing Grace.pro").exists());
		assertEquals(a.getString(R.string.AllDeleted), ShadowToast.getTextOfLatestToast());
	}

	/** J27: a colour picked in the font settings is kept; a custom font is checked and can be reset. */
	@Test
	public void fontSettings() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FontPrefsActivity.class)
				.putExtra("PREFSNAME", "chords").putExtra("PREFSTITLE", "Chords");
		ActivityController<FontPrefsActivity> c = Robolectric.buildActivity(FontPrefsActivity.class, i).setup();
		FontPrefsActivity a = c.get();
		a.findViewById(R.id.foregroundColor).performClick();
		ColorPickerDialog d = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.hexText)).setText("#80112233");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		File notFont = write(dir, "notes.txt", "just text");
		a.findViewById(R.id.selectCustomFont).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		Uri uri = androidx.core.content.FileProvider.getUriForFile(a, "com.zenrolia.songbook.provider", notFont);
		// A plain text file offered as a font is rejected with a toast, and no custom font is
		// recorded.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(waitFor(() -> a.getString(R.string.NotAValidFont).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(Main.getPrefs().chordprefs.hasCustomFont());

		File font = new File(dir, "font.ttf");
		java.nio.file.Files.write(font.toPath(), new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 });
		uri = androidx.core.content.FileProvider.getUriForFile(a, "com.zenrolia.songbook.provider", font);
		// The same open intent is reused for a second result. These bytes are accepted, and the
		// reset button becomes visible.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(waitFor(() -> a.findViewById(R.id.resetCustomFont).getVisibility() == android.view.View.VISIBLE));
		a.findViewById(R.id.resetCustomFont).performClick();
		// Resetting clears the custom font at once, without waiting for a pause.
		assertFalse(Main.getPrefs().chordprefs.hasCustomFont());

		// The colour is checked after pause and reload, so it must have been saved, not just set.
		c.pause();
		Main.getPrefs().load(a);
		assertEquals(0x80112233, Main.getPrefs().chordprefs.color);
	}

	/** The colour picker opens showing the colour's own alpha in its hex field. */
	@Test
	public void colorPickerShowsAlpha() {
		ColorPickerDialog d = new ColorPickerDialog(Robolectric.buildActivity(Activity.class).setup().get(), null,
				0x64FFFF00, (o, color) -> { });
		d.show();
		// The field shows the alpha byte too, as eight upper-case hex digits after the #.
		assertEquals("#64FFFF00", ((EditText) d.findViewById(R.id.hexText)).getText().toString());
	}
}
