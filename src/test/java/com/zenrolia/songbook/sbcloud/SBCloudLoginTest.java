/*
 * Checks cloud sign-in and sign-out from the Settings screen against the local server that Cloud
 * starts before each test and stops after it. The sign-in test walks the whole path in order: the
 * preference click and account choice, the browser intent, the server's redirect, and delivery of
 * the callback as a new intent. It then covers the terms dialog, the stored account and the
 * connected message. The logout test signs in directly through Cloud and then uses the same
 * preference to sign out.
 */
package com.zenrolia.songbook.sbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.webkit.WebView;

import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;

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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SBCloudLoginTest {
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

    @Test
    public void linkInSettingsSignsInThroughTheLoginPageAndAcceptsTheTerms() throws Exception {
        ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
        PrefsActivity activity = controller.get();
        PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // onPreferenceTreeClick is called directly as a tap on the cloudSync preference. When not
        // signed in, it offers a list whose first item starts the sign-in.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("cloudSync"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The custom tab opens the replacement's login page, which sends the browser back to the app.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // No browser runs: the tab's URL is fetched without following redirects, and the Location
        // it answers with is the callback carrying a code.
        String redirect = cloud.loginRedirect(tab.getData().toString());
        assertTrue(redirect, redirect.startsWith("sbcloudoauth://oauth/callback?code="));
        // The callback arrives the way one reaches a running activity: paused, handed the new
        // intent, then resumed.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        controller.resume();
        Cloud.idle();

        // A new account must accept the terms first; the button waits until the page has loaded.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = terms.findViewById(R.id.webview);
        // Calling onPageFinished by hand acts as the terms page finishing its load, which is what
        // enables the accept button.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Cloud.idle();

        // The server records the accepted terms version, 1 here, on the account. The app then
        // holds the name and email that Cloud set up.
        assertEquals(1, cloud.server.account(Cloud.EMAIL).termsAccepted);
        assertTrue(SBCloudLogin.isLoggedIn());
        assertEquals(Cloud.NAME, SBCloudLogin.instance.getUser());
        assertEquals(Cloud.EMAIL, SBCloudLogin.instance.getEmail());
        AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.SBCloudConnectedTitle), shadowOf(connected).getTitle());

        // Coming back to the screen does not send the used code again.
        controller.pause().resume();
        // After a second pause and resume, no line under the sbcloud log tag may be at ERROR
        // level.
        Cloud.idle();
        assertTrue(ShadowLog.getLogsForTag("sbcloud").stream().noneMatch(l -> l.type == Log.ERROR));
    }

    /** Logging out in Settings leaves no token for later requests, though the last is still fresh. */
    @Test
    public void logoutInSettingsDropsTheToken() throws Exception {
        cloud.signIn();
        assertNotNull(SBCloudLogin.instance.getIDToken());
        PreferenceFragment prefs = (PreferenceFragment) Robolectric.buildActivity(PrefsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
        // When already signed in, the same preference click signs out at once, with no dialog to
        // answer.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("cloudSync"));
        assertFalse(SBCloudLogin.isLoggedIn());
        assertNull(SBCloudLogin.instance.getIDToken());
    }
}
