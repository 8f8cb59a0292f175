/*
 * Lets the user pick the category of one song or playlist, or manage all categories, depending on
 * whether the intent carries a SONGPATH or PLAYLISTPATH file. onCreate loads the song or playlist
 * into a field, onResume fills the list through fillCategories, and onPause writes the checked
 * category back, so these three calls must run in that order. In chooser mode the list holds
 * single-choice category titles plus a final unfiled row. In manage mode each row shows a title
 * and its song count, and tapping it opens a context menu to delete, rename or turn it into a
 * playlist.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.zenrolia.songbook.data.Category;
import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Playlist;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;
import com.zenrolia.util.ActionBarListActivity;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Select and manage categories for a song or playlist or manage all categories
 */
public class CategoriesActivity extends ActionBarListActivity {

	/**
	 * Intent extra holding a File; when present the screen chooses a category for that song.
	 */
	public static final String SONGPATH = "SONGPATH";
	/**
	 * Read only when SONGPATH is absent; when present the screen chooses a category for that
	 * playlist.
	 */
	public static final String PLAYLISTPATH = "PLAYLISTPATH";
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int RENAME_ID = Menu.FIRST + 2;

	/**
	 * Non-null only in song chooser mode; onPause uses it to decide whether to store a new
	 * category.
	 */
	@Nullable
	private Song song;
	@Nullable
	private Playlist playlist;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.categories);

		// Loads the song and playlist lists before anything below reads them.
		Main.getSongs().refreshIfEmpty(this);
		Main.getPlaylists().refreshIfEmpty();

		File path = (File) getIntent().getSerializableExtra(SONGPATH);
		if (path != null) { // getting category for song
			// A PDF gets its own type so that onPause moves the file instead of rewriting it.
			if (PDFSong.isPDF(path)) {
				song = new PDFSong(path);
			} else {
				song = new Song(path);
			}
			song.refreshTitleSubtitle();
			setTitle(R.string.ChangeCategory);
			getSupportActionBar().setSubtitle(song.getTitle());
		} else {
			path = (File) getIntent().getSerializableExtra(PLAYLISTPATH);
			if (path != null) { // getting category for playlist
				playlist = new Playlist(path);
				playlist.refresh();
				setTitle(R.string.ChangeCategory);
				getSupportActionBar().setSubtitle(playlist.title);
			}
		}
		// Needed so that openContextMenu in onListItemClick shows the category menu.
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refilled on every resume so titles and song counts reflect changes made on other
		// screens.
		fillCategories();
	}

	private void fillCategories() {
		// Rereads songs each time, so counts and titles follow renames and deletes made in the
		// dialogs.
		Main.getSongs().refresh(this);
		if (song != null || playlist != null) { // choose
			String currentCategoryTitle = null;
			if (song != null) {
				currentCategoryTitle = song.category;
			} else {
				if (playlist != null) {
					currentCategoryTitle = playlist.category();
				}
			}
			// A missing category is treated as "", which stands for unfiled, so the equals checks
			// below cannot hit null.
			if (currentCategoryTitle == null) {
				currentCategoryTitle = "";
			}
			List<String> categories = Main.getSongs().getCategoryTitles();
			String uTitle = getString(R.string.UnfiledCategory);
			// The unfiled row goes last, so its position equals the number of real titles;
			// onCreateContextMenu relies on that to skip it.
			categories.add(uTitle);
			setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, categories));
			getListView().setItemsCanFocus(false);
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Checks the current row, e.g. for [A, B, Unfiled] and current "" neither A nor B
			// matches and index 2 is checked; a title that no longer exists leaves no row checked.
			int i = 0;
			for (String title : categories) {
				if (currentCategoryTitle.equals(title)) {
					getListView().setItemChecked(i, true);
					break;
				}
				if (currentCategoryTitle.equals("") && title.equals(uTitle)) {
					getListView().setItemChecked(i, true);
					break;
				}
				i++;
			}
		} else { // manage
			final List<String> categories = Main.getSongs().getCategoryTitles();
			setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_2, categories) {
				@Override
				public View getView(int pos, View vv, ViewGroup parent) {
					View v = vv;
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) CategoriesActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.simple_list_item_2, null);
					}

					final String title = categories.get(pos);

					Log.v("SongBook", "list song " + song);

					TextView tt = (TextView) v.findViewById(android.R.id.text1);
					TextView bt = (TextView) v.findViewById(android.R.id.text2);
					// Medium list size falls through and keeps the layout's own text appearance.
					if (Main.getPrefs(CategoriesActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_LARGE) {
						tt.setTextAppearance(CategoriesActivity.this, android.R.style.TextAppearance_Large);
						bt.setTextAppearance(CategoriesActivity.this, android.R.style.TextAppearance_Medium);
					} else if (Main.getPrefs(CategoriesActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_SMALL) {
						tt.setTextAppearance(CategoriesActivity.this, android.R.style.TextAppearance_Small);
						bt.setTextAppearance(CategoriesActivity.this, android.R.style.TextAppearance_Small);
					}
					tt.setText(title);
					bt.setText("" + Main.getSongs().numberOfSongsInCategory(title));

					v.setTag(Integer.valueOf(pos));

					return v;
				}
			});
		}
	}

	@Override
	protected void onPause() { // store selected category in song
		int pos = getListView().getCheckedItemPosition();
		String category = (String) getListView().getItemAtPosition(pos);

		String uTitle = getString(R.string.UnfiledCategory);

		// Skips unchanged choices, including an unfiled song ("") whose unfiled row is still
		// checked.
		if (song != null && (!song.category.equals(category) &&
				!(song.category.equals("") && category.equals(uTitle)))) {
			song.refresh();

			Log.v("SongBook", "Changing category for song " + song + " to " + category);

			// Only the PDF branch moves the file directly; every other song goes through
			// changeSongCategory.
			if (song instanceof PDFSong) {
				// A PDF is moved rather than rewritten. The target is the folder named after the
				// category under the song book path, or the song book path itself for unfiled.
				File file = new File(category.equals(uTitle) ? Songs.getSongBookPath() : new File(Songs.getSongBookPath(), category), song.path.getName());
				// If the move fails, the path, the category and the remote copy stay as they were.
				if (song.path.renameTo(file)) { // moved to new location
					// Runs before song.path is reassigned, so the remote copy removed is the one
					// at the old location.
					DirectorySync.deleteRemoteFile(Main.getPrefs().songBookPath, song.path);
					song.path = file;
					song.category = category;
					// Unfiled is stored as an empty category, matching the check in
					// fillCategories.
					if (category.equals(uTitle)) song.category = "";
					DirectorySync.uploadFile(Main.getPrefs().songBookPath, song.path);
				}

			} else {
				changeSongCategory(category);
			}
		} else if (playlist != null) {
			if (category.equals(uTitle)) {
				playlist.changeCategory(null);
			} else {
				playlist.changeCategory(category);
			}

		}
		super.onPause();
	}

	/**
	 * Rewrites a text song under a new category: reload, delete the old file locally and remotely,
	 * clear the path and save. If saving fails, the song is saved again at its old path; on
	 * success its images are moved from the old folder to the new one.
	 */
	void changeSongCategory(String category) {
		String uTitle = getString(R.string.UnfiledCategory);
		File oldPath = song.path;
		// Content must be in memory before the file is deleted below.
		song.refresh(); // reload content
		song.path.delete();
		// song.path still points to the old file here, so the remote delete targets the old
		// location.
		DirectorySync.deleteRemoteFile(Main.getPrefs().songBookPath, song.path);

		song.path = null;
		song.category = category;
		if (category.equals(uTitle)) {
			song.category = "";
		}

		if (!song.save(this)) {
			song.path = oldPath;
			song.save(this);
		} else { // move images to new location
			// Image names are relative to the song's folder, so each one is moved from the old
			// parent folder to the new one. A failed move is only logged and the loop carries on.
			for (String imgPath : song.images()) {
				File from = new File(oldPath.getParentFile(), imgPath);
				File to = new File(song.path.getParentFile(), imgPath);
				try {
					Files.move(from, to);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Could not copy file " + from + " to " + to + ": " + e);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows only open the menu in manage mode; in chooser mode a tap just checks the row.
		if (song == null && playlist == null) {
			openContextMenu(v);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addCategory:
			// A null title tells the dialog to add a new category instead of renaming one.
			addOrRenameCategory(null);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.categories, menu);
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.equals(getListView())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			List<String> titles = Main.getSongs().getCategoryTitles();
			// For an ArrayAdapter the id equals the row position, so an id past the real titles
			// marks the unfiled row.
			if (info.id >= titles.size()) return; // the chooser's unfiled row has no menu
			getMenuInflater().inflate(R.menu.category_context, menu);
			menu.setHeaderTitle(titles.get((int) info.id));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Indexes a fresh title list by position, so it relies on the same order as the list built
		// in fillCategories.
		final String cat = Main.getSongs().getCategoryTitles().get((int) info.id);
		switch (item.getItemId()) {
		case R.id.deleteCategory:
			deleteCategory(cat);
			return true;
		case R.id.renameCateory:
			addOrRenameCategory(cat);
			return true;
		case R.id.createPlaylistFromCategory:
			createPlaylist(cat);
			return true;
		default:
		}
		return false;
	}

	private void createPlaylist(String catTitle) {
		Category cat = Main.getSongs().categoryForTitle(catTitle);
		Playlist playlist = new Playlist();
		// When a playlist with this title already exists, newTitle supplies a different one.
		playlist.title = (Main.getPlaylists().playlistForTitle(catTitle) != null)
				? Main.getPlaylists().newTitle(catTitle)
				: catTitle;

		playlist.songs.addAll(cat.songs);
		playlist.save(this);
		Main.getPlaylists().refresh(); // so a second run sees this title
		Toast.makeText(this, getString(R.string.PlaylistCreated, playlist.title), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for confirmation with two actions: delete the category, or move its songs to unfiled
	 * first. Either way the remote folder is removed, the list is refilled and RESULT_OK is set
	 * for the caller.
	 */
	private void deleteCategory(final String cat) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.ConfirmDeleteCategory, cat))
				.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Category category = Main.getSongs().categoryForTitle(cat);
						category.getPath();
						category.delete();
						DirectorySync.deleteRemoteDirectory(Main.getPrefs(CategoriesActivity.this).songBookPath, category.title);
						fillCategories();
						setResult(RESULT_OK);
					}
				})
				.setNeutralButton(R.string.MoveSongsToUnfiled, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Category category = Main.getSongs().categoryForTitle(cat);
						category.getPath();
						category.moveTo(CategoriesActivity.this, Main.getSongs().unfiledCategory);
						DirectorySync.deleteRemoteDirectory(Main.getPrefs(CategoriesActivity.this).songBookPath, category.title);
						fillCategories();
						setResult(RESULT_OK);
					}
				}).show();
	}

	/**
	 * A null cat adds a new category; otherwise the named one is renamed, both locally and in
	 * DirectorySync.
	 */
	private void addOrRenameCategory(final String cat) { // null: add
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (cat != null) {
			builder.setMessage(getString(R.string.Rename) + " " + cat);
		} else {
			builder.setMessage(getString(R.string.AddCategory));
		}

		// Set an EditText view to get user input
		final EditText catnameinput = new EditText(this);
		catnameinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		catnameinput.setText(cat);
		catnameinput.selectAll();

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int i) {
				// Slashes become spaces so the name stays a single folder name, e.g. "Rock/Pop"
				// becomes "Rock Pop".
				String value = catnameinput.getText().toString().replace('/', ' ').replace('\\', ' ');
				// An empty name only shows a hint; no category is created or renamed.
				if (value.length() == 0) {
					Toast.makeText(CategoriesActivity.this, R.string.EnterCategoryName, Toast.LENGTH_SHORT).show();
					return;
				}
				if (cat != null) {
					Main.getSongs().categoryForTitle(cat).renameTo(value);
					DirectorySync.renameDirectory(Main.getPrefs(CategoriesActivity.this).songBookPath, cat, value);
				} else {
					Category.create(value);
					DirectorySync.createRemoteDirectory(Main.getPrefs(CategoriesActivity.this).songBookPath, value);
				}
				fillCategories();
				setResult(RESULT_OK);
			}
		});
		AlertDialog dialog = builder.create();
		// Pads the input field by 10 dp on every side inside the dialog.
		int pad = Util.dp(this, 10);
		dialog.setView(catnameinput, pad, pad, pad, pad);
		dialog.show();
		catnameinput.requestFocus();
	}

}
