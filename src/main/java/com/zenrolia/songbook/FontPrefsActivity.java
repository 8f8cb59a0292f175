/*
 * Lets the user edit one named font setting (size, foreground and background colour,
 * fixed/bold/italic style, or a custom font file) while a live preview redraws a built-in sample
 * song. onCreate loads the FontPrefs object named by the PREFSNAME extra and wires every control
 * so that it writes straight into that object and then calls refresh(). refresh() redraws the
 * preview and swaps the style checkboxes for the reset button when a custom font is set. The
 * edited object is written back in onPause.
 */
package com.zenrolia.songbook;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.ColorPickerDialog;
import com.zenrolia.songbook.util.FontPrefs;
import com.zenrolia.songbook.util.Util;

public class FontPrefsActivity extends AppCompatActivity {

	/**
	 * Shared, mutable settings object: every listener writes into it directly, and the preview and
	 * onPause read from it.
	 */
	private FontPrefs fontPrefs;
	private static final int SELECT_FONT_FILE_REQUEST = 1;

	public static final String PREFSNAME = "PREFSNAME";
	public static final String PREFSTITLE = "PREFSTITLE";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fontdialogpreference);
		setTitle(getIntent().getStringExtra(PREFSTITLE));
		String name = getIntent().getStringExtra(PREFSNAME);
		fontPrefs = Main.getPrefs(this).getFontPrefs(name);
		fontPrefs.save(this);

		// The preview shows the sample song at scale 1. Views have no size yet during onCreate, so
		// the layout-change listener redraws once the real width is known.
		final SongView songView = findViewById(R.id.songView);
		Log.v("SongBook", "onBindDialog w=" + songView.getWidth());
		songView.scale = 1;
		songView.song = new Song();
		songView.song.text = SAMPLE_SONG;
		songView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				songView.refresh();
			}
		});

		final SeekBar bar = findViewById(R.id.size);
		TextView txv = new TextView(this);
		// The slider range is five times a default TextView's text size in pixels. If the stored
		// size is larger, the range becomes size + 10 instead: with a default range of 70 and a
		// size of 80, the maximum is 90.
		float maxsize = 5 * txv.getTextSize();
		bar.setMax((int) (maxsize < fontPrefs.size ? fontPrefs.size + 10 : maxsize));
		// Progress is size - 1 and the listener maps it back as progress + 1, so the smallest
		// selectable size is 1, never 0.
		bar.setProgress((int) fontPrefs.size - 1);
		final TextView tv = findViewById(R.id.textViewFontSize);
		tv.setText(getString(R.string.FontSize) + " " + String.format("%.1f", fontPrefs.size));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fontPrefs.size = progress + 1;
				tv.setText(getString(R.string.FontSize) + " " + String.format("%.1f", fontPrefs.size));
				refresh();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		Button foreGroundColorBtn = findViewById(R.id.foregroundColor);
		foreGroundColorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(FontPrefsActivity.this, null, fontPrefs.color,
						new ColorPickerDialog.OnClickListener() {

							@Override
							public void onClick(Object object, int color) {
								fontPrefs.color = color;
								refresh();
							}
						});
				dialog.setTitle(R.string.ForegroundColor);
				dialog.show();
			}
		});

		Button backGroundColorBtn = findViewById(R.id.backgroundColor);
		backGroundColorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(FontPrefsActivity.this, null, fontPrefs.backgroundColor,
						new ColorPickerDialog.OnClickListener() {

							@Override
							public void onClick(Object object, int backgroundColor) {
								fontPrefs.backgroundColor = backgroundColor;
								refresh();
							}
						});
				dialog.setTitle(R.string.BackgroundColor);
				dialog.show();
			}
		});

		// Fixed-width is exclusive with bold and italic: checking one side unchecks and disables
		// the other. Each checkbox is drawn in the style it stands for.
		final CheckBox fixed = findViewById(R.id.fixedFont);
		fixed.setTypeface(Typeface.MONOSPACE);
		final CheckBox bold = findViewById(R.id.boldFont);
		bold.setTypeface(Typeface.create((String) null, Typeface.BOLD));
		final CheckBox italic = findViewById(R.id.italicFont);
		italic.setTypeface(Typeface.create((String) null, Typeface.ITALIC));

		fixed.setChecked(fontPrefs.isFixed);
		fixed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fontPrefs.isFixed = isChecked;
				// Unchecking bold and italic here fires their listeners, which re-enable this box;
				// fixed is already checked, so that does no harm.
				if (isChecked) {
					bold.setChecked(false);
					italic.setChecked(false);
				}
				bold.setEnabled(!isChecked);
				italic.setEnabled(!isChecked);
				refresh();
			}
		});

		bold.setChecked(fontPrefs.isBold);
		bold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fontPrefs.isBold = isChecked;
				// This setChecked(false) fires the fixed listener, which re-enables bold and
				// italic. The setEnabled call that follows runs afterwards, so the final enabled
				// state of the fixed box is the one set here.
				if (isChecked)
					fixed.setChecked(false);
				fixed.setEnabled(!isChecked);
				refresh();
			}
		});

		italic.setChecked(fontPrefs.isItalic);
		// The listeners are attached after the first setChecked calls, so the initial exclusion is
		// applied here.
		bold.setEnabled(!fontPrefs.isFixed);
		italic.setEnabled(!fontPrefs.isFixed);
		fixed.setEnabled(!fontPrefs.isBold && !fontPrefs.isItalic);
		italic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fontPrefs.isItalic = isChecked;
				if (isChecked)
					fixed.setChecked(false);
				fixed.setEnabled(!isChecked);
				refresh();
			}
		});

		Button resetCustomFont = findViewById(R.id.resetCustomFont);
		resetCustomFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontPrefs.deleteCustomFont();
				refresh();
			}
		});

		Button selectCustomFont = findViewById(R.id.selectCustomFont);
		selectCustomFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCustomFont();
			}
		});

	}

	/**
	 * A custom font replaces the built-in styles, so while one is set the style checkboxes are
	 * hidden and only the reset button is shown; otherwise the reverse.
	 */
	private void refresh() {
		SongView songView = findViewById(R.id.songView);
		songView.refresh();
		if (fontPrefs.hasCustomFont()) {
			findViewById(R.id.resetCustomFont).setVisibility(View.VISIBLE);
			findViewById(R.id.boldFont).setVisibility(View.GONE);
			findViewById(R.id.italicFont).setVisibility(View.GONE);
			findViewById(R.id.fixedFont).setVisibility(View.GONE);
		} else {
			findViewById(R.id.resetCustomFont).setVisibility(View.GONE);
			findViewById(R.id.boldFont).setVisibility(View.VISIBLE);
			findViewById(R.id.italicFont).setVisibility(View.VISIBLE);
			findViewById(R.id.fixedFont).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the system document picker for any openable file type; the answer arrives in
	 * onActivityResult under SELECT_FONT_FILE_REQUEST.
	 */
	private void selectCustomFont() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(intent, SELECT_FONT_FILE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (requestCode == SELECT_FONT_FILE_REQUEST && resultCode == RESULT_OK && resultData != null) {
			Uri uri = resultData.getData();

			// Only content URIs are handled. The file is first copied locally, then checked in the
			// callback: an unreadable font is rejected, and so is a proportional font while
			// fixed-width is selected. A rejected font is deleted again and a toast names the
			// reason.
			if (uri.getScheme().equals("content")) {
				Util.copyContentToLocalFile(getContentResolver(), uri, f -> {
					fontPrefs.setCustomFont(f);
					if (!fontPrefs.isValidCustomFont()) {
						Toast.makeText(FontPrefsActivity.this, R.string.NotAValidFont, Toast.LENGTH_LONG).show();
						fontPrefs.deleteCustomFont();
					} else if (fontPrefs.isFixed && !fontPrefs.isCustomFixedWidthFont()) {
						Toast.makeText(FontPrefsActivity.this, R.string.NotAFixedWidthFont, Toast.LENGTH_LONG).show();
						fontPrefs.deleteCustomFont();
					} else {
						refresh();
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onPause() {
		// Saving happens before super.onPause so that changes made on this screen are persisted
		// whenever it leaves the foreground.
		fontPrefs.save(this);
		super.onPause();
	}

	/**
	 * Sample text for the preview: chords in brackets, inline and standalone directives, and a tab
	 * section between {sot} and {eot}.
	 */
	private static final String SAMPLE_SONG = "Al[Am]as, my [C]{soh}love{eoh}, you [G]do me [Em]wrong {c: Solo}\n"
			+ "{sot}\n" + "E|---|------|-0--10-|------|---\n" + "B|---|-1--3-|-1-----|-3--0-|---\n"
			+ "G|-2-|-2----|-0-----|-0----|-0-\n" + "{eot}";
}
