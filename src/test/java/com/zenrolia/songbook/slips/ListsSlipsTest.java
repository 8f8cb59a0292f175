/*
 * Checks that the name field of the new-playlist dialog accepts keyboard input as text with each
 * word capitalised. App state is reset before and after the test.
 */
package com.zenrolia.songbook.slips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenrolia.songbook.PlaylistsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Slips of the list screens (playlists, tags, chords, search), each run as the screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class ListsSlipsTest {

	@Before
	public void setUp() throws Exception {
		TestState.reset();
	}

	@After
	public void tearDown() throws Exception {
		TestState.reset();
	}

	/** S9: the keyboard gets a text connection to the name field of a new playlist, with capital words. */
	@Test
	public void renameFieldTakesText() throws Exception {
		PlaylistsActivity a = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.addPlaylist);
		// Idling lets the dialog show before the latest dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// editText searches the dialog's view tree and returns the first EditText it finds.
		EditText e = SettingsSlipsTest.editText(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView());
		EditorInfo info = new EditorInfo();
		// onCreateInputConnection fills info with the field's input type; a null connection would
		// mean the keyboard cannot type into the field.
		assertNotNull(e.onCreateInputConnection(info));
		assertEquals(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS, info.inputType);
	}
}
