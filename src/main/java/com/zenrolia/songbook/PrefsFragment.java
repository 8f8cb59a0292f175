/*
 * Runs the app's settings screen on the legacy preference framework. onCreate inflates the
 * preference tree, fills the instrument and storage lists, and removes entries the device or
 * account cannot use. Clicks go through onPreferenceTreeClick, which opens dialogs or activities.
 * Each edit follows one pattern on the shared Main.getPrefs() object: load, change fields, save,
 * then refresh the affected summary. onResume registers for shared-preference changes and
 * refreshes every summary, onSharedPreferenceChanged reacts to single keys, and onPause closes any
 * temporary MIDI connection. Cloud linking clears directory sync state, and the connected dialogs
 * finish the activity with RESULT_STARTSYNC.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrolia.songbook.data.Instrument;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.dropbox.DropboxClientFactory;
import com.zenrolia.songbook.directorysync.dropbox.DropboxTaskFactory;
import com.zenrolia.songbook.directorysync.files.FilesLogin;
import com.zenrolia.songbook.directorysync.googledrive.GoogleDriveClientFactory;
import com.zenrolia.songbook.directorysync.onedrive.OneDriveClientFactory;
import com.zenrolia.songbook.directorysync.owncloud.NextcloudLogin;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.midi.Midi;
import com.zenrolia.songbook.midi.MidiEvent;
import com.zenrolia.songbook.util.ColorPickerDialog;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.StorageInfo;
import com.zenrolia.songbook.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The deprecation warning is suppressed because PreferenceFragment and the android.preference
 * widgets are deprecated platform APIs. The class registers itself as the shared-preference
 * listener in onResume. It also sets itself as the connection handler on whichever Midi instance
 * is active, so that device changes refresh the MIDI summary.
 */
