/*
 * Sets up each cloud test: it resets the app's static state, starts the local server over a folder
 * with a known login account, and points SBCloudLogin at that server before creating a fresh
 * instance. A test makes one per test and calls stop afterwards, which shuts the server, clears
 * the billing test data and resets statics again. The other methods are helpers that follow the
 * login redirect, sign in, record a purchase, run the main looper until a condition holds, and
 * read or write UTF-8 files.
 */
package com.zenrolia.songbook.sbcloud;

import com.zenrolia.songbook.TestState;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.stubs.sbcloud.SBCloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the app's cloud: the local replacement server, the app pointed at it, and a
 * clean Main and SBCloudLogin for each test.
 */
final class Cloud {
    static final String NAME = "Chloé Dubois", EMAIL = "band@example.com";

    final SBCloudServer server;

    Cloud(File folder) throws Exception {
        resetStatics();
        server = new SBCloudServer(folder, 0);
        server.setLoginAccount(NAME, EMAIL);
        // uri is a private static field, so it is set by reflection; the new instance is created
        // only after the server's address is in place.
        Field uri = SBCloudLogin.class.getDeclaredField("uri");
        uri.setAccessible(true);
        uri.set(null, Uri.parse(server.url()));
        SBCloudLogin.instance = new SBCloudLogin();
    }

    void stop() throws Exception {
        server.stop();
        BillingClient.setTestPurchases(null);
        BillingClient.setTestProducts(null);
        resetStatics();
    }

    // Main keeps prefs, songs and playlists in static fields that outlive a test.
    private static void resetStatics() throws Exception {
        TestState.reset();
    }

    /** The address the login page sends the browser on to. */
    String loginRedirect(String loginUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(loginUrl).openConnection();
        // Redirects are not followed, so the Location header of the redirect answer can be read;
        // getHeaderField gives null if the page sends none.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** Signs in through the login page, with the terms accepted, as a returning user does. */
    void signIn() throws Exception {
        // Marking the server's current terms version as accepted lets sign-in finish without the
        // terms dialog a new account gets.
        server.loginAccount.termsAccepted = server.termsVersion;
        String redirect = loginRedirect(server.url() + "oauth/login?state=mobile&redirect_uri=sbcloudoauth://oauth/callback");
        // onLogin gets the callback URI carrying the code, together with a callback that does
        // nothing. idle then lets the work it posts to the main looper run.
        SBCloudLogin.instance.onLogin(Uri.parse(redirect), () -> { });
        idle();
    }

    /** A purchase in the Play Store stand-in, found by the app when it starts its billing client. */
    void purchase() {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("GPA.1", "purchase-token-1", false)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background transfers post back to it). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 s, idling the looper and sleeping 20 ms between checks. The final
        // assert checks once more, so a condition met right at the deadline still passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        assertTrue("Timed out waiting for " + what, condition.getAsBoolean());
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are created first, so a path such as Folk/Amazing Grace.pro can be
        // written into a fresh folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
