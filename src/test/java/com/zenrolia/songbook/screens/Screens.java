/*
 * Collects the steps that the screen tests share: clearing static state, preparing the song folder
 * and files, running the main looper, and answering dialogs and context menus. Tests set up files
 * with songFolder, write and song, start screens, then use idle or waitFor before asserting on
 * results posted to the main thread. Dialog helpers always act on the most recently shown dialog,
 * so a test must call them right after the action that opens that dialog.
 */
package com.zenrolia.songbook.screens;

import com.zenrolia.songbook.TestState;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.songbook.App;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.util.Prefs;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the screen tests: a clean Main, song folders, dialogs and context menus.
 */
final class Screens {
	private Screens() {
	}

	/**
	 * Main's and Prefs' static state outlives Robolectric's per-test reset: clear it.
	 */
	static void resetStatics() throws Exception {
		TestState.reset();
	}

	/**
	 * The app's song folder, with the sample song's copy prevented: the folder exists before the first load.
	 */
	static File songFolder() {
		Main.getPrefs();
		File dir = Songs.getSongBookPath();
		// Creating the folder before any song loading runs is what keeps the sample song from
		// being copied in.
		dir.mkdirs();
		return dir;
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creates missing parents, so a name such as "Folk/x.pro" also creates the category
		// folder.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String song(String title, String key, String line) {
		// For example, song("A", "G", "[G]x") gives "{title:A}\n{key:G}\n[G]x\n". A null key
		// leaves out the key line.
		return "{title:" + title + "}\n" + (key != null ? "{key:" + key + "}\n" : "") + line + "\n";
	}

	static void idle() {
		// Runs all tasks already posted to the main looper, including results that background work
		// has posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds (background tasks post their results).
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds with a 25 ms sleep, so it gives up after roughly five seconds and
		// returns false for the caller to assert on. The condition is checked after each idle, so
		// a result already posted is seen on the first round.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(25);
		}
		return false;
	}

	static AlertDialog latestAlert() {
		// Throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Types into the latest dialog's text field and presses its button.
	 */
	static void answer(String text, int button) {
		AlertDialog d = latestAlert();
		// A null text only presses the button, for dialogs that have no field to fill.
		if (text != null)
			((EditText) findEditText(d.getWindow().getDecorView())).setText(text);
		d.getButton(button).performClick();
		// Idles after the click, so work that the button posts has run by the time the caller
		// asserts.
		idle();
	}

	static void ok(String text) {
		answer(text, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Searches depth first and returns the first EditText in child order, or null if there is
	 * none.
	 */
	private static View findEditText(View v) {
		if (v instanceof EditText)
			return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = findEditText(g.getChildAt(i));
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * A context menu item of a list row, as the list hands it to onContextItemSelected.
	 */
	static RoboMenuItem rowItem(int id, ListView list, int position) {
		// The target view is null. Only the position and the adapter's id for that position are
		// filled in, which is what onContextItemSelected reads.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
				list.getAdapter().getItemId(position));
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	static int position(ListView list, String text) {
		// Compares with String.valueOf, so a null item matches the text "null" rather than
		// throwing. Returns -1 when nothing matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(text))
				return i;
		return -1;
	}

	static File songBook() {
		return Songs.getSongBookPath();
	}
}
