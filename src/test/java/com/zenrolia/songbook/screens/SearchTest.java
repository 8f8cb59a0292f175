/*
 * Exercises the search results screen: queries typed into its SearchView, search intents delivered
 * to a running screen, and context actions on hits, namely adding to a playlist, deleting and
 * changing category. Searches finish in the background and post their hits, so tests wait with
 * waitFor until the list changes. The change-category tests check the files on disk, including a
 * PDF's bytes and a song's image, after the move.
 */
package com.zenrolia.songbook.screens;

import static com.zenrolia.songbook.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SearchResultsActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		resetStatics();
		dir = songFolder();
		write(dir, "Amazing Grace.pro", song("Amazing Grace", "G", "[G]Amazing grace how sweet the sound"));
		write(dir, "Folk/Scarborough Fair.pro", song("Scarborough Fair", "Am", "[Am]Parsley sage rosemary"));
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	private ActivityController<SearchResultsActivity> start() {
		return Robolectric.buildActivity(SearchResultsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)).setup();
	}

	/**
	 * Searches the view tree depth first for the first SearchView, so the test does not depend on
	 * where the toolbar places it.
	 */
	private static SearchView searchView(View v) {
		if (v instanceof SearchView)
			return (SearchView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SearchView s = searchView(((ViewGroup) v).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}

	/**
	 * List items are maps, and a hit is matched on the value stored under "title".
	 */
	private static boolean has(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")))
				return true;
		return false;
	}

	/** J21 from the menu: a word of one song's lyrics typed into the search field finds that song, which opens. */
	@Test
	public void searchFromMenu() throws Exception {
		SearchResultsActivity a = start().get();
		idle();
		SearchView sv = searchView(a.getWindow().getDecorView());
		assertNotNull(sv);
		// Passing true submits the query, which starts the search.
		sv.setQuery("rosemary", true);
		ListView list = a.getListView();
		assertTrue(waitFor(() -> has(list, "Scarborough Fair")));
		assertFalse(has(list, "Amazing Grace"));
		// Row 0 is the only hit, Scarborough Fair. No view is passed because the click handler
		// only needs the position.
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(SongViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(new File(dir, "Folk/Scarborough Fair.pro"), view.getSerializableExtra("SONGPATH"));
	}

	/** Hits of a search that a newer one replaced before they were shown stay out of the list. */
	@Test
	public void replacedSearchShowsNoHits() throws Exception {
		SearchResultsActivity a = start().get();
		idle();
		SearchView sv = searchView(a.getWindow().getDecorView());
		// False only sets the text, relying on the screen to search as the query changes.
		sv.setQuery("grace", false);
		CountDownLatch searched = new CountDownLatch(1), release = new CountDownLatch(1);
		// The serial executor runs its tasks one at a time in order. Once this blocker starts, any
		// task queued there before it has finished, and any task queued after it must wait for
		// release.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			searched.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		searched.await(); // the search ran; its hits wait for the main thread
		sv.setQuery("gracez", false);
		// The replaced search's posted hits run here, after the newer query has been set, so they
		// must not reach the list.
		idle();
		release.countDown();
		// The newer query matches nothing, so an empty list shows that the older hits were
		// discarded.
		assertEquals(0, a.getListView().getAdapter().getCount());
	}

	private SearchResultsActivity searchFor(ActivityController<SearchResultsActivity> c, String q) throws Exception {
		// newIntent delivers the search to the already running activity, as a system search would.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
		assertTrue(waitFor(() -> c.get().getListView().getAdapter().getCount() > 0));
		return c.get();
	}

	/** A system search reaching the running screen; a hit added to a playlist and deleted. */
	@Test
	public void systemSearchAndActOnHits() throws Exception {
		Playlist p = new Playlist();
		p.title = "Gig";
		// The playlist is saved and refreshed before the screen starts, so the add-to-playlist
		// dialog lists it as item 0.
		p.save(RuntimeEnvironment.getApplication());
		Main.getPlaylists().refresh();
		ActivityController<SearchResultsActivity> c = start();
		SearchResultsActivity a = searchFor(c, "sweet");
		ListView list = a.getListView();
		assertTrue(has(list, "Amazing Grace"));

		a.onContextItemSelected(rowItem(R.id.addToPlayList, list, 0));
		shadowOf(latestAlert()).clickOnItem(0);
		Main.getPlaylists().refresh();
		assertEquals(1, Main.getPlaylists().playlistForTitle("Gig").songs.size());

		a.onContextItemSelected(rowItem(R.id.delete, list, 0));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(dir, "Amazing Grace.pro").exists());
		// Deleting the file makes the screen search again in the background, and the hit leaves
		// the list.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 0));
	}

	private void changeCategory(SearchResultsActivity a, String category) {
		a.onContextItemSelected(rowItem(R.id.changeCategory, a.getListView(), 0));
		AlertDialog d = latestAlert();
		// Clicks the item whose label equals the category. Categories are matched by their shown
		// text.
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (String.valueOf(d.getListView().getAdapter().getItem(i)).equals(category))
				shadowOf(d).clickOnItem(i);
		idle();
	}

	/** Changing the category of a PDF hit moves the PDF unchanged. */
	@Test
	public void pdfHitChangesCategory() throws Exception {
		// The file's bytes are compared exactly after the move to prove the content is unchanged.
		byte[] pdf = "%PDF-1.4\n1 0 obj\n<<>>\nendobj\n%%EOF\n".getBytes("ISO-8859-1");
		java.nio.file.Files.write(new File(dir, "Sheet Music.pdf").toPath(), pdf);
		// The PDF is found by its file name, since it has no title directive.
		SearchResultsActivity a = searchFor(start(), "Sheet Music");
		changeCategory(a, "Folk");
		File moved = new File(dir, "Folk/Sheet Music.pdf");
		assertTrue(moved.isFile());
		assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(moved.toPath()));
		assertFalse(new File(dir, "Sheet Music.pdf").exists());
	}

	/** A song's images follow it to its new category. */
	@Test
	public void imagesFollowSong() throws Exception {
		// The song refers to its image by a relative src, so the image must move into the same
		// target folder.
		write(dir, "Folk/Pictured.pro", "{title:Pictured}\n{image: src=\"pic.png\"}\n[C]Pictured song\n");
		write(dir, "Folk/pic.png", "png");
		SearchResultsActivity a = searchFor(start(), "Pictured");
		// Moving to the unfiled category puts both files at the top of the song folder.
		changeCategory(a, a.getString(R.string.UnfiledCategory));
		assertTrue(new File(dir, "Pictured.pro").isFile());
		assertTrue(new File(dir, "pic.png").isFile());
	}

	/** A category added from the change-category dialog is offered by the next one. */
	@Test
	public void addedCategoryIsOffered() throws Exception {
		SearchResultsActivity a = searchFor(start(), "sweet");
		// Choosing the add entry opens a name dialog, which ok answers with "Live".
		changeCategory(a, a.getString(R.string.AddCategory));
		ok("Live");
		// The second dialog must now offer "Live", and picking it moves the song into that folder.
		changeCategory(a, "Live");
		assertTrue(new File(dir, "Live/Amazing Grace.pro").isFile());
	}

	/** Coming back from the song viewer searches again: a song deleted there leaves the list. */
	@Test
	public void searchedAgainAfterViewer() throws Exception {
		ActivityController<SearchResultsActivity> c = start();
		SearchResultsActivity a = searchFor(c, "sweet");
		a.getListView().performItemClick(null, 0, 0);
		org.robolectric.shadows.ShadowActivity.IntentForResult view = shadowOf(a).getNextStartedActivityForResult();
		// A non-negative request code shows the viewer was started for a result, which is what
		// triggers the new search on return.
		assertTrue(view.requestCode >= 0);
		new File(dir, "Amazing Grace.pro").delete();
		// The song list is refreshed after the deletion, so the new search cannot find the deleted
		// song.
		Main.getSongs().refresh(a);
		shadowOf(a).receiveResult(view.intent, android.app.Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> a.getListView().getAdapter().getCount() == 0));
	}
}
