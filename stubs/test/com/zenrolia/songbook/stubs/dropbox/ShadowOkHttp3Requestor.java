/*
 * Stand-in for the way to the Dropbox servers (Dropbox sync, J47), under Robolectric: a shadow of
 * the SDK's OkHttp3Requestor.defaultOkHttpClient(). When the system property
 * songbook.dropbox.server (host:port) is set, the client it returns sends every request there and
 * trusts the certificate in the keystore named by songbook.dropbox.keystore (see DropboxServer);
 * without it, a plain client.
 */
package com.zenrolia.songbook.stubs.dropbox;

import com.dropbox.core.http.OkHttp3Requestor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

@Implements(OkHttp3Requestor.class)
public class ShadowOkHttp3Requestor {

    @Implementation
    public static OkHttpClient defaultOkHttpClient() {
        // The timeouts are shorter than the SDK's own, and the builder gets none of the SDK's
        // pinned SSL setup, so without the property the client trusts the JVM's default
        // certificate store.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS);
        String server = System.getProperty(DropboxServer.SERVER_PROPERTY);
        if (server == null)
            return builder.build();
        String host = server.substring(0, server.lastIndexOf(':'));
        int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty(DropboxServer.KEYSTORE_PROPERTY))) {
                ks.load(in, DropboxServer.PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", ks.getCertificate("server"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new X509TrustManager[]{trust}, null);
            builder.sslSocketFactory(ssl.getSocketFactory(), trust);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + System.getProperty(DropboxServer.KEYSTORE_PROPERTY), e);
        }
        return builder.addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().host(host).port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }
}
