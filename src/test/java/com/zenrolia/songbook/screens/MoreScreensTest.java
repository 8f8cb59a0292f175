/*
 * Drives four screens end to end under Robolectric: importing a song from a web page, retuning a
 * string, setting accelerometer sensitivity and browsing songs on the TV screen. Each test starts
 * from the two songs that setUp writes: one at the top of the song folder and one in the Folk
 * subfolder. The web import test runs a loopback HTTP server, and tearDown stops it. Static app
 * state is cleared both before and after each test, so no test depends on the order in which the
 * tests run.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import com.sun.net.httpserver.HttpServer;
import com.zenrolia.songbook.AccelerometerSensitivityActivity;
import com.zenrolia.songbook.InternetSearchActivity;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongEditActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.TVActivity;
import com.zenrolia.songbook.TVFragment;
import com.zenrolia.songbook.TuningActivity;
import com.zenrolia.songbook.data.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
	private File dir;
	/**
	 * Created only by internetSearchImport, so tearDown checks it for null before stopping it.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Clears statics first, so songFolder and the later loads see a fresh Main and Prefs.
		resetStatics();
		dir = songFolder();
		write(dir, "Amazing Grace.pro", song("Amazing Grace", "G", "[G]Amazing grace"));
		// The subfolder path makes Folk a category, while Amazing Grace at the top level ends up
		// under the unfiled category, as tvScreen expects.
		write(dir, "Folk/Scarborough Fair.pro", song("Scarborough Fair", "Am", "[Am]Are you going"));
	}

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.stop(0);
		resetStatics();
	}

	/**
	 * The newline inside the <pre> is why the test's pattern needs DOTALL.
	 */
	private static final String PAGE = "<html><body><h1>Songs</h1><pre>{title:Wild Mountain Thyme}\n[D]Oh the summer time is coming</pre></body></html>";

	/** J22: a page of a local server opened by URL; the page's song text imported into the editor. */
	@Test
	public void internetSearchImport() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.html", ex -> {
			byte[] b = PAGE.getBytes(StandardCharsets.UTF_8);
			// The fixed length lets the client read exactly these bytes and then stop.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// The real port is only known after binding, so the URL is built from the server's
		// address.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.html";

		InternetSearchActivity a = Robolectric.buildActivity(InternetSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InternetSearchActivity.class)).setup().get();
		((android.widget.RadioButton) a.findViewById(R.id.radioButtonURL)).setChecked(true);
		((EditText) a.findViewById(R.id.search)).setText(url);
		a.findViewById(R.id.buttonGo).performClick();
		// The progress bar must show as soon as Go is pressed, before the page has been handled.
		assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());

		// The host's part: the WebView loads the page, runs the injected script, which reports the page's <pre>.
		WebView web = a.findViewById(R.id.webView);
		// The shadow WebView records the loaded URL, the evaluated script and the registered
		// JavaScript interfaces, but it does not fetch or run anything itself.
		ShadowWebView sw = shadowOf(web);
		assertEquals(url, sw.getLastLoadedUrl());
		String html;
		// The test fetches the same URL itself to get the HTML that a real WebView would have
		// rendered.
		try (InputStream in = new URL(sw.getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Calling onPageFinished by hand makes the activity inject its script. The next assertion
		// checks that the evaluated text is the whole extractText.js asset.
		sw.getWebViewClient().onPageFinished(web, url);
		try (InputStream in = a.getAssets().open("extractText.js")) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), sw.getLastEvaluatedJavascript());
		}
		// Non-greedy matching stops at the first </pre>, and DOTALL lets the match cross the
		// newline in PAGE.
		Matcher pre = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL).matcher(html);
		assertTrue(pre.find());
		// The interface is looked up under the name the activity registered, and the test calls it
		// with the <pre> text in place of the script's callbacks.
		InternetSearchActivity.SBTextExtractor bridge = (InternetSearchActivity.SBTextExtractor) sw.getJavascriptInterface("SBTextExtractor");
		bridge.setSongText(pre.group(1));
		bridge.setText(pre.group(1));
		// The bridge's results reach the UI through the main looper, so the looper is idled before
		// the progress bar is expected to be gone.
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

		// A PopupMenu yields a real Menu to inflate into. The anchor view is null, and the popup
		// is never shown.
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.importSong).isVisible());
		// With song text found, only song import is offered, not page import.
		assertFalse(menu.findItem(R.id.importPage).isVisible());
		shadowOf(a).clickMenuItem(R.id.importSong);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(SongEditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives exactly the <pre> contents in the CONTENT extra.
		assertEquals(pre.group(1), edit.getStringExtra("CONTENT"));

		// The captured intent is used to start the editor, which proves that the editor accepts
		// this extra.
		SongEditActivity e = Robolectric.buildActivity(SongEditActivity.class, edit).setup().get();
		assertTrue(((EditText) e.findViewById(R.id.songEditText)).getText().toString().contains("Oh the summer time is coming"));
	}

	/** J28: the low string tuned to D is stored as the instrument's tuning. */
	@Test
	public void tuning() throws Exception {
		// The activity reads the current instrument, so the test waits up to about five seconds
		// for its background load to finish.
		assertTrue(waitFor(() -> Main.getCurrentInstrument(RuntimeEnvironment.getApplication()).loadFinished()));
		ActivityController<TuningActivity> c = Robolectric.buildActivity(TuningActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TuningActivity.class)).setup();
		Button low = c.get().findViewById(R.id.button1);
		// Button one is the low string, and it shows E before any change.
		assertEquals("E", low.getText().toString());
		low.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Finds the popup item titled D and calls its listener directly, as a tap would.
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getTitle().toString().equals("D"))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		assertEquals("D", low.getText().toString());
		// Pausing stores the tuning, so the checks on the instrument come after it.
		c.pause();
		assertTrue(Main.getCurrentInstrument(c.get()).isDetuned());
		// E down to D is two semitones, so string 0 has a delta of -2.
		assertEquals(-2, Main.getCurrentInstrument(c.get()).getDelta(0));

		// Resumes before the reset click and pauses again, so the reset is stored the same way.
		c.resume();
		c.get().findViewById(R.id.resetTuning).performClick();
		c.pause();
		assertFalse(Main.getCurrentInstrument(c.get()).isDetuned());
	}

	/** J29: the sensitivity slider sets the accelerometer magnitude that is kept. */
	@Test
	public void accelerometerSensitivity() throws Exception {
		ActivityController<AccelerometerSensitivityActivity> c = Robolectric.buildActivity(AccelerometerSensitivityActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AccelerometerSensitivityActivity.class)).setup();
		SeekBar bar = c.get().findViewById(R.id.seekSensitivity);
		// The slider's maximum is expected to store a magnitude of 0.02, within a tolerance of
		// 0.001.
		bar.setProgress(bar.getMax());
		c.pause();
		// Reloads Prefs from storage, so the assertion reads what the pause saved rather than a
		// field set in memory.
		Main.getPrefs().load(c.get());
		assertEquals(0.02f, Main.getPrefs().accelerometerMagnitude, 0.001f);
	}

	/** J30: the TV screen lists the categories with their songs and opens a song. */
	@Test
	public void tvScreen() throws Exception {
		TVActivity a = Robolectric.buildActivity(TVActivity.class).setup().get();
		// Idles so that posted loading finishes before the rows are read.
		idle();
		TVFragment f = (TVFragment) a.getFragmentManager().findFragmentById(R.id.tvFragment);
		ArrayObjectAdapter rows = (ArrayObjectAdapter) f.getAdapter();
		// Both rows are found by header name, so the test does not rely on row order. If a row is
		// missing, the later get fails with a NullPointerException.
		ListRow folk = null, unfiled = null;
		for (int i = 0; i < rows.size(); i++) {
			ListRow r = (ListRow) rows.get(i);
			if (r.getHeaderItem().getName().equals("Folk"))
				folk = r;
			if (r.getHeaderItem().getName().equals(a.getString(R.string.UnfiledCategory)))
				unfiled = r;
		}
		assertEquals("Scarborough Fair", ((Song) folk.getAdapter().get(0)).getTitle());
		Song grace = (Song) unfiled.getAdapter().get(0);
		assertEquals("Amazing Grace", grace.getTitle());
		// Only the item matters to the listener here, so the view holder, row and row view holder
		// are passed as null.
		f.getOnItemViewClickedListener().onItemClicked(null, grace, null, null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(SongViewActivity.class.getName(), view.getComponent().getClassName());
		// The viewer is handed the song's file as the serializable SONGPATH extra.
		assertEquals(grace.path, view.getSerializableExtra("SONGPATH"));
	}
}
