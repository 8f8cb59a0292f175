/*
 * Covers the ways songs enter the library through SongListActivity: a new song from the editor,
 * files picked with Add files, text, links and files shared by intent, songbook:/show links, and
 * the move of an old song folder. Files offered by another app are written into the external cache
 * and exposed through the app's FileProvider, then picked or shared by URI. Imports run in the
 * background, so tests settle before they check the song folder, Main's state and the next
 * activity started, usually SongViewActivity with the new file as SONGPATH.
 */
package com.zenrolia.songbook.mainlist;

import static com.zenrolia.songbook.mainlist.MainListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PlaylistActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongEditActivity;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.SongViewActivity;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * J05 new song, J06 import files, J07 shared text, links, files and songbook:/show links, J12
 * moving the legacy song folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListImportTest {

    /**
     * Started only by the link test; tearDown stops it at once when it is set.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null)
            server.stop(0);
        resetStatics();
    }

    /** A content URI of the app's provider for a file another app offers. */
    private static Uri offered(String name, String text) throws Exception {
        // Written to the external cache dir and mapped to a content URI under the app's provider
        // authority, the way another app would offer it.
        File f = write(RuntimeEnvironment.getApplication().getExternalCacheDir(), name, text);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zenrolia.songbook.provider", f);
    }

    /** Picks the files in the document picker the list opened for "Add files". */
    private static void pick(SongListActivity a, Uri uri) throws Exception {
        shadowOf(a).clickMenuItem(R.id.addFiles);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with the URI as data, as a document picker does on success; settle
        // then waits for the background import.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    private static File opened(SongListActivity a) {
        // Consumes the next started intent, so each call checks one activity start, that it is the
        // song viewer, and returns the file it was asked to show.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SongViewActivity.class.getName(), open.getComponent().getClassName());
        return (File) open.getSerializableExtra("SONGPATH");
    }

    @Test
    public void newSongFromTheEditorIsListedAndSelected() throws Exception {
        twoCategories();
        org.robolectric.android.controller.ActivityController<SongListActivity> list = build(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)).setup();
        SongListActivity a = list.get();
        shadowOf(a).clickMenuItem(R.id.newSong);
        Intent edit = shadowOf(a).getNextStartedActivity();
        SongEditActivity editor = Robolectric.buildActivity(SongEditActivity.class, edit).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.songEditText)).setText("{title: Zebra}\n[G]New words\n");
        shadowOf(editor).clickMenuItem(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Pausing before the result and resuming after matches a real return from the editor,
        // letting the list reload and select the new song.
        list.pause();
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        list.resume();
        idle();
        // Zebra sorts after the three songs of twoCategories, so it is row 3 and must be the
        // selected row.
        assertEquals(Arrays.asList("Amazing Grace", "Scarborough Fair", "Wild Rover", "Zebra"), titles(a));
        assertEquals(3, songList(a).getSelectedItemPosition());
    }

    @Test
    public void importedSongTextGoesIntoTheCurrentCategoryAndOpens() throws Exception {
        twoCategories();
        Main.getPrefs(RuntimeEnvironment.getApplication()).category = "Folk";
        SongListActivity a = start();
        pick(a, offered("Black Velvet Band.pro", "{title: Black Velvet Band}\n[G]In a neat little town\n"));
        // The picked song lands in the current category, Folk.
        File song = new File(new File(folder(), "Folk"), "Black Velvet Band.pro");
        assertTrue(song.isFile());
        assertEquals(song, opened(a));
        assertTrue(titles(a).contains("Black Velvet Band"));
    }

    @Test
    public void importedPdfIsCopiedAndOpened() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Sheet.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        SongListActivity a = start();
        pick(a, FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zenrolia.songbook.provider", pdf));
        File copy = new File(folder(), "Sheet.pdf");
        // Equal lengths show the PDF was copied as it was; the list titles it by its file name
        // without the extension.
        assertEquals(pdf.length(), copy.length());
        assertEquals(copy, opened(a));
        assertTrue(titles(a).contains("Sheet"));
    }

    @Test
    public void importedListBecomesTheCurrentPlaylist() throws Exception {
        twoCategories();
        SongListActivity a = start();
        // A .lst file's first line is the playlist title and the rest are song titles: here Gig
        // with Wild Rover and Amazing Grace.
        pick(a, offered("Gig.lst", "Gig\nWild Rover\nAmazing Grace\n"));
        assertEquals("Gig", Main.getPrefs().playlist);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
        // Reloaded before counting, since the import wrote Gig.lst on disk.
        Main.getPlaylists().refresh();
        assertEquals(2, Main.getPlaylists().playlistForTitle("Gig").songCount());
        // Building the playlist screen from the started intent checks that it opens the imported
        // playlist.
        Robolectric.buildActivity(PlaylistActivity.class, next).setup();
    }

    @Test
    public void importedFontSettingsChangeTheLayout() throws Exception {
        SongListActivity a = start();
        // The JSON sets the text colour and size; #FF112233 must arrive as the int 0xFF112233 and
        // the size as 31.
        pick(a, offered("stage.songbookfontsettings", "{\"text\":{\"color\":\"#FF112233\",\"size\":31.0}}"));
        assertEquals(a.getString(R.string.FontSettingsImported), ShadowToast.getTextOfLatestToast());
        assertEquals(31.0f, Main.getPrefs().textprefs.size, 0.01);
        assertEquals(0xFF112233, Main.getPrefs().textprefs.color);
    }

    @Test
    public void aFileThatCannotBeReadIsNotSupported() throws Exception {
        SongListActivity a = start();
        // A file URI for a file that does not exist, so the import cannot read it.
        pick(a, Uri.fromFile(new File(folder(), "missing.xyz")));
        assertEquals(a.getString(R.string.FileNotSupported), ShadowToast.getTextOfLatestToast());
        // The list stays as start() showed it; the failed import adds nothing.
        assertEquals(Arrays.asList("Greensleeves"), titles(a));
    }

    @Test
    public void sharedTextBecomesASongInTheCurrentCategory() throws Exception {
        twoCategories();
        Main.getPrefs(RuntimeEnvironment.getApplication()).category = "Folk";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "{title: Molly Malone}\n[C]In Dublin's fair city\n");
        SongListActivity a = start(share);
        File song = new File(new File(folder(), "Folk"), "Molly Malone.pro");
        assertTrue(song.isFile());
        assertEquals(song, opened(a));
    }

    @Test
    public void sharedFileIsImportedIntoTheCurrentCategoryAndOpened() throws Exception {
        twoCategories();
        Main.getPrefs(RuntimeEnvironment.getApplication()).category = "Folk";
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, offered("Whiskey.pro", "{title: Whiskey in the Jar}\n[C]As I was going\n"));
        SongListActivity a = start(share);
        settle();
        // The saved name follows the song's title, Whiskey in the Jar, not the offered file name
        // Whiskey.pro.
        File song = new File(new File(folder(), "Folk"), "Whiskey in the Jar.pro");
        assertTrue(song.isFile());
        assertEquals(song, opened(a));
    }

    @Test
    public void sharedLinkIsDownloadedAsASong() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers every path with the same
        // ChordPro text.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{title: Danny Boy}\n[C]Oh Danny boy\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Shared text that is a link is downloaded rather than saved as text.
        String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/danny";
        SongListActivity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        settle();
        // With no current category set, the downloaded song lands in the folder root, named from
        // its title.
        File song = new File(folder(), "Danny Boy.pro");
        assertTrue(song.isFile());
        assertEquals(song, opened(a));
    }

    @Test
    public void showLinkOpensTheSongWithoutAnError() throws Exception {
        twoCategories();
        Song ref = new Song(new File(new File(folder(), "Folk"), "Wild Rover.pro"));
        ref.refresh();
        // The query is the song's encoded title-subtitle reference, which the list must resolve
        // back to the file.
        Uri link = Uri.parse("songbook:/show?" + Uri.encode(ref.getTitleSubtitleReference()));
        SongListActivity a = start(new Intent(Intent.ACTION_VIEW, link));
        settle();
        assertEquals(ref.path, opened(a));
        // No toast at all: resolving the link must not show an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacySongFolderIsMovedOnRequest() throws Exception {
        // Stored under the songBookPath key of the default shared preferences, so the app starts
        // with the old location set.
        File legacy = new File(Environment.getExternalStorageDirectory(), "SongBook");
        write(new File(legacy, "Folk"), "Old Song.pro", "{title: Old Song}\n");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("songBookPath", legacy.getPath()).commit();
        SongListActivity a = start();
        // On start the list offers to move the folder, and the positive button accepts.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click only
        File moved = new File(new File(Prefs.defaultSongBookDirectory(), "Folk"), "Old Song.pro");
        // the copy does not wait for the main thread, which runs nothing here
        for (int i = 0; i < 250 && !moved.isFile(); i++)
            Thread.sleep(20);
        assertTrue(moved.isFile());
        settle();
        // After the move the prefs point at the default folder and the list shows the moved song.
        assertEquals(Prefs.defaultSongBookDirectory(), Main.getPrefs().songBookPath);
        assertEquals(Arrays.asList("Old Song"), titles(a));
    }
}
