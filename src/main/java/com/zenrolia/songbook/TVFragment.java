/*
 * Builds a leanback browse screen with one row of song cards per category title, then a row of
 * unfiled songs, then a row of two settings cards. Each row is a ListRow with its own adapter of
 * Song or Settings items, drawn by the matching presenter below. One click listener covers every
 * row, tells the item kinds apart by type and opens the matching activity.
 */
package com.zenrolia.songbook;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrolia.songbook.data.Song;

/*
 * Android TV / leanback interface
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TVFragment extends BrowseFragment {
	private ArrayObjectAdapter mRowsAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// UI setup
		setTitle("SongBook");
		// Outer adapter of rows, shown in the order they are added.
		mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
		
		// SONGS
		for(String title: Main.getSongs().getCategoryTitles()) {
			ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new SongCardViewPresenter());
			
			for(Song song : Main.getSongs().categoryForTitle(title).songs) {
				listRowAdapter.add(song);
			}
			HeaderItem header = new HeaderItem(title);
			mRowsAdapter.add(new ListRow(header, listRowAdapter));
		}
		
		ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new SongCardViewPresenter());
		Main.getSongs().categoryForTitle(Main.getPrefs(getActivity()).category);
		// unfiled songs
		for(Song song : Main.getSongs().unfiledCategory.songs) {
			listRowAdapter.add(song);
		}
		// The unfiled row comes after all titled categories, and its header text is taken from
		// string resources.
		HeaderItem header = new HeaderItem(getActivity().getString(R.string.UnfiledCategory));
		mRowsAdapter.add(new ListRow(header, listRowAdapter));


		// sections
		listRowAdapter = new ArrayObjectAdapter(new SettingsViewPresenter());
		// This row holds enum constants, not songs, so SettingsViewPresenter and the Settings
		// branch of the click listener handle these items.
		listRowAdapter.add(Settings.Songs);
		listRowAdapter.add(Settings.Preferences);

		header = new HeaderItem(getActivity().getString(R.string.menu_settings));
		mRowsAdapter.add(new ListRow(header, listRowAdapter));

		// Rows are attached only once all three kinds are built.
		setAdapter(mRowsAdapter);
		
		setOnItemViewClickedListener(new OnItemViewClickedListener() {
			@Override
			public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
				// Items arrive untyped; the instanceof checks decide between a song card and a
				// settings card.
				if(item instanceof Song) {
					Song song = (Song)item;
					Intent intent = new Intent(getActivity(), SongViewActivity.class);
					// SongViewActivity is told which song to show by its path, under the SONGPATH
					// key.
					intent.putExtra("SONGPATH", song.path);
					getActivity().startActivity(intent);
				}
				else if (item instanceof Settings) {
					Settings setting = (Settings) item;
					Intent intent = null;
					switch (setting) {
					case Songs:
						intent = new Intent(getActivity(), SongListActivity.class);
						break;
					case Preferences:
						intent = new Intent(getActivity(), PrefsActivity.class);
						break;
					default:
					}	
					getActivity().startActivity(intent);
				}
			}
		});


	}

	/**
	 * Fixed entries of the settings row: title is the card text and drawableId the resource for
	 * the card image.
	 */
	private enum Settings {
		Songs("Songs", R.mipmap.ic_launcher), 
		Preferences("Preferences", android.R.drawable.ic_menu_preferences);

		public final String title;
		public final int drawableId;

		Settings(String title, int drawableId) {
			this.title = title;
			this.drawableId = drawableId;
		}
	}

	/**
	 * Draws a Settings item as an image card with its title and icon.
	 */
	private class SettingsViewPresenter extends Presenter {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent) {
			ImageCardView imageCardView = new ImageCardView(parent.getContext());
			return new Presenter.ViewHolder(imageCardView);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, Object item) {
			Settings setting = (Settings) item;
			ImageCardView cardView = (ImageCardView) viewHolder.view;

			cardView.setTitleText(setting.title);
			// The two-argument getDrawable needs API 21, which matches the TargetApi annotation on
			// the class.
			cardView.setMainImage(getResources().getDrawable(setting.drawableId, null));
		}

		@Override
		public void onUnbindViewHolder(ViewHolder viewHolder) {
		}
	}

	/**
	 * Draws a Song as a plain text view showing its title.
	 */
	private class SongCardViewPresenter extends Presenter {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent) {
			TextView tv = new TextView(parent.getContext());
			// Both focus flags are set so the text card can take focus within its row.
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);
			return new Presenter.ViewHolder(tv);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, Object item) {
			Song song = (Song) item;
			TextView tv = (TextView) viewHolder.view;
			tv.setText(song.getTitle());
		}

		/**
		 * Binding attached nothing to the view, so there is nothing to undo here.
		 */
		@Override
		public void onUnbindViewHolder(ViewHolder viewHolder) {
		}
	}
}
