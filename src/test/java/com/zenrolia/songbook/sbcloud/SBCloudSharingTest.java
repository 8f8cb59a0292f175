/*
 * Drives the folder-sharing screens against a local cloud server kept in a temporary folder. One
 * case shares a folder from the owner's side, and the other receives a share from another account.
 * Each case builds a fresh Cloud in setUp and stops it in tearDown, so shares and accounts on the
 * server do not carry over between cases. Both cases act in the app and then call Cloud.idle or
 * Cloud.await before asserting, because the share and sync work finishes asynchronously.
 */
package com.zenrolia.songbook.sbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SharedFolderActivity;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.stubs.sbcloud.SBCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SBCloudSharingTest {
    /**
     * The address the folder is shared with. It is typed into the dialog and also passed to
     * acceptShare, so the two must match.
     */
    private static final String FRIEND = "friend@example.org";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp.newFolder("cloud"));
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    /**
     * Searches the view tree depth first for the first EditText and returns null if there is none.
     * This finds the share dialog's input without relying on its id.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    private static String row(ListView rows, int i) {
        View v = rows.getAdapter().getView(i, null, rows);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + " / "
                + ((TextView) v.findViewById(android.R.id.text2)).getText().toString().trim();
    }

    @Test
    public void aFolderSharedReadOnlyIsPendingUntilAcceptedAndCanBeStopped() throws Exception {
        cloud.signIn();
        // The folder must exist under the user's songs on the server before the activity opens for
        // it.
        new File(cloud.server.songs(Cloud.EMAIL), "Folk").mkdirs();
        ActivityController<SharedFolderActivity> controller = Robolectric.buildActivity(SharedFolderActivity.class,
                new Intent().putExtra("SHARED_FOLDER", "Folk")).setup();
        SharedFolderActivity activity = controller.get();
        ListView rows = activity.findViewById(android.R.id.list);

        shadowOf(activity).clickMenuItem(R.id.share);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        editText(ask.getWindow().getDecorView()).setText(FRIEND);
        // Clicking neutral leads to a read-only share, as the next assertion checks. The share
        // stays pending until the friend accepts it.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Cloud.idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Shared with " + FRIEND + " / Pending Read only", row(rows, 0));

        // acceptShare acts for the friend on the server. The pause and resume cycle lets the
        // screen show the new state before the row is read again.
        assertTrue(cloud.server.acceptShare(FRIEND, Cloud.EMAIL, "Folk"));
        controller.pause().resume();
        Cloud.idle();
        assertEquals("Shared with " + FRIEND + " / Read only", row(rows, 0));

        // Tapping the row opens a dialog whose negative button stops the share. Afterwards both
        // the list and the server's shares are empty.
        shadowOf(rows).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Cloud.idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(cloud.server.shares.isEmpty());
    }

    @Test
    public void aFolderSharedWithTheUserIsAnnouncedThenSyncsReadOnly() throws Exception {
        // The owner is made the login account only to create its account and folder. Login is
        // switched back to the user below, before purchase and signIn.
        SBCloudServer.Account owner = cloud.server.setLoginAccount("Band Leader", "leader@example.org");
        Cloud.write(new File(cloud.server.songs(owner.email), "Setlist/Wonderwall.pro"), "{title:Wonderwall}\n");
        // The share from the owner to the user is put straight into the server's list and waits
        // for the user to accept it.
        cloud.server.shares.add(new SBCloudServer.Share(owner.email, Cloud.EMAIL, "Setlist", true));
        cloud.server.setLoginAccount(Cloud.NAME, Cloud.EMAIL);
        cloud.purchase();
        cloud.signIn();

        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        // Opening the song list is enough to raise the pending-share dialog. The await polls until
        // that dialog's message equals the SBCloudPending text.
        Cloud.await("the pending share dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && list.getString(R.string.SBCloudPending).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        assertTrue(cloud.server.acceptShare(Cloud.EMAIL, owner.email, "Setlist"));
        shadowOf(list).clickMenuItem(R.id.syncsbcloud);
        Cloud.await("the end of the sync", () -> list.getString(R.string.SyncDone).equals(ShadowToast.getTextOfLatestToast()));
        // After the sync, the shared folder exists as a category under the local song book path
        // and is marked read-only.
        File songs = Main.getPrefs().songBookPath;
        assertEquals("{title:Wonderwall}\n", Cloud.read(new File(songs, "Setlist/Wonderwall.pro")));
        assertTrue(Main.getSongs().isReadonlyCategory("Setlist"));
    }
}
