/*
 * Keeps Nextcloud login data in the default shared preferences and builds an ownCloud client from
 * it. login asks for a server address, stores it and opens loginFlow, a WebView on the server's
 * login flow page. When the page redirects to an "nc" URL, extractLoginInfo parses server, user
 * and app password from it and saves them, and then the handler is told. getClient and isLoggedIn
 * rely on all three values being present. logout removes only the password and sends a request to
 * the server to delete the app password.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenrolia.songbook.R;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.methods.DeleteMethod;

public class NextcloudLogin {

    /**
     * The three preference keys are shared by save, getClient, login and logout.
     */
    private static final String nextCloudServer = "nextCloudServer";
    private static final String nextCloudUser = "nextCloudUser";
    private static final String nextCloudPassword = "nextCloudPassword";

    /**
     * Returns null if any one of server, user or password is missing, so callers must handle null
     * before starting a sync task.
     */
    public static OwnCloudClient getClient(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String server = prefs.getString(nextCloudServer, null);
        if (server == null) return null;
        String user = prefs.getString(nextCloudUser, null);
        if (user == null) return null;
        String password = prefs.getString(nextCloudPassword, null);
        if (password == null) return null;
        OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(server), context, true);
        // The stored user and app password are sent as HTTP basic credentials on each request.
        client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(user, password));
        return client;
    }

    /**
     * All three values are written in one edit, so a login stores them together; apply writes
     * asynchronously.
     */
    private static void save(Context context, String server, String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(nextCloudServer, server)
                .putString(nextCloudUser, user)
                .putString(nextCloudPassword, password)
                .apply();
    }

    /**
     * Called once the login flow has saved all three values.
     */
    public interface LoginHandler {
        void loginSuccess();
    }

    /**
     * Shows a dialog with one server field, pre-filled from preferences, so a later login after
     * logout only needs confirming.
     */
    public static void login(final Context context, final LoginHandler loginHandler) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LinearLayout playout = new LinearLayout(context);
        playout.setOrientation(LinearLayout.VERTICAL);
        playout.setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5));
        final EditText serverEditText = new EditText(context);
        serverEditText.setHint(R.string.Server);
        serverEditText.setText(prefs.getString(nextCloudServer, null));
        serverEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        playout.addView(serverEditText);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(playout)
                .setTitle(R.string.OwncloudLogin)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String server = serverEditText.getText().toString();
                        // An empty server only requests focus: nothing is saved and no login flow
                        // starts.
                        if (TextUtils.isEmpty(server)) {
                            serverEditText.requestFocus();
                        } else {
                            // The server is saved before the flow, so it stays prefilled even if
                            // the flow is abandoned.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(nextCloudServer, server).apply();
                            loginFlow(context, server, loginHandler);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * The dialog stays open until a valid "nc" redirect is parsed, so dismissing it any other way
     * completes no login.
     */
    private static void loginFlow(final Context context, String server, final LoginHandler loginHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled because the server's web login page needs it.
        settings.setJavaScriptEnabled(true);
        String model = Build.MODEL;
        // The user agent is the app name plus the device model, e.g. "<app name> <device model>".
        settings.setUserAgentString(context.getString(R.string.app_name) + " " + model);
        Map<String, String> map = new HashMap<>();
        // The OCS-APIREQUEST header is sent with the first page load.
        map.put("OCS-APIREQUEST", "true");
        // The path is appended directly, so a server entered with a trailing slash gives a double
        // slash.
        webView.loadUrl(server + "/index.php/login/flow", map);

        LinearLayout playout = new LinearLayout(context);
        playout.setOrientation(LinearLayout.VERTICAL);
        EditText hiddenEditText = new EditText(context);
        hiddenEditText.setVisibility(View.GONE);
        playout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playout.addView(hiddenEditText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setView(playout);

        final AlertDialog dialog = builder.create();
        webView.setWebViewClient(new WebViewClient() {

            // Intercepts only URLs with the "nc" scheme; others return false, so the WebView loads
            // them itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri != null && uri.getScheme() != null && uri.getScheme().equals("nc")) {
                    if (extractLoginInfo(uri, context)) {
                        // The handler is told before the dialog is dismissed, and only when all
                        // three values were parsed and saved.
                        loginHandler.loginSuccess();
                        webView.clearCache(true);
                        dialog.dismiss();
                    }
                    // true is returned even when parsing fails, so the WebView never tries to open
                    // the "nc" URL, and the dialog stays open.
                    return true;
                } else
                    return false;
            }
        });
        dialog.show();
    }

    /**
     * Returns true only after saving non-empty server, user and password taken from the redirect.
     */
    private static boolean extractLoginInfo(Uri uri, Context context) {

        // nc://login/server:https://cloud.example&user:[user]&password:[app password]

        String url = uri.toString();
        if (!url.startsWith("nc://login/"))
            return false;
        String queryString = url.substring("nc://login/".length());
        // Each "&"-separated part is matched by its key prefix; unknown keys are ignored and a
        // repeated key overwrites the earlier value.
        String[] params = queryString.split("&");
        // Each value starts empty, so a missing key fails the check below.
        String user = "", server = "", password = "";
        for (String param : params) {
            try {
                if (param.startsWith("user:")) {
                    // URLDecoder turns "%2F" into "/" and "+" into a space, e.g. "a%2Fb" becomes
                    // "a/b".
                    user = URLDecoder.decode(param.substring("user:".length()), "UTF-8");
                } else if (param.startsWith("password:")) {
                    password = URLDecoder.decode(param.substring("password:".length()), "UTF-8");
                } else if (param.startsWith("server:")) {
                    server = URLDecoder.decode(param.substring("server:".length()), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("NextcloudLogin", "encoding not found (should not happen)", e);
            }
        }
        // If any part is empty, the method returns false and nothing is saved.
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
            Log.e("NextcloudLogin", "Invalid response");
            return false;
        }
        save(context, server, user, password);
        return true;
    }

    /**
     * Only the password is removed; server and user stay, so login can prefill the server later.
     */
    public static void logout(Context context) {
        // The client must be built before the password is removed, since getClient returns null
        // without it.
        OwnCloudClient client = getClient(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove(nextCloudPassword)
                .apply();
        if (client != null) {
            // The server address is read again from preferences, where it is still stored.
            deleteUserOnNextcloud(prefs.getString(nextCloudServer, null), client);
        }
    }

    /**
     * Sends a DELETE request to the app password endpoint on a background AsyncTask, so no network
     * work runs on the calling thread.
     */
    private static void deleteUserOnNextcloud(final String baseURL, final OwnCloudClient client) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The client's stored credentials identify which app password the server removes.
                DeleteMethod deleteMethod = new DeleteMethod(baseURL + "/ocs/v2.php/core/apppassword");
                deleteMethod.addRequestHeader("OCS-APIREQUEST", "true");
                try {
                    client.executeMethod(deleteMethod);
                } catch (IOException e) {
                    // Failure is only logged; the local password is already gone either way.
                    Log.e("NextcloudLogin", "Could not delete user on server", e);
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * True only when all three preferences are set, so it becomes false after logout.
     */
    public static boolean isLoggedIn(Context context) {
        return getClient(context) != null;
    }

    /**
     * Converts dp to pixels for the current density; at density 2.0, 10 dp gives 20 px, and the
     * int cast drops any fraction.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
