/*
 * Runs a web search or opens a typed address in an embedded WebView so the user can find song text
 * to import. After each page finishes loading, a bundled JavaScript asset is run on it and reports
 * text back through the SBTextExtractor bridge. The bridge stores the text and posts to a handler
 * on the UI thread, which hides the progress bar and rebuilds the options menu. The menu then
 * offers to import either the song text or the whole page, and import hands the text to
 * SongEditActivity.
 */
package com.zenrolia.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InternetSearchActivity extends AppCompatActivity {

	private WebView webView;
	private ProgressBar progressIndicator;
	private EditText searchText;
	private RadioButton radioGoogle;
	private RadioButton radioBing;
	private RadioButton radioUrl;
	private static final String EXTRACT_JAVASCRIPT = "extractText.js";
	private static final int REQUEST_IMPORT = 1;

	private String textToImport;
	private String songTextToImport;
	/**
	 * Script text read once from assets in loadJS; if reading fails it stays null.
	 */
	private String extractJS;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.internetsearch);
		setTitle(R.string.InternetSearch);

		loadJS();

		webView = findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals("about:blank"))
					return true;
				Log.v("SongBook", "opening " + url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v("SongBook", "Load page " + url + " finished");
				view.evaluateJavascript(extractJS, null); // extract text to be imported
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.addJavascriptInterface(new SBTextExtractor(), "SBTextExtractor");

		progressIndicator = findViewById(R.id.progressBar);
		progressIndicator.setVisibility(View.GONE);

		searchText = findViewById(R.id.search);
		radioGoogle = findViewById(R.id.radioButtonGoogle);
		radioBing = findViewById(R.id.radioButtonBing);
		radioUrl = findViewById(R.id.radioButtonURL);

		// The radio button is preset from the saved search type, with Google as the fallback for
		// any other value.
		if (Main.getPrefs(this).search == Prefs.SearchType.SEARCH_BING) {
			radioBing.setChecked(true);
		} else if (Main.getPrefs(this).search == Prefs.SearchType.SEARCH_CUSTOMURL) {
			radioUrl.setChecked(true);
		} else {
			radioGoogle.setChecked(true);
		}

		Button goButton = findViewById(R.id.buttonGo);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0); // close keyboard
				doSearch();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// true also removes the disk cache, not just the in-memory one.
		webView.clearCache(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.internet_search, menu);
		Util.colorMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem importSong = menu.findItem(R.id.importSong);
		MenuItem importPage = menu.findItem(R.id.importPage);
		importSong.setVisible(false);
		importPage.setVisible(false);
		// Song text takes precedence: at most one import item is visible, and it is the page item
		// only when no song text was found.
		if (!TextUtils.isEmpty(songTextToImport)) {
			importSong.setVisible(true);
		} else if (!TextUtils.isEmpty(textToImport)) {
			importPage.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // handle action bar back icon
			finish();
			return true;
		case R.id.importPage:
			doImport();
			return true;
		case R.id.importSong:
			doImport();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadJS() {
		try {
			InputStream is = getAssets().open(EXTRACT_JAVASCRIPT);
			// Sizes the buffer from available() and reads it in one call, so the whole asset is
			// expected to arrive at once.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			extractJS = new String(buffer, "UTF8");
		} catch (IOException e) {
			Log.e("SongBook", "Could not import javascript" + EXTRACT_JAVASCRIPT, e);
		}
	}

	private void doSearch() {
		webView.clearHistory();
		if (radioBing.isChecked()) {
			Main.getPrefs(this).search = Prefs.SearchType.SEARCH_BING;
		} else if (radioUrl.isChecked()) {
			Main.getPrefs(this).search = Prefs.SearchType.SEARCH_CUSTOMURL;
		} else {
			Main.getPrefs(this).search = Prefs.SearchType.SEARCH_GOOGLE;
		}
		Main.getPrefs(this).save(this);
		String searchString = searchText.getText().toString();
		try {
			String url;
			if (Main.getPrefs(this).search == Prefs.SearchType.SEARCH_GOOGLE)
				url = "https://google.com/search?q=%22" + URLEncoder.encode(searchString, "utf-8")
						+ "%22%20chordpro&ie=utf8&safe=active";
			else if (Main.getPrefs(this).search == Prefs.SearchType.SEARCH_BING)
				url = "https://bing.com/search?q=\"" + URLEncoder.encode(searchString, "utf-8")
						+ "\"%20contains:chopro&ie=utf8&safe=active";
			else
				url = searchString.contains("://") ? searchString : "https://" + searchString;
			Log.v("SongBook", "Opening URL " + url);
			webView.stopLoading();
			progressIndicator.setVisibility(View.VISIBLE);
			progressIndicator.setIndeterminate(true);
			progressIndicator.bringToFront();
			webView.loadUrl(url);
		} catch (UnsupportedEncodingException e) {
			Log.v("SongBook", "encodign error for " + searchString, e);
		}
	}

	/**
	 * Methods annotated with JavascriptInterface are called by the page script on a WebView
	 * background thread. They therefore only store fields and post a message rather than touching
	 * views.
	 */
	public class SBTextExtractor {
		@JavascriptInterface
		public void setText(String text) {
			textToImport = text;
			hUpdate.sendMessage(Message.obtain());
		}

		@JavascriptInterface
		public void setSongText(String text) {
			songTextToImport = text;
			hUpdate.sendMessage(Message.obtain());
		}
	}

	/**
	 * Created during field initialisation on the main thread, so messages are handled on the UI
	 * thread, where the progress bar and menu may be changed.
	 */
	private final Handler hUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressIndicator.setVisibility(View.GONE);
			invalidateOptionsMenu();
		}
	};

	private void doImport() {
		Intent callingIntent = new Intent(this, SongEditActivity.class);
		// Song text is preferred over whole-page text. When neither is set, the editor opens with
		// no CONTENT extra, and the search text is offered as a title.
		if (!TextUtils.isEmpty(songTextToImport)) {
			callingIntent.putExtra("CONTENT", songTextToImport);
		} else if (!TextUtils.isEmpty(textToImport)) {
			callingIntent.putExtra("CONTENT", textToImport);
		}
		callingIntent.putExtra("DEFAULTCATEGORY", Main.getPrefs(this).category);
		callingIntent.putExtra("TITLESUGGESTION", searchText.getText().toString());
		this.startActivityForResult(callingIntent, REQUEST_IMPORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK) {
			webView.clearHistory(); // prevent back after saving
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and leaves the activity only when there
		// is nothing left to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
