/*
 * Connects the app to the SongBook cloud service: OAuth login through a browser tab, ID tokens
 * minted from a stored refresh token, and authorized REST calls for file versions, trash, shared
 * folders, terms of service and subscriptions. The refresh token, user name and email live in the
 * default SharedPreferences, and the current ID token is cached in a field. Every server call
 * first gets a token from getIDToken, then runs an HttpRequest and blocks on its result. Google
 * Play billing is set up only once the user is logged in, and each purchase it reports is sent to
 * the server and then acknowledged.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;
import com.zenrolia.songbook.App;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.directorysync.FileInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Period;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBCloudLogin {
    public static final boolean isAvailable = true;
    /**
     * Shared instance built when the class loads. Its constructor starts billing only if a refresh
     * token is already stored, so a later login must start billing again, as onLogin does.
     */
    public static SBCloudLogin instance = new SBCloudLogin();

    // The system property sbcloud.url points the app at another server, e.g. the local replacement
    // (README); a test sets the field itself.
    static Uri uri = Uri.parse(System.getProperty("sbcloud.url", "").isEmpty()
            ? "https://cloud-service.example/songbook/cloud" : System.getProperty("sbcloud.url"));

    /**
     * Called by onLogin only after the refresh token has been committed to preferences, so
     * isLoggedIn is already true inside the callback.
     */
    public interface LoginCompletionHandler {
        void loginSuccessful();
    }

    private final String logtag = "sbcloud";

    /**
     * Stays null when Play Services are unavailable or the user has never logged in; every billing
     * method returns early on null.
     */
    public BillingClient billingClient;
    /**
     * Cached ID token, reused by getIDToken while it has more than 15 minutes left; cleared by
     * logout and getFreshIDToken.
     */
    private String idToken = null;

    public SBCloudLogin() {
        if (isLoggedIn()) startBillingClient();
    }

    /**
     * Builds the billing client at most once and returns early if it already exists. Play purchase
     * updates are routed to onPlayStorePurchasesUpdated. Without Play Services the client stays
     * null, and purchase features then report unavailable.
     */
    private void startBillingClient() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getContext()) != ConnectionResult.SUCCESS) {
            // No google play services
            return;
        }
        if (billingClient != null) return;
        billingClient = BillingClient.newBuilder(App.getContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        onPlayStorePurchasesUpdated(result, purchases);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Runs right after the client is built, so subscriptions bought earlier go through the
        // same server-update and acknowledge path as new purchases.
        querySubscriptions();
    }

    private void querySubscriptions() {
        if (billingClient == null)
            return;

        var params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                onPlayStorePurchasesUpdated(result, purchases);
            }
        });
    }

    /**
     * Handles both live purchase updates and the startup query. Nothing happens unless the result
     * is OK and the list is non-null. Each purchase token goes to the server first; the purchase
     * is acknowledged afterwards only if Play reports it as not yet acknowledged.
     */
    private void onPlayStorePurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (var purchase : purchases) {
                Log.v(getClass().getSimpleName(), "Purchased " + purchase.getOrderId());
                var purchaseToken = purchase.getPurchaseToken();
                // Runs for every reported purchase, acknowledged or not, so the server hears of
                // each subscription again at every startup query.
                updateServer(purchaseToken);
                if (!purchase.isAcknowledged()) {
                    var acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            Log.v(getClass().getSimpleName(), "Acknowledge " + result);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks only that a refresh token is stored; it does not check whether an ID token can still
     * be obtained.
     */
    public static boolean isLoggedIn() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("sb_refresh_token", null) != null;
    }

    public void logout() {
        // The cached ID token goes too, so no request is authorized after logout.
        idToken = null;
        // commit writes synchronously, so isLoggedIn returns false as soon as logout returns. The
        // billing client is left as it is.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .remove("sb_refresh_token")
                .remove("sb_user")
                .remove("sb_email")
                .commit();
    }

    /**
     * Example result: "SongBook Android 3.2(45) 14 Pixel 8" for versionName 3.2, versionCode 45,
     * Android release 14 and model Pixel 8. If the package is not found, only the fixed prefix is
     * returned.
     */
    public static String getUserAgent() {
        try {
            var pi = App.getContext().getPackageManager().getPackageInfo("com.zenrolia.songbook", PackageManager.GET_META_DATA);
            return "SongBook Android " + pi.versionName + "(" + pi.versionCode + ") " + Build.VERSION.RELEASE + " " + Build.MODEL;
        } catch (PackageManager.NameNotFoundException e) {
            return "SongBook Android";
        }
    }

    String getRefreshToken() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("sb_refresh_token", null);
    }

    public String getUser() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("sb_user", "");
    }

    public String getEmail() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("sb_email", "");
    }

    public void login(Context activity) {
        String lang = Locale.getDefault().getLanguage();
        var loginUri = Uri.withAppendedPath(uri, "oauth/login?lang=" + lang + "&state=mobile&redirect_uri=sbcloudoauth://oauth/callback");
        Log.v(logtag, "sbcloud login " + loginUri);
        var customTabsIntent = new CustomTabsIntent.Builder().build();

        customTabsIntent.launchUrl(activity, loginUri);
    }


    /**
     * Exchanges the redirect's code and state for a refresh token by POSTing them to oauth/code.
     * Billing is started first, because the constructor skipped it while the user was logged out.
     * On any failure the error is logged, nothing is stored and the completion handler is not
     * called.
     */
    public void onLogin(Uri loginUri, LoginCompletionHandler completion) {
        startBillingClient();
        // We have been redirected after login
        var code = loginUri.getQueryParameter("code");
        var state = loginUri.getQueryParameter("state");

        var tokenUri = Uri.withAppendedPath(uri, "oauth/code");
        try {
            var json = new JSONObject();
            json.put("code", code);
            json.put("state", state);

            var r = new HttpRequest(json);
            // execute(...).get() blocks the calling thread until the background request has
            // finished.
            var result = r.setMethod("POST").execute(tokenUri).get();
            // A failed request yields null, and building a JSONObject from null throws, so this
            // path also ends in the catch without storing a token.
            var jr = new JSONObject(result);
            var refreshToken = jr.getString("refresh_token");
            PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                    .putString("sb_refresh_token", refreshToken).commit();
            completion.loginSuccessful();
        } catch (Exception e) {
            Log.e(logtag, "Could not get refresh token", e);
        }
    }

    /**
     * Drops the cached token, which forces getIDToken to ask the server for a new one.
     */
    public String getFreshIDToken() {
        idToken = null;
        return getIDToken();
    }

    /**
     * Reads the exp claim (seconds since the epoch) from the cached token. If it expires 600
     * seconds from now, 600 is not above the 900-second margin, so this returns false. A token
     * without exp, or with an exp that is not a number, also counts as invalid.
     */
    private boolean idTokenStillValid() {
        if (idToken == null)
            return false;
        var expTime = getFromIDToken(idToken, "exp");
        if (expTime == null)
            return false;
        try {
            var exp = Long.parseLong(expTime);
            var now = Calendar.getInstance().getTimeInMillis() / 1000;
            // 15 * 60 = 900 seconds, so a token is refreshed well before it actually expires.
            return exp > now + 15 * 60;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the cached token while it is valid. Otherwise it POSTs the stored refresh token to
     * oauth/refresh, reads id_token from the answer and caches it. It returns null when logged
     * out, when the request fails or when the reply cannot be parsed, and every caller treats null
     * as "skip the request".
     */
    public String getIDToken() {
        // Check if validity has 15 min
        if (idTokenStillValid()) {
            return idToken;
        }
        Log.v(logtag, "Getting fresh id token");
        var refreshToken = getRefreshToken();
        if (refreshToken == null) {
            Log.e(logtag, "Not logged in");
            return null;
        }
        var tokenUri = Uri.withAppendedPath(uri, "oauth/refresh");
        try {
            var json = new JSONObject();
            json.put("token", refreshToken);
            var r = new HttpRequest(json);
            var result = r.setMethod("POST").execute(tokenUri).get();
            if (result == null) {
                Log.w(logtag, "No result for getIDToken");
                return null;
            }
            var jr = new JSONObject(result);
            var newIdToken = jr.getString("id_token");
            var user = getFromIDToken(newIdToken, "name");
            var email = getFromIDToken(newIdToken, "email");
            // Name and email are saved only when both claims are present, so the stored pair is
            // never half-updated.
            if (user != null && email != null) {
                PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                        .putString("sb_user", user)
                        .putString("sb_email", email)
                        .commit();
            } else {
                Log.w(logtag, "No user/email found in id token");
            }
            // The token is cached even when it carries no name or email.
            idToken = newIdToken;
            return newIdToken;
        } catch (Exception e) {
            Log.e(logtag, "Could not get id token", e);
            return null;
        }
    }

    /**
     * Splits a JWT into header, payload and signature, decodes only the URL-safe Base64 payload
     * and returns one claim as a string. Returns null when there are not exactly three parts or
     * when the payload has no such claim.
     */
    private String getFromIDToken(String idToken, String element) {
        var s = idToken.split("\\.");
        if (s.length != 3) return null;
        // Get payload
        var content = s[1];
        try {
            var str = new String(Base64.decode(content, Base64.URL_SAFE));
            var json = new JSONObject(str);
            return json.getString(element);
        } catch (JSONException e) {
            Log.e(logtag, "Invalid idToken", e);
        }
        return null;
    }

    /**
     * Asks api/pending and returns true only for a 200 reply with a non-empty body. It is false
     * when logged out, on any error, and on an empty body.
     */
    public boolean checkPending() {
        var token = getIDToken();
        if (token == null) return false;
        var r = new HttpRequest();
        var pendinguri = Uri.withAppendedPath(uri, "api/pending");
        try {
            var result = r.setIdToken(token).execute(pendinguri).get();
            if (result != null && r.status == HttpURLConnection.HTTP_OK)
                return result.length() != 0;
        } catch (Exception e) {
            Log.e(logtag, "Could not get pending shared folders", e);
        }
        return false;
    }

    /**
     * Lists the server-side versions of one file, optionally inside a shared folder. Each array
     * element needs date (in seconds), id, size and etag. A malformed element ends parsing, and
     * versions read before it are still returned. The list is empty when logged out or on failure.
     */
    public List<FileInfo> getFileVersions(String folderID, String name) {
        var list = new ArrayList<FileInfo>();
        var token = getIDToken();
        if (token == null) return list;
        var r = new HttpRequest();
        // Uri.withAppendedPath takes already-encoded segments, so name and folderID are encoded
        // first. The path is api/fileVersions/<name>, plus /<folderID> when folderID is non-empty.
        var versionsUri = Uri.withAppendedPath(Uri.withAppendedPath(uri, "api/fileVersions"), Uri.encode(name));
        if (folderID != null && !folderID.isEmpty()) {
            versionsUri = Uri.withAppendedPath(versionsUri, Uri.encode(folderID));

        }
        try {
            var result = r.setIdToken(token).execute(versionsUri).get();
            if (result != null && r.status == HttpURLConnection.HTTP_OK) {
                var arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    var elem = arr.getJSONObject(i);
                    // The server sends seconds and Date takes milliseconds, so a date of 90
                    // becomes 90000 ms.
                    var info = new FileInfo(null, name, new Date(elem.getLong("date") * 1000));
                    info.identifier = elem.getString("id");
                    info.size = elem.getLong("size");
                    // Quote characters are removed, so an etag sent as "\"abc\"" is stored as abc.
                    info.etag = (elem.getString("etag")).replace("\"", "").replace("\"", "");
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(logtag, "Could not get file versions", e);
        }
        return list;
    }

    /**
     * Runs a FileDownloadVersionSBCloudTask for the chosen version and waits for it to finish.
     * Returns false if waiting throws or if the task recorded an error in ex.
     */
    public boolean downloadFileVersion(FileInfo info, String directoryID) {
        var t = new FileDownloadVersionSBCloudTask(info, directoryID);
        try {
            t.execute().get();
        } catch (Exception e) {
            Log.e(logtag, "Could not get file version", t.ex);
            return false;
        }
        if (t.ex != null) {
            Log.e(logtag, "Could not get file version", t.ex);
            return false;
        }
        return true;
    }


    /**
     * Lists trashed files, optionally for one folder id. Each element needs name, date (in
     * seconds) and id, and the list is empty when logged out or on failure.
     */
    public List<FileInfo> getTrashedFiles(String folderId) {
        var list = new ArrayList<FileInfo>();
        var token = getIDToken();
        if (token == null) return list;
        var r = new HttpRequest();
        var trashedUri = Uri.withAppendedPath(uri, "api/trashedFiles");
        if (folderId != null && !folderId.isEmpty()) {
            trashedUri = Uri.withAppendedPath(trashedUri, Uri.encode(folderId));
        }
        try {
            var result = r.setIdToken(token).execute(trashedUri).get();
            if (result != null && r.status == HttpURLConnection.HTTP_OK) {
                var arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    var elem = arr.getJSONObject(i);
                    var info = new FileInfo(null, elem.getString("name"), new Date(elem.getLong("date") * 1000));
                    info.identifier = elem.getString("id");
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(logtag, "Could not get file versions", e);
        }
        return list;
    }

    /**
     * Asks the server to restore a trashed file, then downloads it with the same task that
     * downloadFileVersion uses. It returns false when logged out, on a non-200 reply, or when the
     * download fails.
     */
    public boolean restoreTrashedFile(FileInfo info, String directoryID) {
        var token = getIDToken();
        if (token == null) return false;
        var r = new HttpRequest();
        r.method = "POST";
        // The name is URL-encoded and the identifier is appended as given: name "My Song.cho" with
        // id 7 gives api/trashedFile/My%20Song.cho/7, plus /<encoded directoryID> when that is
        // non-empty.
        var restoreUri = Uri.withAppendedPath(uri, "api/trashedFile/" + Uri.encode(info.name) + "/" + info.identifier);
        if (directoryID != null && !directoryID.isEmpty()) {
            restoreUri = Uri.withAppendedPath(restoreUri, Uri.encode(directoryID));

        }
        try {
            var result = r.setIdToken(token).execute(restoreUri).get();
            if (result == null || r.status != HttpURLConnection.HTTP_OK)
                return false;
        } catch (Exception e) {
            Log.e(logtag, "Could not get file versions", e);
        }
        // The trashed entry's identifier is cleared before the download task receives this same
        // info object.
        info.identifier = null;
        var t = new FileDownloadVersionSBCloudTask(info, directoryID);
        try {
            t.execute().get();
        } catch (Exception e) {
            Log.e(logtag, "Could not restoreTrashFile", t.ex);
            return false;
        }
        if (t.ex != null) {
            Log.e(logtag, "Could not restoreTrashFile", t.ex);
            return false;
        }
        return true;
    }


    /**
     * Shares of folders by and with this user that are accepted, or pending (not yet accepted).
     * The server answers a JSON array of objects with name, userName, email, readonly and toMe.
     */
    public List<SBSharedFolder> getSharedFolders() {
        return getSharedFolderList("api/sharedfolders", false);
    }

    /**
     * Same parsing as getSharedFolders, with each folder marked pending.
     */
    public List<SBSharedFolder> getPendingSharedFolders() {
        return getSharedFolderList("api/pendingsharedfolders", true);
    }

    /**
     * GETs the given path and turns each array element into an SBSharedFolder. Only name is
     * required; a missing userName or email becomes null, and a missing readonly or toMe becomes
     * false. A malformed element ends parsing, and the folders read before it are kept.
     */
    private List<SBSharedFolder> getSharedFolderList(String path, boolean pending) {
        var list = new ArrayList<SBSharedFolder>();
        var token = getIDToken();
        if (token == null) return list;
        var r = new HttpRequest();
        try {
            var result = r.setIdToken(token).execute(Uri.withAppendedPath(uri, path)).get();
            if (result != null && r.status == HttpURLConnection.HTTP_OK) {
                var arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    var elem = arr.getJSONObject(i);
                    var folder = new SBSharedFolder();
                    folder.name = elem.getString("name");
                    folder.userName = elem.optString("userName", null);
                    folder.email = elem.optString("email", null);
                    folder.readonly = elem.optBoolean("readonly", false);
                    folder.toMe = elem.optBoolean("toMe", false);
                    folder.pending = pending;
                    list.add(folder);
                }
            }
        } catch (Exception e) {
            Log.e(logtag, "Could not get shared folders", e);
        }
        return list;
    }

    /**
     * Shares the folder with folder.email, read-only if folder.readonly. True if the server took
     * it.
     */
    public boolean shareFolder(SBSharedFolder folder) {
        // For a folder named Band with readonly false, this POSTs to
        // api/sharedfolders?name=Band&email=...&readonly=false, with every parameter URL-encoded
        // by appendQueryParameter.
        var shareUri = sharedFolderUri("api/sharedfolders", folder).buildUpon()
                .appendQueryParameter("readonly", String.valueOf(folder.readonly)).build();
        return sharedFolderRequest("POST", shareUri);
    }

    /**
     * Removes an accepted share, identified by folder name and email.
     */
    public boolean deleteSharedFolder(SBSharedFolder folder) {
        return sharedFolderRequest("DELETE", sharedFolderUri("api/sharedfolders", folder));
    }

    /**
     * Withdraws or declines a share that has not been accepted yet.
     */
    public boolean deletePendingSharedFolder(SBSharedFolder folder) {
        return sharedFolderRequest("DELETE", sharedFolderUri("api/pendingsharedfolders", folder));
    }

    // The folder's name and the user's email as URL-encoded parameters
    private Uri sharedFolderUri(String path, SBSharedFolder folder) {
        return Uri.withAppendedPath(uri, path).buildUpon()
                .appendQueryParameter("name", folder.name)
                .appendQueryParameter("email", folder.email)
                .build();
    }

    /**
     * Sends the request with the caller's method and the user's ID token. It is true only for a
     * 200 reply with a non-null body, and false when logged out or on any error.
     */
    private boolean sharedFolderRequest(String method, Uri requestUri) {
        var token = getIDToken();
        if (token == null) return false;
        var r = new HttpRequest();
        try {
            var result = r.setMethod(method).setIdToken(token).execute(requestUri).get();
            Log.v(logtag, method + " " + requestUri + " " + r.status);
            return result != null && r.status == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(logtag, "Could not change shared folder", e);
        }
        return false;
    }


    /**
     * False without a billing client; otherwise it asks Play whether subscriptions are supported
     * on this device.
     */
    public boolean canPurchaseSubscription() {
        if (billingClient == null)
            return false;
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Connects the billing client, then queries the subscription product
     * com.zenrolia.songbook.cloud. A plan-choice dialog is shown for each product details entry
     * returned. If the connection or query result is not OK, nothing is shown.
     */
    public void purchaseSubscription(Activity activity) {
        if (billingClient == null) return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.v(getClass().getSimpleName(), "billing disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.v(getClass().getSimpleName(), "billing connected " + billingResult);
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    var productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("com.zenrolia.songbook.cloud")
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                    var params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    billingClient.queryProductDetailsAsync(params,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult productDetailsResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (var productDetails : productDetailsResult.getProductDetailsList()) {
                                            purchaseProductDetails(activity, productDetails);
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Builds one line of text per base plan from its pricing phases and shows them as a
     * single-choice list. Picking a line launches the Play billing flow with that plan's offer
     * token.
     */
    private void purchaseProductDetails(Activity activity, ProductDetails productDetails) {
        if (billingClient == null)
            return;
        var offers = new ArrayList<String>();
        var offerDetails = new ArrayList<ProductDetails.SubscriptionOfferDetails>();
        var basePlanIds = new HashSet<String>();

        // One entry per base plan, describing its pricing phases
        for (var offerDetail : productDetails.getSubscriptionOfferDetails()) {
            // Only the first offer seen for each base plan is listed; later offers on the same
            // base plan are skipped.
            if (basePlanIds.contains(offerDetail.getBasePlanId())) continue;
            var text = "";
            for (var pricing : offerDetail.getPricingPhases().getPricingPhaseList()) {
                // Phases after the first are joined with the localized "then" word, giving for
                // example "7 days (free) then monthly (4,99 €)".
                if (text.length() != 0) text += " " + activity.getString(R.string.then) + " ";
                var price = pricing.getFormattedPrice();
                // A price of zero micros is shown as the localized "free" instead of a formatted
                // zero.
                if (pricing.getPriceAmountMicros() == 0) {
                    price = activity.getString(R.string.free);
                }
                // Billing periods are ISO-8601. "P1W" parses to 7 days and takes the days branch,
                // "P1M" is monthly and "P1Y" is yearly. Other periods, such as "P3M", add no text
                // for that phase.
                var period = Period.parse(pricing.getBillingPeriod());
                if (period.getDays() > 0 && period.getDays() < 10) {
                    text += activity.getString(R.string.days, period.getDays()) + " (" + price + ")";
                } else if (period.getMonths() == 1) {
                    text += activity.getString(R.string.monthly) + " (" + price + ")";
                } else if (period.getYears() == 1) {
                    text += activity.getString(R.string.yearly) + " (" + price + ")";
                }
            }
            basePlanIds.add(offerDetail.getBasePlanId());
            offerDetails.add(offerDetail);
            offers.add(text);
        }

        // The dialog has to be shown on the UI thread, and this method runs from a billing
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 preselects nothing. The clicked index i matches offerDetails because offers
                // and offerDetails are filled in the same order.
                new AlertDialog.Builder(activity).setTitle(R.string.purchaseSubscription).setSingleChoiceItems(offers.toArray(new String[0]), -1, (dialog, i) -> {
                    var selectedOfferToken = offerDetails.get(i).getOfferToken();

                    var productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(selectedOfferToken)
                                    .build()
                    );
                    var billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                    dialog.dismiss();
                }).show();

            }
        });
    }

    /**
     * Registers a Play purchase token with the server by PUT to api/subscriptions/google/<token>.
     * The token is appended to the path unencoded, and nothing is sent when logged out.
     */
    private void updateServer(String purchaseToken) {
        var token = getIDToken();
        if (token == null) return;
        var r = new HttpRequest();
        var gUri = Uri.withAppendedPath(uri, "api/subscriptions/google/" + purchaseToken);
        try {
            var result = r.setMethod("PUT").setIdToken(token).execute(gUri).get();
            Log.v(logtag, "Sent purchase token to server " + result);
        } catch (Exception e) {
            Log.e(logtag, "Could not send purchase token", e);
        }
    }

    /**
     * GETs api/checkToS. A 200 reply, or a failed request that returns null, calls hasAccepted
     * directly. A 412 reply carries the terms page name in its body, and that page is shown first.
     * When logged out, or on an exception, the listener is never called.
     */
    public void checkToS(Context ctx, CheckToSListener checkToSListener) {
        var token = getIDToken();
        if (token == null) return;
        var r = new HttpRequest();
        var tosUri = Uri.withAppendedPath(uri, "api/checkToS");
        try {
            var result = r.setMethod("GET").setIdToken(token).execute(tosUri).get();
            Log.v(logtag, "check ToS " + result);
            // HttpRequest returns a body for a non-200 status only on 412, so this branch means
            // the terms still have to be accepted.
            if (result != null && r.status != HttpURLConnection.HTTP_OK) {
                showToS(ctx, result, new ToSAcceptedListener() {
                    @Override
                    public void onAccepted() {
                        checkToSListener.hasAccepted();
                    }
                });
            } else {
                checkToSListener.hasAccepted();
            }
        } catch (Exception e) {
            Log.e(logtag, "Could not accept ToS", e);
        }
    }

    /**
     * Records acceptance by PUT to api/acceptToS. The result is only logged; nothing signals
     * failure to the caller.
     */
    public void acceptToS() {
        var token = getIDToken();
        if (token == null) return;
        var r = new HttpRequest();
        var tosUri = Uri.withAppendedPath(uri, "api/acceptToS");
        try {
            var result = r.setMethod("PUT").setIdToken(token).execute(tosUri).get();
            Log.v(logtag, "Accept ToS " + result);
        } catch (Exception e) {
            Log.e(logtag, "Could not accept ToS", e);
        }
    }

    interface ToSAcceptedListener {
        void onAccepted();
    }

    public interface CheckToSListener {
        void hasAccepted();
    }

    /**
     * Shows the terms page in a WebView inside a dialog. The Accept button enables only once the
     * page has loaded. Accept closes the dialog, tells the server and then calls the listener.
     */
    public void showToS(Context ctx, String termsPage, ToSAcceptedListener toSAcceptedListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        var inflater = LayoutInflater.from(ctx);
        final View view = inflater.inflate(R.layout.weblayout, null);
        var webView = view.findViewById(R.id.webview);
        builder.setView(view);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Log.v(logtag, "ToS accepted");
                acceptToS();
                toSAcceptedListener.onAccepted();
            }
        });
        // Cancel only closes the dialog, so the listener is not called and the terms stay
        // unaccepted.
        builder.setNegativeButton(android.R.string.cancel, null);
        var ad = builder.create();
        ad.show();
        // Accept only once the terms page has loaded
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        var url = "https://" + ctx.getString(R.string.www) + "/songbook/" + termsPage;
        Log.v(logtag, "Showing ToS from " + url);
        ((WebView) webView).loadUrl(url);
        ((WebView) webView).setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v(logtag, "ToS loaded from " + url);
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }


    /**
     * Single-use background request; callers run execute(uri).get() and then read status. The
     * Authorization header is set only after setIdToken, and a body is sent only when it was built
     * with a JSON object.
     */
    public class HttpRequest extends AsyncTask<Uri, Void, String> {
        /**
         * Starts at 200 and keeps that value if an IOException happens before any response, so
         * callers also check the result for null.
         */
        public int status = HttpURLConnection.HTTP_OK;
        private JSONObject jsonToPost = null;
        private String idToken;
        private String method = "GET";

        public HttpRequest() {
        }

        /**
         * Posting JSON implies POST, which is why onLogin's setMethod("POST") changes nothing.
         */
        public HttpRequest(JSONObject json) {
            jsonToPost = json;
            method = "POST";
        }

        public HttpRequest setMethod(String m) {
            this.method = m;
            return this;
        }

        public HttpRequest setIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        @Override
        protected String doInBackground(Uri... uris) {
            var uri = uris[0];
            // Get a URLConnection object for a URL
            try {

                URL url = new URL(uri.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(method);
                // Bearer authorization only when an ID token was set; the OAuth endpoints are
                // called without one.
                if (idToken != null)
                    urlConnection.addRequestProperty("Authorization", "Bearer " + idToken);
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                // With a body, writing the output stream opens the connection. Without a body,
                // connect opens it explicitly before the status is read.
                if (jsonToPost != null) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                    var out = new OutputStreamWriter(urlConnection.getOutputStream());
                    try {
                        out.write(jsonToPost.toString());
                    } finally {
                        out.close();
                    }
                } else {
                    urlConnection.connect();
                }

                status = urlConnection.getResponseCode();
                // 412 is let through so that checkToS can receive the terms page name in the error
                // body.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PRECON_FAILED) {
                    Log.e(getClass().getSimpleName(), "Response status " + uri + " " + status);
                    return null;
                }

                // Stream response
                var responseStream = status == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                var r = new InputStreamReader(responseStream);
                var reader = new BufferedReader(r);
                var sb = new StringBuilder();
                var line = "";

                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                r.close();
                return sb.toString();
            } catch (IOException e) {
                Log.e(logtag, "Could not call " + uri, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

}
