/*
 * Exercises the whole sync flow against the local server. A paid account syncs songs and
 * categories both ways. An unpaid account is led into a subscription purchase, which the store
 * leaves unpaid. An expired login is sent to the login screen, and then to new terms, before the
 * sync goes on. setUp neither purchases nor signs in, so each case sets the account state itself.
 * Store offers are supplied through BillingClient.setTestProducts, and server fields such as
 * termsVersion are set directly.
 */
package com.zenrolia.songbook.sbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.PrefsActivity;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.SongListActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SBCloudSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Cloud cloud;
    private File songs;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp.newFolder("cloud"));
        songs = Main.getPrefs(RuntimeEnvironment.getApplication()).songBookPath;
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    /**
     * Starts a sync from a fresh song list without waiting. Callers choose what to wait for: a
     * toast, a dialog or a started activity.
     */
    private SongListActivity sync() {
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.syncsbcloud);
        return list;
    }

    // Waits for this sync's own closing toast: one from an earlier test's sync may come first.
    private void awaitSyncEnd(String toast) throws Exception {
        Cloud.await("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void afterAPurchaseSongsAndCategoriesSyncBothWays() throws Exception {
        cloud.purchase();
        cloud.signIn();
        // One purchase token on the server shows that purchase and signIn registered the
        // subscription before any sync.
        assertEquals(1, cloud.server.account(Cloud.EMAIL).purchaseTokens.size());
        // The three files cover a root song, a local category and a category that exists only on
        // the server, so one sync must push two files and pull one.
        Cloud.write(new File(songs, "Amazing Grace.pro"), "{title:Amazing Grace}\n[G]Amazing grace\n");
        Cloud.write(new File(songs, "Folk/Scarborough Fair.pro"), "{title:Scarborough Fair}\n[Am]Are you going\n");
        File remote = cloud.server.songs(Cloud.EMAIL);
        Cloud.write(new File(remote, "Hymns/Abide With Me.pro"), "{title:Abide With Me}\n[C]Abide with me\n");

        SongListActivity list = sync();
        awaitSyncEnd(list.getString(R.string.SyncDone));
        assertEquals("{title:Amazing Grace}\n[G]Amazing grace\n", Cloud.read(new File(remote, "Amazing Grace.pro")));
        assertEquals("{title:Scarborough Fair}\n[Am]Are you going\n", Cloud.read(new File(remote, "Folk/Scarborough Fair.pro")));
        assertEquals("{title:Abide With Me}\n[C]Abide with me\n", Cloud.read(new File(songs, "Hymns/Abide With Me.pro")));
    }

    /**
     * Builds an offer for a base plan from its offer token and its pricing phases, kept in the
     * given order.
     */
    private static ProductDetails.SubscriptionOfferDetails offer(String basePlan, String token, ProductDetails.PricingPhase... phases) {
        return new ProductDetails.SubscriptionOfferDetails(basePlan, token, new ProductDetails.PricingPhases(Arrays.asList(phases)));
    }

    /**
     * micros is the price in millionths of the currency unit, so "2 €" is 2000000.
     */
    private static ProductDetails.PricingPhase phase(String price, long micros, String period) {
        return new ProductDetails.PricingPhase(price, micros, period);
    }

    @Test
    public void withoutAPurchaseTheSyncAsksForASubscriptionAndThePurchaseEndsUnpaid() throws Exception {
        cloud.signIn();
        Cloud.write(new File(songs, "Amazing Grace.pro"), "{title:Amazing Grace}\n");

        SongListActivity list = sync();
        Cloud.await("the subscription dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && list.getString(R.string.needSBCloudSubscription).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The sync also ends with a SyncError toast whose argument is the literal "Subscription
        // needed".
        awaitSyncEnd(list.getString(R.string.SyncError, "Subscription needed"));

        // The store offers a monthly plan (with and without a free week) and a yearly one: one row
        // per plan, and the yearly row buys the yearly offer. The store ends the flow unpaid.
        BillingClient.setTestProducts(Collections.singletonList(new ProductDetails(Arrays.asList(
                offer("monthly", "monthly-trial", phase("0 €", 0, "P7D"), phase("2 €", 2000000, "P1M")),
                offer("monthly", "monthly-plain", phase("2 €", 2000000, "P1M")),
                offer("yearly", "yearly-plain", phase("20 €", 20000000, "P1Y"))))));
        // The positive button of the subscription dialog opens the list of offers built from the
        // test products.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Cloud.idle();
        AlertDialog offers = ShadowAlertDialog.getLatestAlertDialog();
        // Three offers give two rows. The two monthly offers share a base plan and make one row;
        // the yearly offer makes the second.
        assertEquals(2, offers.getListView().getAdapter().getCount());
        shadowOf(offers).clickOnItem(1);
        Cloud.idle();
        // Row 1 is the yearly plan, so the flow starts with the yearly-plain token. The flow ends
        // unpaid, so the server keeps no token and the song is never uploaded.
        assertEquals("yearly-plain", BillingClient.getLastBillingFlowOfferToken());
        assertTrue(cloud.server.account(Cloud.EMAIL).purchaseTokens.isEmpty());
        assertFalse(new File(cloud.server.songs(Cloud.EMAIL), "Amazing Grace.pro").exists());
    }

    @Test
    public void anExpiredLoginOpensTheLoginAndNewTermsAreShownBeforeTheSyncGoesOn() throws Exception {
        // A stored refresh token that the server rejects makes the sync's login fail as expired.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sb_refresh_token", "revoked").commit();
        SongListActivity list = sync();
        // The wait only peeks at the started intent, so the assertion below can still take it with
        // getNextStartedActivity.
        Cloud.await("the login", () -> {
            Intent next = shadowOf(list).peekNextStartedActivity();
            return next != null && PrefsActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(shadowOf(list).getNextStartedActivity().hasExtra(PrefsActivity.LOGINSBCLOUD));

        cloud.purchase();
        cloud.signIn();
        // Raising the server's terms version to 2 makes the next sync show the terms dialog first.
        // Accepting it is recorded on the account as termsAccepted 2.
        cloud.server.termsVersion = 2;
        Cloud.write(new File(songs, "Amazing Grace.pro"), "{title:Amazing Grace}\n");
        list.sync();
        Cloud.await("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview) != null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = terms.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/songbook/terms"));
        // onPageFinished is called by hand because the shadow WebView only records the URL it was
        // given.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file reaching the server shows that the sync went on after the terms were accepted.
        Cloud.await("the sync after the terms", () -> new File(cloud.server.songs(Cloud.EMAIL), "Amazing Grace.pro").exists());
        assertEquals(2, cloud.server.account(Cloud.EMAIL).termsAccepted);
    }
}
