/*
 * Stands in for the WebView's page loading under Robolectric (which loads nothing) for a login
 * flow page on this machine: a URL on 127.0.0.1 or localhost loaded with extra headers is fetched
 * with those headers, and a redirect it answers with goes to the WebViewClient's
 * shouldOverrideUrlLoading on the main thread, as a WebView does. Other URLs are only recorded.
 * Given to the tests that link Nextcloud with @Config(shadows = ...).
 */
package com.zenrolia.songbook.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@Implements(WebView.class)
public class ShadowLoginFlowWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        String host = Uri.parse(url).getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) return;
        final String userAgent = webView.getSettings().getUserAgentString();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> header : additionalHttpHeaders.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                // Only the status and Location header are read: the page body is never parsed or
                // shown, and the redirect goes to the String overload of shouldOverrideUrlLoading
                // rather than the WebResourceRequest one a WebView calls on newer Android.
                int status = connection.getResponseCode();
                final String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status / 100 == 3 && location != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        WebViewClient client = getWebViewClient();
                        if (client == null || !client.shouldOverrideUrlLoading(webView, location))
                            ShadowLoginFlowWebView.super.loadUrl(location);
                    });
                }
            } catch (IOException e) {
                Log.e("ShadowLoginFlowWebView", "Cannot load " + url, e);
            }
        }, "WebViewLoad").start();
    }
}
