/*
 * Hosts the settings screen (a PrefsFragment placed over the content view) and the menu actions
 * for layout settings and deleting all songs. Layout settings are one JSON object with text,
 * chord, tab, comment and highlight sections: exportLayout writes them to a file and shares it,
 * and importLayout reads such a document back into Main.getPrefs and saves. Cloud linking reports
 * back by three paths: onActivityResult for Google Drive and a picked sync folder, handleIntent
 * for an sbcloudoauth callback URI stored by onNewIntent and handled on resume, and
 * onRequestPermissionsResult for the GET_ACCOUNTS request made before linking OneDrive. Several of
 * these flows end by setting RESULT_STARTSYNC and finishing.
 */
package com.zenrolia.songbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuCompat;

import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.directorysync.files.FilesLogin;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

public class PrefsActivity extends AppCompatActivity {

	/**
	 * onActivityResult here acts only on IMPORT_LAYOUT_REQUEST and REQUEST_SYNCFOLDER once
	 * GoogleDriveClientFactory has declined the result.
	 */
	public static final int REQUEST_SONGBOOKPATH = 1;
	public static final int REQUEST_LINKSBCLOUD = 3;

	public static final String LOGINSBCLOUD = "REQUEST_LOGINSBCLOUD";
	/**
	 * Result code set just before finish when the user chooses to sync after connecting a cloud
	 * folder or account.
	 */
	public static final int RESULT_STARTSYNC = 1;

	public static final int IMPORT_LAYOUT_REQUEST = 2;

	public final static int REQUEST_SYNCFOLDER = 3;

	/**
	 * Created in onPostCreate; later callbacks use it to refresh cloud summaries and to link
	 * OneDrive.
	 */
	PrefsFragment prefsFragment;

