/*
 * Drives SongListActivity and RegisterActivity under Robolectric to check four things: the
 * registration nag, the register screen's answer to a key, the About dialog with its version line
 * and log export, and the rating prompt on a large library. Every test calls resetStatics before
 * and after it runs. Song folders, activity starts and looper runs come from the MainListFixture
 * helpers such as twoCategories, start and idle.
 */
package com.zenrolia.songbook.mainlist;

import static com.zenrolia.songbook.mainlist.MainListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zenrolia.songbook.R;
import com.zenrolia.songbook.RegisterActivity;
import com.zenrolia.songbook.SongListActivity;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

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

/**
 * J13 registration nag and screen, J14 rating prompt, J15 About box.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListRegisterTest {

    @Before
    public void setUp() throws Exception {
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    @Test
    public void tenthStartNagsAndOffersRegistration() throws Exception {
        twoCategories();
        // With the count preset to 8, the first start below shows no dialog and the second one
        // shows the nag. Accepting the nag opens RegisterActivity and sets the count back to 0.
        Prefs.setRegNag(RuntimeEnvironment.getApplication(), 8);
        SongListActivity first = start();
        assertNull(ShadowDialog.getLatestDialog());
        SongListActivity a = start(); // the licence server refuses
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.RegisterNag), shadowOf(nag).getMessage().toString());
        // The positive button is the one that leads to registration, and idle runs the work the
        // click posts before the started activity is read.
        nag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Prefs.getRegNag(a));
    }

    @Test
    public void registerWithAnyKeyAnswersThatTheKeyIsWrong() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // no device account: the account chooser is offered and cancelled
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertNotNull(chooser);
        ((TextView) r.findViewById(R.id.user)).setText("Joe");
        ((TextView) r.findViewById(R.id.key)).setText("1234-5678");
        // Any key is refused here. The toast names both the key and the user, the screen stays
        // open, and the user name is saved while no key is stored.
        r.findViewById(R.id.okButton).performClick();
        assertEquals(r.getString(R.string.registerWrong, "1234-5678", "Joe"), ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());
        assertEquals("Joe", Prefs.getUserName(r));
        assertEquals("", Prefs.getRegKey(r));
    }

    @Test
    public void aboutShowsTheVersionAndNotRegistered() throws Exception {
        // The About box is a DialogFragment added under the tag "dialog", so it is looked up
        // through the support fragment manager once idle has let the transaction run.
        SongListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.about);
        idle();
        DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView version = about.getView().findViewById(R.id.versioninfo);
        assertEquals("SongBook 1.0(1)", version.getText().toString());
        TextView reg = about.getView().findViewById(R.id.RegisteredTo);
        assertEquals(a.getString(R.string.NotRegistered), reg.getText().toString());
        // On an unregistered copy the registration line is clickable and opens RegisterActivity.
        reg.performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutSendsTheLogAsAFile() throws Exception {
        SongListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.about);
        idle();
        DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        Toolbar toolbar = about.getView().findViewById(R.id.aboutToolbar);
        // The send-log action lives in the dialog's own toolbar menu, not in the activity's
        // options menu, so it is fired through that toolbar.
        toolbar.getMenu().performIdentifierAction(R.id.sendLog, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started intent is a chooser. The real send intent is wrapped in its EXTRA_INTENT,
        // and the log is attached as a content URI in EXTRA_STREAM, which is read back through the
        // content resolver.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = Util.readInputStreamWithGuessedEncoding(a.getContentResolver().openInputStream(log));
        assertTrue(text, text.startsWith("SongBook 1.0(1) Android"));
        assertTrue(text, text.contains("SongListActivity"));
    }

    @Test
    public void bigLibraryAsksForARatingAfterDaysAndLaunches() throws Exception {
        // 501 song files make the library large enough for the prompt. Together with a stored
        // launch count of 6 and a first launch four days back, they are the state in which the
        // rating prompt shows on start.
        for (int i = 0; i < 501; i++)
            write(folder(), "Song " + i + ".pro", "{title: Song " + i + "}\n");
        // The rater's own preferences file is primed directly: 4 * 24 * 3600 * 1000L = 345,600,000
        // ms, so the first launch dates four days before now.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        SongListActivity a = start();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.RateAppTitle, "SongBook"), shadowOf(rate).getTitle().toString());
        // Agreeing opens the store page for the app's package and records dontshowagain as true.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.zenrolia.songbook", store.getDataString());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
    }
}
