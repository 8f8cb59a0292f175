/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): the client of
 * one server, a commons-httpclient HttpClient (served) that sends basic credentials with every
 * request. The remote operations use its WebDAV address, <server>/remote.php/webdav.
 */
package com.owncloud.android.lib.common;

import android.net.Uri;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.IOException;

public class OwnCloudClient extends HttpClient {
    private static final String WEBDAV_PATH = "/remote.php/webdav";

    private final Uri baseUri;
    private final boolean followRedirects;
    private String userId;

    OwnCloudClient(Uri baseUri, boolean followRedirects) {
        // The sync tasks share one client and may run at the same time.
        super(new MultiThreadedHttpConnectionManager());
        String base = baseUri.toString();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.baseUri = Uri.parse(base);
        this.followRedirects = followRedirects;
        getHttpConnectionManager().getParams().setConnectionTimeout(30000);
        getHttpConnectionManager().getParams().setSoTimeout(60000);
    }

    public void setCredentials(OwnCloudCredentials credentials) {
        getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(credentials.username, credentials.password));
        getParams().setAuthenticationPreemptive(true);
        userId = credentials.username;
    }

    /** The user name of the credentials, null before setCredentials. */
    public String getUserId() {
        return userId;
    }

    /** The server address, without a trailing slash. */
    public Uri getBaseUri() {
        return baseUri;
    }

    /** The WebDAV root of the server's files, without a trailing slash. */
    public Uri getWebdavUri() {
        return Uri.parse(baseUri + WEBDAV_PATH);
    }

    @Override
    public int executeMethod(HostConfiguration hostConfiguration, HttpMethod method, HttpState state) throws IOException, HttpException {
        // commons-httpclient follows redirects only for GET, and only when asked.
        if (followRedirects && method instanceof GetMethod) method.setFollowRedirects(true);
        return super.executeMethod(hostConfiguration, method, state);
    }
}