	/**
	 * Matched in onRequestPermissionsResult; any other request code goes to super.
	 */
	private final int ONEDRIVE_GET_ACCOUNTS_PERMISSIONS_REQUEST = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.Prefs);

		prefsFragment = new PrefsFragment();
		// The fragment replaces android.R.id.content, so the activity sets no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFragment).commit();

		//Handle login
		if (getIntent() != null && getIntent().hasExtra(LOGINSBCLOUD)) {
			// An intent carrying the LOGINSBCLOUD extra starts the cloud login as soon as the
			// screen is built.
			SBCloudLogin.instance.login(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Google Drive gets first look at every result; when it consumes one, super is not called.
		if (GoogleDriveClientFactory.onActivityResult(this, requestCode, resultCode, intent)) {
			return;
		}
		switch (requestCode) {
		case IMPORT_LAYOUT_REQUEST:
			// Any result other than a cancel is treated as a picked document whose URI is read in
			// the background.
			if (resultCode != RESULT_CANCELED) {
				Uri uri = intent.getData();
				openSettingsURIInBackground(uri);
			}
			break;

		case REQUEST_SYNCFOLDER:
			if (resultCode != RESULT_CANCELED && intent != null) {
				// The folder URI permission is stored before the summaries are refreshed, so the
				// new summary can reflect it.
				FilesLogin.storeUriPermission(intent.getData(), this);
				prefsFragment.updateCloudSummaries();
				new AlertDialog.Builder(this).setTitle(R.string.FilesConnect).setMessage(FilesLogin.getSummary(this))
						.setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								setResult(RESULT_STARTSYNC);
								finish();
							}
						}).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void openSettingsURIInBackground(final Uri uri) {
		// The file is read off the main thread, while parsing, saving and the toast run on the UI
		// thread through runOnUiThread. A failed read yields null, which importLayout turns into
		// false and the "not imported" toast.
		new AsyncTask<Uri, Void, Void>() {
			@Override
			protected Void doInBackground(Uri... uris) {
				final String s = openLocalURI(uris[0]);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (importLayout(getApplicationContext(), s)) {
							Toast.makeText(getApplicationContext(), R.string.FontSettingsImported, Toast.LENGTH_LONG)
									.show();
							Log.d(getClass().getSimpleName(), "imported songbook font settings");
						} else {
							Toast.makeText(getApplicationContext(), R.string.FontSettingsNotImported, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
				return null;
			}
		}.execute(uri);
	}

	/**
	 * Returns the decoded text, or null after any exception while opening or reading; the stream
	 * is closed in either case.
	 */
	private String openLocalURI(Uri uri) {
		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(uri);
			return Util.readInputStreamWithGuessedEncoding(inputStream);
		} catch (Exception e) {
			Log.e("uri", "No data from " + uri, e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.v("uri", e.getLocalizedMessage());
				}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		// Runs on every resume, including the first one, with the intent that started the
		// activity.
		if (intent != null) {
			handleIntent(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the following onResume handles it. handleIntent runs on every
		// resume with the last intent set, whose callback data it clears once handled.
		setIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			String scheme = data.getScheme();
			// Only the sbcloudoauth scheme is acted on; other data URIs are left alone.
			if (scheme != null && scheme.equals("sbcloudoauth")) {
				Log.v("sbcloud", "oauth callback " + data);
				// The code is used once: a later resume with this intent must not log in again.
				intent.setData(null);
				SBCloudLogin.instance.onLogin(data, new SBCloudLogin.LoginCompletionHandler() {
					public void loginSuccessful() {
						SBCloudLogin.instance.checkToS(PrefsActivity.this, new SBCloudLogin.CheckToSListener() {
							public void hasAccepted() {
								// While the account is pending, the time of this warning is stored
								// under lastPendingWarning and a dialog is shown that outside taps
								// cannot dismiss. Open starts a browser view and keeps this
								// screen, while Not now still returns RESULT_STARTSYNC.
								if (SBCloudLogin.instance.checkPending()) {
									PreferenceManager.getDefaultSharedPreferences(PrefsActivity.this).edit()
											.putLong("lastPendingWarning", System.currentTimeMillis()).apply();
									AlertDialog dialog = new AlertDialog.Builder(PrefsActivity.this).setTitle("SongBook Cloud")
											.setMessage(R.string.SBCloudPending).setPositiveButton(R.string.Open,
													(dialogInterface, which) -> {
														Log.v("SongBook", "opening https://app.example/cloud");
														startActivity(new Intent(Intent.ACTION_VIEW,
																Uri.parse("https://app.example/cloud")));
													}).setNegativeButton(R.string.NotNow, (dialogInterface, which) -> {
												setResult(RESULT_STARTSYNC);
												finish();
											}).create();
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();
								} else {
									new AlertDialog.Builder(PrefsActivity.this).setTitle(R.string.SBCloudConnectedTitle)
											.setMessage(R.string.CloudConnected)
											.setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													setResult(RESULT_STARTSYNC);
													finish();
												}
											}).show();
								}

							}
						});
					}
				});

			}
		}

	}

	private void confirmResetLayout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.reset_layout_settings))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Prefs are reloaded first so the reset starts from saved values; custom
						// fonts are deleted and font prefs rebuilt before saving.
						Main.getPrefs(PrefsActivity.this).load(PrefsActivity.this);
						Main.getPrefs(PrefsActivity.this).deleteCustomFonts();
						Main.getPrefs(PrefsActivity.this).initFontPrefs(PrefsActivity.this);
						Main.getPrefs(PrefsActivity.this).save(PrefsActivity.this);
						// Finishing and starting the same intent rebuilds the screen with the
						// reset values.
						finish();
						// restart self
						PrefsActivity.this.startActivity(PrefsActivity.this.getIntent());
					}
				}).show();
	}

	/**
	 * Returns true only when at least one known section was read and no IOException or
	 * IllegalStateException occurred. For example {"chord":{...},"x":1} reads the chord section,
	 * skips x, saves and returns true. A null text returns false without touching prefs.
	 */
	public static boolean importLayout(Context appContext, String text) {
		boolean r = false;
		if (text != null) {
			Prefs prefs = Main.getPrefs(appContext);
			try {
				StringReader reader = new StringReader(text);
				JsonReader jsonReader = new JsonReader(reader);
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					String token = jsonReader.nextName();
					if (token.equals("text")) {
						prefs.textprefs.readJSON(jsonReader);
						r = true;
					} else if (token.equals("chord")) {
						prefs.chordprefs.readJSON(jsonReader);
						r = true;
					} else if (token.equals("tab")) {
						prefs.tabprefs.readJSON(jsonReader);
						r = true;
					} else if (token.equals("comment")) {
						prefs.commentprefs.readJSON(jsonReader);
						r = true;
					} else if (token.equals("highlight")) {
						prefs.highlightprefs.readJSON(jsonReader);
						r = true;
					} else {
						// Unknown names are skipped whole, so extra keys do not stop the import.
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				jsonReader.close();
				// On an IOException or a JSON value of another kind this save is skipped, but
				// sections read before the error stay changed in memory.
				prefs.save(appContext);
			} catch (IOException | IllegalStateException e) {
				Log.e("Prefs", "Could not read songbookfontsettings", e);
				r = false;
			}
		}
		return r;
	}

	private void exportLayout() {
		Prefs prefs = Main.getPrefs(this);
		FileOutputStream outputStream = null;
		try {
			// The export file sits in the songbook folder under a fixed name, so each export
			// overwrites the last one.
			File file = new File(Songs.getSongBookPath(), "songbook.songbookfontsettings");
			outputStream = new FileOutputStream(file);

			JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.beginObject();
			prefs.textprefs.writeJSON(writer, "text");
			prefs.chordprefs.writeJSON(writer, "chord");
			prefs.tabprefs.writeJSON(writer, "tab");
			prefs.commentprefs.writeJSON(writer, "comment");
			prefs.highlightprefs.writeJSON(writer, "highlight");
			writer.endObject();
			writer.close();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, "songbook.songbookfontsettings");
			intent.putExtra(Intent.EXTRA_SUBJECT, "songbook.songbookfontsettings");

			// The file is shared through the FileProvider authority packageName + ".provider", and
			// the read-grant flag lets the receiving app open it.
			Uri fileURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
					file);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, fileURI);
			startActivity(Intent.createChooser(intent, getString(R.string.export_layout_settings)));

		} catch (Exception e) {
			// Any write or sharing failure is only logged; the user sees no message.
			Log.e(getClass().getSimpleName(), "Could not create songbookfontsettings", e);
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
			}
		}
	}

	private void importLayout() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Any MIME type is allowed; the result arrives in onActivityResult under
		// IMPORT_LAYOUT_REQUEST.
		intent.setType("*/*");
		startActivityForResult(intent, IMPORT_LAYOUT_REQUEST);
	}

	private void confirmDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ConfirmDeleteAll)
				.setPositiveButton(R.string.DeleteAllButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The toast appears only when deleteAll reports success.
						if (Main.getSongs().deleteAll())
							Toast.makeText(PrefsActivity.this, R.string.AllDeleted, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 *  Check for necessary permission using a Runtime Permission request
	 */
	public boolean checkGetAccountsPermissionForOneDrive() {
		// Check if the GET_ACCOUNTS permission has been granted
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.GET_ACCOUNTS)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.v(getClass().getSimpleName(), "OneDrive GET_ACCOUNTS Permission not granted");
			// Permission is missing and must be requested.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.GET_ACCOUNTS},
					ONEDRIVE_GET_ACCOUNTS_PERMISSIONS_REQUEST);
			// False means a request is now pending; linking continues in
			// onRequestPermissionsResult if the user grants it.
			return false;
		} else {
			// If permission granted return true
			return true;
		}
	}

	/**
	 * Check if required permission was granted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// On a grant OneDrive linking goes ahead; a denial or an empty result array shows a toast
		// and closes the whole settings screen.
		if (requestCode == ONEDRIVE_GET_ACCOUNTS_PERMISSIONS_REQUEST) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				prefsFragment.linkOneDrive();
			} else {
				Log.e(getClass().getSimpleName(), "GET_ACCOUNTS Permission denied");
				Toast.makeText(this,
						"You need to grant SongBook permission to get account information to use this function",
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.prefs, menu);
		Util.colorMenu(this, menu);
		// Enables dividers between the menu groups defined in the prefs menu resource.
		MenuCompat.setGroupDividerEnabled(menu, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.resetLayoutSettings:
			confirmResetLayout();
			return true;
		case R.id.exportLayoutSettings:
			exportLayout();
			return true;
		case R.id.importLayoutSettings:
			importLayout();
			return true;
		case R.id.deleteAll:
			confirmDeleteAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
