/*
 * Lists the cloud-stored versions of one song file and, when the screen is left, restores the
 * checked version if its content differs from the local file. onCreate builds the song from the
 * file in the intent and takes an MD5 of it as the local etag. onResume fetches the versions on a
 * background thread and hands them to the list on the UI thread. onPause compares the checked
 * version's etag with the local one and, if they differ, starts the download. fileVersions is
 * replaced only on the UI thread, and onPause reads it by the checked position.
 */
package com.zenrolia.songbook;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenrolia.songbook.data.PDFSong;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.sbcloud.FileUploadSBCloudTask;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.util.ActionBarListActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileVersionsActivity extends ActionBarListActivity {

	private List<FileInfo> fileVersions = new ArrayList<>();
	/**
	 * MD5 of the local file, compared case-insensitively with each version's etag; it stays null
	 * when no path was passed.
	 */
	private String localETag;
	private Song song;

	public final static String SONGPATH = "SONGPATH";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.fileversions);

		File songPath = (File) getIntent().getSerializableExtra(SONGPATH);
		if (songPath != null) {
			// PDF files are wrapped as PDFSong, all other files as Song.
			if (PDFSong.isPDF(songPath))
				song = new PDFSong(songPath);
			else
				song = new Song(songPath);
			song.refreshTitleSubtitle();
			setTitle(song.getTitleSubtitleReference());
			localETag = FileUploadSBCloudTask.fileToMD5(songPath);
		}
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshVersions();
	}

	private void refreshVersions() {
		// Without a login or a song, nothing is fetched and the list stays empty.
		if (SBCloudLogin.isLoggedIn() && song != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The network call runs off the UI thread; posting the result back means
					// fileVersions and the adapter only change on the UI thread.
					final List<FileInfo> versions = SBCloudLogin.instance.getFileVersions(song.category,
							song.path.getName());
					getListView().post(new Runnable() {
						@Override
						public void run() {
							fileVersions = versions;
							fillFileVersions();
						}
					});
				}
			}).start();
		}
	}

	private void fillFileVersions() {

		if (song == null)
			return;

		List<String> strings = new ArrayList<>();
		// Each row shows the short date and size, and rows follow fileVersions order, so a checked
		// position maps straight to its version.
		for (FileInfo f : fileVersions) {
			strings.add(String.format("%s (%d bytes)",
					(DateFormat.getDateInstance(DateFormat.SHORT)).format(f.modificationDate),
					f.size));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
				strings);
		setListAdapter(adapter);
		getListView().setItemsCanFocus(false);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Posted so the check runs after the adapter is in place; the newest entry, item 0, is
		// checked by default.
		getListView().post(new Runnable() {

			@Override
			public void run() {
				if (!fileVersions.isEmpty())
					getListView().setItemChecked(0, true);
			}
		});
		setListAdapter(adapter);
	}

	@Override
	protected void onPause() {
		// Because item 0 is checked by default, leaving without touching the list still restores
		// the first version when its etag differs from the local one.
		int selected = getListView().getCheckedItemPosition();
		if (selected != ListView.INVALID_POSITION) {
			final FileInfo version = fileVersions.get(selected);
			// No download happens if the checked version matches the local file's content.
			// Otherwise the file is downloaded on a background thread, then uploaded to the song
			// book path and the song list refreshed on the UI thread.
			if (localETag == null || !localETag.equalsIgnoreCase(version.etag)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The download runs on a background thread, and the UI step follows only
						// when it reports success.
						boolean result = SBCloudLogin.instance.downloadFileVersion(version, song.category);
						if (result) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DirectorySync.uploadFile(Main.getPrefs(App.getContext()).songBookPath, song.path);
									Main.getSongs().refresh(FileVersionsActivity.this);
								}
							});
						}
					}
				}).start();
			}
		}
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Selection is tracked by the list's single-choice mode; the chosen version is acted on in
		// onPause.
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing leads to onPause, which may restore the checked version.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