@SuppressWarnings("deprecation")
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Midi.MidiConnectionHandler {

    /**
     * Preference keys. Each one must match a key declared in R.xml.prefs, because findPreference,
     * onPreferenceTreeClick and onSharedPreferenceChanged all compare against these strings.
     */
    public static final String CURRENTUSER = "currentUser";
    public static final String MIDIMETRONOMETAP = "midiMetronomeTap";
    public static final String MIDISCROLLUP = "midiScrollUp";
    public static final String MIDISCROLLDOWN = "midiScrollDown";
    public static final String MIDI = "midi";
    public static final String AUTOMATICPLAYLISTCOUNT = "maxAutomaticPlaylistCount";
    private static final String STORAGE = "storage";
    private static final String TUNING = "tuning";
    private static final String INSTRUMENT = "instrument";

    private static final String CLOUD_SYNC = "cloudSync";
    private static final String INVERTCOLORS = "invertColors";
    private static final String COLORLISTS = "colorLists";
    private static final String LISTSIZE = "listsize";
    private static final String CHORUS = "chorus";
    private static final String METRONOME = "metronome";
    private static final String CHORDDISPLAY = "chordDisplay";
    private static final String SCROLLPAGEPERCENT = "scrollPagePercent";
    private static final String FLASHMETRONOME = "flashMetronome";
    private static final String ACCSENSITIVITY = "accsensitivity";
    private static final String MANAGESUBSCRIPTION = "manageSubscription";
    private static final String SBCLOUDACCOUNT = "sbcloudAccount";

    /**
     * A MIDI connection opened by this screen when MIDI is enabled but Main.midi is null, so
     * devices and recent commands can still be shown. It is closed and set to null in onPause and
     * when the MIDI checkbox is cleared.
     */
    private Midi tempMidi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes the in-memory settings out before the preference tree is inflated, so the widgets
        // read current stored values.
        Main.getPrefs(getActivity()).save(getActivity());

        addPreferencesFromResource(R.xml.prefs);

        // The same instrument names serve as both entries and values, so the stored value is the
        // plain name, while the summary shows the localized title of the current instrument.
        ListPreference instrument = (ListPreference) findPreference(PrefsFragment.INSTRUMENT);
        List<String> instruments = Instrument.getInstruments(getActivity().getAssets());
        String[] insArray = new String[instruments.size()];
        instruments.toArray(insArray);
        instrument.setEntries(insArray);
        instrument.setEntryValues(insArray);
        instrument.setSummary(Instrument.getLocalizedTitle(getActivity(), Main.getPrefs(getActivity()).instrument));

        PreferenceCategory general = (PreferenceCategory) findPreference("general");
        File ssd = Main.getPrefs().songBookPath;
        ListPreference storage = (ListPreference) findPreference(STORAGE);
        StorageInfo[] si = StorageInfo.storageInfos(getActivity());
        // The storage chooser only makes sense with more than one location; with one or none, or
        // when the preference is absent from the XML, the entry is removed further down.
        if (si.length > 1 && storage != null) {
            ArrayList<String> infos = new ArrayList<String>();
            // Stays -1 unless a storage location contains the current song book path. With three
            // locations and the path on the second, index ends as 1.
            int index = -1;
            for (StorageInfo sinf : si) {
                infos.add(sinf.info(getActivity()));
                if (sinf.matchesPath(ssd))
                    index = infos.size() - 1;
            }
            // Falls back to the first location when none matches, so setValueIndex never receives
            // -1.
            if (index < 0) index = 0;
            String[] sia = new String[si.length];
            infos.toArray(sia);
            storage.setEntries(sia);
            // Entries double as values, so the listener below maps the chosen label back to a
            // position with findIndexOfValue. That position must line up with the order
            // storageInfos returns.
            storage.setEntryValues(sia);
            storage.setValueIndex(index);
            storage.setSummary(
                    StorageInfo.humanReadablePath(ssd, getActivity()));
            storage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    ListPreference list = (ListPreference) preference;

                    int index = list.findIndexOfValue((String) newValue);

                    // The locations are queried again and the index is bounds-checked against this
                    // fresh array, so a shorter list at change time skips the switch instead of
                    // indexing past the end.
                    StorageInfo[] si = StorageInfo.storageInfos(App.getContext());
                    if (index >= 0 && index < si.length) {
                        StorageInfo inf = si[index];
                        // Reloads stored values first, so the save writes them plus only the new
                        // path rather than stale in-memory fields.
                        Main.getPrefs(getActivity()).load(App.getContext());
                        Main.getPrefs(getActivity()).songBookPath = inf.baseDir;
                        Main.getPrefs(getActivity()).save(getActivity());
                        // clear syncs
                        inf.baseDir.mkdirs();
                        DirectorySync.clearSyncStates(Main.getPrefs(getActivity()).songBookPath);
                        Songs.updateSongBookPath(getActivity());
                        list.setSummary(inf.humanReadablePath(App.getContext()));
                    }
                    // Returns true even when the index was out of range, so the list value is
                    // persisted while songBookPath stays as it was.
                    return true;
                }
            });
        } else if (storage != null)
            general.removePreference(storage);

        if (!Main.getPrefs(getActivity()).hasAccelerometer)  // remove accelerometer sensitivity when not available
            general.removePreference(findPreference(PrefsFragment.ACCSENSITIVITY));

        if (!Util.isLarge(getActivity()))
            general.removePreference(findPreference("showListsOnTablets"));

        // MIDI support is checked once here. When it is missing, the whole category goes, and
        // updateMidiSummary later returns early because the MIDI preference cannot be found. This
        // code only ever checks the box; it never clears it.
        PreferenceCategory midi = (PreferenceCategory) findPreference("midicat");
        if (!Midi.isMidiSupported(getActivity()))
            getPreferenceScreen().removePreference(midi);
        else if (Main.midi != null)
            ((CheckBoxPreference) midi.findPreference(MIDI)).setChecked(true);

        // Subscription management needs both a login and a purchasable subscription, while the
        // account link needs only a login. Both checks run only at creation, which is why SBCloud
        // logout calls refresh().
        if (!SBCloudLogin.isLoggedIn() || !SBCloudLogin.instance.canPurchaseSubscription())
            general.removePreference(findPreference(MANAGESUBSCRIPTION));
        if (!SBCloudLogin.isLoggedIn())
            general.removePreference(findPreference(SBCLOUDACCOUNT));
        // Refreshes the tuning summary once the current instrument has finished loading. The
        // callback is passed to the UI thread before it touches preference views.
        Main.getCurrentInstrument(getActivity()).onInstrumentLoaded = new Instrument.InstrumentLoadedHandler() {
            @Override
            public void onInstrumentLoaded() {
                PrefsFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTuningSummary();
                    }
                });
            }
        };
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Cloud sync acts as a toggle. Providers are checked in a fixed order, and the first one
        // logged in is disconnected after its sync states are cleared. With none linked, the
        // picker opens. Only the SBCloud branch rebuilds the fragment, so the subscription and
        // account entries are evaluated again.
        if (preference.getKey().equals(CLOUD_SYNC)) {
            if (GoogleDriveClientFactory.isLoggedIn(getActivity())) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                GoogleDriveClientFactory.logout(getActivity());
                updateCloudSummaries();
            } else if (DropboxTaskFactory.isLoggedIn(getActivity())) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                DropboxTaskFactory.logout(getActivity());
                updateCloudSummaries();
            } else if (OneDriveClientFactory.isLoggedIn(getActivity())) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                OneDriveClientFactory.logout(getActivity());
                updateCloudSummaries();
            } else if (NextcloudLogin.isLoggedIn(getActivity())) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                NextcloudLogin.logout(getActivity());
                updateCloudSummaries();
            } else if (FilesLogin.isLoggedIn(getActivity())) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                FilesLogin.removeUriPermission(getActivity());
                updateCloudSummaries();
            } else if (SBCloudLogin.isLoggedIn()) {
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                SBCloudLogin.instance.logout();
                updateCloudSummaries();
                refresh();
            } else
                linkCloud();
            return true;
        } else if (preference.getKey().equals(TUNING)) {
            startActivity(new Intent(getActivity(), TuningActivity.class));
            return true;
        } else if (preference.getKey().equals(ACCSENSITIVITY)) {
            startActivity(new Intent(getActivity(), AccelerometerSensitivityActivity.class));
            return true;
        } else if (preference.getKey().equals(INVERTCOLORS)) {
            invertColors();
            return true;
        } else if (preference.getKey().equals(CHORUS)) {
            updateChorusSummary();
            return true;
        } else if (preference.getKey().equals(LISTSIZE)) {
            updateListSizeSummary();
            return true;
        } else if (preference.getKey().equals(METRONOME)) {
            updateMetronomeSummary();
            return true;
        } else if (preference.getKey().equals(MIDISCROLLUP)) {
            selectMidiScroll(false);
        } else if (preference.getKey().equals(MIDISCROLLDOWN)) {
            selectMidiScroll(true);
        } else if (preference.getKey().equals(MIDIMETRONOMETAP)) {
            selectMidiMetronomeTap();
        } else if (preference.getKey().equals(CURRENTUSER)) {
            selectCurrentUser();
        } else if (preference.getKey().equals(PrefsFragment.COLORLISTS)) {
            // Consumed here with no action.
            return true;
        } else if (preference.getKey().equals(MANAGESUBSCRIPTION)) {
            SBCloudLogin.instance.purchaseSubscription(getActivity());
        } else if (preference.getKey().equals(SBCLOUDACCOUNT)) {
            Log.v("SongBook", "opening https://songbook.example/cloud");
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://songbook.example/cloud")));
        }
        // Any preference inside the "layout" category opens FontPrefsActivity, which receives the
        // key as the prefs name and the title for display. A key there must not equal one of the
        // keys handled above that already returned.
        if (((PreferenceCategory) findPreference("layout")).findPreference(preference.getKey()) != null) { // we have one of the layouts
            Intent intent = new Intent(getActivity(), FontPrefsActivity.class);
            intent.putExtra("PREFSNAME", preference.getKey());
            intent.putExtra("PREFSTITLE", preference.getTitle());
            startActivity(intent);
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Replaces this fragment with a new instance so onCreate runs again. It also stores the new
     * instance on PrefsActivity so the activity's reference stays current. The cast requires that
     * the host is a PrefsActivity.
     */
    void refresh() {
        PrefsFragment prefs = new PrefsFragment();
        ((PrefsActivity) getActivity()).prefsFragment = prefs;
        getFragmentManager().beginTransaction().replace(android.R.id.content, prefs).commit();
    }

    /**
     * Builds the provider list and records each provider's position as it is added, so the click
     * handler matches by position. Without Play services the order is sbcloud 0, dropbox 1,
     * onedrive 2, owncloud 3, files 4, and google is -1, which no click index can equal.
     */
    void linkCloud() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.CloudSync);
        List<String> services = new ArrayList<String>();
        final int dropbox, onedrive, owncloud, files, google, sbcloud;
        sbcloud = services.size();
        services.add(getContext().getString(R.string.SBCloudConnect));

        dropbox = services.size();
        services.add(getContext().getString(R.string.DropboxConnect));
        onedrive = services.size();
        services.add(getContext().getString(R.string.OneDriveConnect));
        owncloud = services.size();
        services.add(getContext().getString(R.string.OwnCloudConnect));
        files = services.size();
        services.add(getContext().getString(R.string.FilesConnect));
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            google = services.size();
            services.add(getContext().getString(R.string.GoogleDriveConnect));
        } else
            google = -1;
        CharSequence[] c = new CharSequence[services.size()];
        services.toArray(c);
        builder.setItems(c, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sync states are cleared for every choice, including OneDrive when the permission
                // check below does not pass.
                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                if (which == dropbox)
                    DropboxTaskFactory.login(getActivity());
                else if (which == files)
                    linkFiles();
                else if (which == onedrive) {
                    // OneDrive login starts only when PrefsActivity reports the account
                    // permission; otherwise nothing further happens here.
                    if (((PrefsActivity) getActivity()).checkGetAccountsPermissionForOneDrive())
                        linkOneDrive();
                } else if (which == owncloud)
                    linkOwncloud();
                else if (which == google)
                    linkGoogleDrive();
                else if (which == sbcloud)
                    linkSBCloud();
            }
        });
        builder.show();
    }

    /**
     * Shows an explanatory alert first; the login starts only from its button. On error, a toast
     * shows the message and the provider is logged out again, so the failed attempt leaves it
     * unlinked. On success, the summaries refresh and a dialog offers to sync now.
     */
    public void linkGoogleDrive() {

        GoogleDriveClientFactory.showAlert(getActivity(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
                GoogleDriveClientFactory.login(getActivity(), (drive, email, error) ->
                {
                    if (error != null) {
                        Toast.makeText(getActivity(), GoogleDriveClientFactory.getError(error), Toast.LENGTH_LONG).show();
                        GoogleDriveClientFactory.logout(getActivity());
                    } else {
                        updateCloudSummaries();
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.GoogleDriveConnectedTitle)
                                .setMessage(R.string.CloudConnected)
                                .setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Hands RESULT_STARTSYNC back to the activity that opened
                                        // the settings and closes them, so that caller can start
                                        // the sync.
                                        PrefsFragment.this.getActivity().setResult(PrefsActivity.RESULT_STARTSYNC);  // sync now
                                        PrefsFragment.this.getActivity().finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Clears sync states and logs in. The callback refreshes the summaries and offers to sync now
     * whatever account details it receives.
     */
    public void linkOneDrive() {
        Log.v(this.getClass().getSimpleName(), "linkOneDrive");
        DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
        OneDriveClientFactory.login(getActivity(), (client, account, info) ->
        {
            updateCloudSummaries();
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.OneDriveConnectedTitle)
                    .setMessage(R.string.CloudConnected)
                    .setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsFragment.this.getActivity().setResult(PrefsActivity.RESULT_STARTSYNC);  // sync now
                            PrefsFragment.this.getActivity().finish();
                        }
                    })
                    .show();
        });
    }

    /**
     * Only a success handler is supplied, so the UI changes only after a successful login.
     */
    public void linkOwncloud() {

        DirectorySync.clearSyncStates(Main.getPrefs().songBookPath);
        NextcloudLogin.login(getActivity(), new NextcloudLogin.LoginHandler() {
            @Override
            public void loginSuccess() {
                updateCloudSummaries();
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.OwnCloudConnect)
                        .setMessage(R.string.CloudConnected)
                        .setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PrefsFragment.this.getActivity().setResult(PrefsActivity.RESULT_STARTSYNC);  // sync now
                                PrefsFragment.this.getActivity().finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Opens the system folder picker with read, write and persistable grant flags. It is started
     * from the activity, not the fragment, so the result arrives in the activity under
     * REQUEST_SYNCFOLDER.
     */
    public void linkFiles() {

        Intent filesLinkIntent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        filesLinkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        filesLinkIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        filesLinkIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        getActivity().startActivityForResult(filesLinkIntent, PrefsActivity.REQUEST_SYNCFOLDER);
    }

    public void linkSBCloud() {
        SBCloudLogin.instance.login(getContext());
    }


    /**
     * Flips each of the five style groups and toggles the flag, so two calls restore the original
     * colors. The change is written through Prefs directly, not through the preference widget.
     */
    private void invertColors() {
        Main.getPrefs(getActivity()).load(getActivity());
        Main.getPrefs(getActivity()).textprefs.invertColors();
        Main.getPrefs(getActivity()).chordprefs.invertColors();
        Main.getPrefs(getActivity()).tabprefs.invertColors();
        Main.getPrefs(getActivity()).commentprefs.invertColors();
        Main.getPrefs(getActivity()).highlightprefs.invertColors();
        Main.getPrefs(getActivity()).invertColors = !Main.getPrefs(getActivity()).invertColors;
        Main.getPrefs(getActivity()).save(getActivity());
    }

    /**
     * The down flag selects which of the two scroll commands is edited and prefilled. OK stores
     * the text exactly as typed, empty included. The neutral button offers the recent commands
     * instead.
     */
    private void selectMidiScroll(final boolean down) {
        final EditText edit = new EditText(getActivity());
        if (down)
            edit.setText(Main.getPrefs(getActivity()).midiScrollDown);
        else
            edit.setText(Main.getPrefs(getActivity()).midiScrollUp);

        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.EnterMidiCommand))
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads before assigning so the save keeps any values stored since the
                        // dialog opened.
                        Main.getPrefs(getActivity()).load(getActivity());
                        if (down)
                            Main.getPrefs(getActivity()).midiScrollDown = edit.getText().toString();
                        else
                            Main.getPrefs(getActivity()).midiScrollUp = edit.getText().toString();

                        Main.getPrefs(getActivity()).save(getActivity());
                        updateMidiSummary();
                    }
                }).setNeutralButton(R.string.LastMidiCommands, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectFromLastMidiCommands(down, false);
            }
        })
                .show();
    }

    /**
     * Same flow as selectMidiScroll, but for the metronome tap command; its neutral button passes
     * metronomeTap as true.
     */
    private void selectMidiMetronomeTap() {
        final EditText edit = new EditText(getActivity());
        edit.setText(Main.getPrefs(getActivity()).midiMetronomeTap);
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.EnterMidiCommand))
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Main.getPrefs(getActivity()).load(getActivity());
                        Main.getPrefs(getActivity()).midiMetronomeTap = edit.getText().toString();
                        Main.getPrefs(getActivity()).save(getActivity());
                        updateMidiSummary();
                    }
                }).setNeutralButton(R.string.LastMidiCommands, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectFromLastMidiCommands(false, true);
            }
        })
                .show();
    }

    /**
     * currentUser is a static field on Prefs, not on the instance, yet it is still saved through
     * the instance. A null or empty value is shown as an empty field.
     */
    private void selectCurrentUser() {
        final EditText edit = new EditText(getActivity());
        edit.setText(TextUtils.isEmpty(Prefs.currentUser) ? "" : Prefs.currentUser);
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.CurrentUser)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Main.getPrefs(getActivity()).load(getActivity());
                        Prefs.currentUser = edit.getText().toString();
                        Main.getPrefs(getActivity()).save(getActivity());
                        updateCurrentUserSummary();
                    }
                })
                .show();
    }

    /**
     * Uses the app-wide connection when present and otherwise this screen's temporary one. It
     * returns silently when neither exists. Each recent MidiEvent is listed by its string form,
     * and the chosen string is stored as the command.
     */
    private void selectFromLastMidiCommands(final boolean down, final boolean metronomeTap) {
        Midi usedMidi = Main.midi;
        if (usedMidi == null)
            usedMidi = tempMidi;
        if (usedMidi == null)
            return;
        final List<String> commands = new ArrayList<String>();
        for (final MidiEvent midiEvent : usedMidi.lastMidiCommands) {
            Log.v(getClass().getSimpleName(), "adding command " + midiEvent.toString());
            commands.add(midiEvent.toString());
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.SelectMidiCommand))
                .setItems(commands.toArray(new String[commands.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String command = commands.get(which);
                        Main.getPrefs(getActivity()).load(getActivity());
                        // metronomeTap takes priority over down, so selectMidiMetronomeTap's call
                        // with down false always lands in midiMetronomeTap.
                        if (metronomeTap)
                            Main.getPrefs(getActivity()).midiMetronomeTap = command;
                        else if (down)
                            Main.getPrefs(getActivity()).midiScrollDown = command;
                        else
                            Main.getPrefs(getActivity()).midiScrollUp = command;
                        Main.getPrefs(getActivity()).save(getActivity());
                        updateMidiSummary();
                    }
                })
                .setNegativeButton("Cancel " + commands.size(), null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered so onSharedPreferenceChanged sees edits made by the widgets on this screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // When DropboxTaskFactory.onResume returns true, the Dropbox-connected dialog with the
        // sync-now choice is shown.
        if (DropboxTaskFactory.onResume(getActivity())) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.DropboxConnectedTitle)
                    .setMessage(R.string.CloudConnected)
                    .setPositiveButton(R.string.SyncNow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsFragment.this.getActivity().setResult(PrefsActivity.RESULT_STARTSYNC);  // sync now
                            PrefsFragment.this.getActivity().finish();
                        }
                    })
                    .show();
        }

        // Every summary is rebuilt on resume, so values changed in the tuning, sensitivity or font
        // activities show up on return.
        updateTuningSummary();
        updateCloudSummaries();
        updateChorusSummary();
        updateListSizeSummary();
        updateMetronomeSummary();
        updatePageScrollSummary();
        updateAutomaticPlaylistCountSummary();
        updateChordDisplaySummary();
        updateCurrentUserSummary();
        updatePathSummary();
        // With MIDI enabled, this fragment attaches to the app-wide connection if one exists, or
        // else opens its own temporary one.
        if (Main.getPrefs(getActivity()).midi)
            if (Main.midi != null) {
                Main.midi.midiConnectionHandler = this;
            } else {
                tempMidi = new Midi(getActivity());
                tempMidi.midiConnectionHandler = this;
            }
        if (Midi.isMidiSupported(getActivity()))
            updateMidiSummary();
    }

    /**
     * Called by the active Midi instance when devices connect, so the device summary stays
     * current.
     */
    @Override
    public void onMidiDevicesConnected(String devices) {
        updateMidiSummary();
    }

    @Override
    public void onPause() {
        // Reloads the in-memory prefs from storage so settings changed through the widgets reach
        // the shared object.
        Main.getPrefs(getActivity()).load(getActivity());
        if (Main.midi != null)
            Main.midi.midiConnectionHandler = null;
        // The temporary connection is owned by this screen and must not outlive it; the app-wide
        // one is only detached.
        if (tempMidi != null) {
            tempMidi.close();
            tempMidi = null;
        }
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // For any list preference, the summary becomes the label of the chosen entry, and then
        // key-specific handling follows.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
        if (key.equals(INSTRUMENT)) {
            // Reloads so Prefs.instrument holds the new choice, then loads that instrument before
            // updating the tuning summary.
            Main.getPrefs().load();
            Main.getInstrument(App.getContext(), Prefs.instrument, null);
            updateTuningSummary();
        } else if (key.equals(STORAGE))
            updatePathSummary();
        else if (key.equals(CHORDDISPLAY)) {
            Main.getPrefs().load();
            updateTuningSummary();
        } else if (key.equals(FLASHMETRONOME)) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ColorPickerDialog cpd = new ColorPickerDialog(getActivity(), null, Main.getPrefs(getActivity()).flashMetronomeColor,
                                new ColorPickerDialog.OnClickListener() {
                                    @Override
                                    public void onClick(Object caller, int color) {
                                        Main.getPrefs().load();
                                        Main.getPrefs().flashMetronomeColor = color;
                                        Main.getPrefs().save();
                                    }
                                });
                        cpd.setTitle(R.string.FlashMetronome);
                        cpd.show();
                    }
                }, 500);

            }
        } else if (key.equals(MIDI)) {
            // Checking opens a temporary connection, if the fragment is still attached. Unchecking
            // closes both the temporary and the app-wide connection and sets Main.midi to null, so
            // the rest of the app sees MIDI as off.
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                Log.v(this.getClass().getSimpleName(), "MIDI checked");
                if (getActivity() != null) {
                    tempMidi = new Midi(getActivity());
                    updateMidiSummary();
                    tempMidi.midiConnectionHandler = this;
                }
            } else {
                Log.v(this.getClass().getSimpleName(), "MIDI unchecked");
                if (Main.midi != null)
                    Main.midi.close();
                Main.midi = null;
                if (tempMidi != null)
                    tempMidi.close();
                tempMidi = null;
                updateMidiSummary();
            }
        } else if (key.equals(SCROLLPAGEPERCENT))
            updatePageScrollSummary();
        else if (key.equals(AUTOMATICPLAYLISTCOUNT))
            updateAutomaticPlaylistCountSummary();
    }

    /**
     * Does nothing once detached, because the checks below need a context. The title shows the
     * disconnect label of the linked provider. For three providers, the summary is cleared and
     * then filled asynchronously when their user callback returns.
     */
    public void updateCloudSummaries() {
        if (getActivity() == null)
            return;

        Preference cloudSync = findPreference(CLOUD_SYNC);
        if (FilesLogin.isLoggedIn(getContext())) {
            cloudSync.setTitle(R.string.FilesDisconnect);
            cloudSync.setSummary(FilesLogin.getSummary(getContext()));
        } else if (DropboxTaskFactory.isLoggedIn(getActivity())) {
            cloudSync.setTitle(R.string.DropboxDisconnect);
            cloudSync.setSummary("");
            DropboxClientFactory.getUser(new DropboxClientFactory.UserCompletionHandler() {
                @Override
                public void onUser(String display, String email) {
                    cloudSync.setSummary(display + " (" + email + ")");
                }
            });
        } else if (GoogleDriveClientFactory.isLoggedIn(getActivity())) {
            cloudSync.setTitle(R.string.GoogleDriveDisconnect);
            cloudSync.setSummary("");
            GoogleDriveClientFactory.getUser(getActivity(), new GoogleDriveClientFactory.UserCompletionHandler() {
                @Override
                public void onUser(String display, String email) {
                    cloudSync.setSummary(display + " (" + email + ")");
                }
            });
        } else if (OneDriveClientFactory.isLoggedIn(getActivity())) {
            cloudSync.setTitle(R.string.OneDriveDisconnect);
            cloudSync.setSummary("");
            OneDriveClientFactory.getUser(getActivity(), new OneDriveClientFactory.UserCompletionHandler() {
                @Override
                public void onUser(String display) {
                    cloudSync.setSummary(display);
                }
            });
        } else if (NextcloudLogin.isLoggedIn(getActivity())) {
            cloudSync.setTitle(R.string.OwnCloudDisconnect);
            cloudSync.setSummary(
                    NextcloudLogin.getClient(getActivity()).getUserId() + " (" + NextcloudLogin.getClient(getActivity()).getBaseUri().toString() + ")"
            );
        } else if (SBCloudLogin.isLoggedIn()) {
            cloudSync.setTitle(R.string.SBCloudDisconnect);
            cloudSync.setSummary(SBCloudLogin.instance.getUser() + " (" + SBCloudLogin.instance.getEmail() + ")");
        } else {
            cloudSync.setTitle(R.string.CloudSync);
            cloudSync.setSummary(R.string.CloudSyncDescription);
        }
    }

    /**
     * The tuning entry shows the current tuning and is disabled for keyboard instruments.
     */
    private void updateTuningSummary() {
        Preference tuning = findPreference(TUNING);
        tuning.setSummary(Main.getCurrentInstrument(getActivity()).currentTuningString());
        tuning.setEnabled(!Main.getCurrentInstrument(getActivity()).isKeyboard());
    }

    private void updatePathSummary() {
        Preference path = findPreference(STORAGE);
        if (path != null) {
            Main.getPrefs().load();
            path.setSummary(StorageInfo.humanReadablePath(Main.getPrefs().songBookPath, App.getContext()));
        }
    }

    /**
     * The summary is the string-array entry at the enum's ordinal, so the array order in resources
     * must match the enum order. Ordinal 2, for example, picks the third label.
     */
    private void updateChorusSummary() {
        Preference chorus = findPreference(CHORUS);
        Main.getPrefs().load();
        chorus.setSummary(getResources().getStringArray(R.array.pref_chorus_entries)[Main.getPrefs().chorus.ordinal()]);
    }

    private void updateListSizeSummary() {
        Preference size = findPreference(LISTSIZE);
        Main.getPrefs().load();
        size.setSummary(getResources().getStringArray(R.array.pref_listsize_entries)[Main.getPrefs().listSize.ordinal()]);
    }

    private void updateMetronomeSummary() {
        Preference metronome = findPreference(METRONOME);
        Main.getPrefs().load();
        metronome.setSummary(getResources().getStringArray(R.array.pref_metronome_entries)[Main.getPrefs().metronome.ordinal()]);
    }


    /**
     * The stored fraction is scaled to a whole percentage, so 0.75 is shown as "75%".
     */
    private void updatePageScrollSummary() {
        Preference pref = findPreference(SCROLLPAGEPERCENT);
        Main.getPrefs().load();
        pref.setSummary(String.format("%.0f%%", Main.getPrefs(getActivity()).getScrollPagePercent() * 100f));
    }

    private void updateChordDisplaySummary() {
        Preference displ = findPreference(CHORDDISPLAY);
        Main.getPrefs().load();
        displ.setSummary(getResources().getStringArray(R.array.pref_chorddisplay_entries)[Main.getPrefs().chordDisplay.ordinal()]);
    }

    private void updateAutomaticPlaylistCountSummary() {
        Preference pref = findPreference(AUTOMATICPLAYLISTCOUNT);
        Main.getPrefs().load();
        pref.setSummary(Main.getPrefs().maxAutomaticPlaylistCount);
    }

    /**
     * An empty or null user shows the placeholder summary instead.
     */
    private void updateCurrentUserSummary() {
        Preference pref = findPreference(CURRENTUSER);
        Main.getPrefs().load();
        if (TextUtils.isEmpty(Prefs.currentUser))
            pref.setSummary(R.string.CurrentUserSummary);
        else
            pref.setSummary(Prefs.currentUser);
    }

    /**
     * Returns when the MIDI category was removed in onCreate. With no connection, the summary
     * reads NotConnected and the three command entries are disabled. Otherwise the summary lists
     * connected devices, preferring the app-wide connection, and each command entry shows its
     * stored value.
     */
    private void updateMidiSummary() {
        Preference pref = findPreference(MIDI);
        if (pref == null)
            return;

        Main.getPrefs().load();
        if (Main.midi == null && tempMidi == null) {
            pref.setSummary(R.string.NotConnected);
            findPreference(MIDISCROLLDOWN).setEnabled(false);
            findPreference(MIDISCROLLUP).setEnabled(false);
            findPreference(MIDIMETRONOMETAP).setEnabled(false);
        } else {
            if (Main.midi != null)
                pref.setSummary(Main.midi.connectedDevices());
            else
                pref.setSummary(tempMidi.connectedDevices());

            Preference scrollUp = findPreference(MIDISCROLLUP);
            scrollUp.setSummary(Main.getPrefs().midiScrollUp);
            scrollUp.setEnabled(true);
            Preference scrollDown = findPreference(MIDISCROLLDOWN);
            scrollDown.setSummary(Main.getPrefs().midiScrollDown);
            scrollDown.setEnabled(true);
            Preference metronomeTap = findPreference(MIDIMETRONOMETAP);
            metronomeTap.setSummary(Main.getPrefs().midiMetronomeTap);
            metronomeTap.setEnabled(true);
        }
    }
}
