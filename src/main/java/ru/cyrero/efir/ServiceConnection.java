/*
 * Opens HTTPS connections to the service at a base URL read from an asset, trusting only the
 * certificate bundled as service-cert.der. Connections bypass proxies, follow no redirects, use no
 * caches, and time out after 10 s to connect and 15 s to read.
 */
package ru.cyrero.efir;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class ServiceConnection {
    static HttpsURLConnection open(Context context, String path) throws Exception {
        // The path must start with a slash and use only letters, digits, dots, underscores,
        // slashes and hyphens; /api/pair/start passes, while /a/../b or //host fails before any
        // URL is built.
        if (!path.matches("/[A-Za-z0-9._/-]+") || path.contains("..") || path.startsWith("//")) {
            throw new IOException("path");
        }
        String base;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("update-base.txt"), "UTF-8"))) {
            // Only the first line is used, trimmed, and the path is appended to it directly.
            base = reader.readLine().trim();
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so the bundled certificate is the only trust
        // anchor.
        trust.load(null, null);
        try (InputStream in = context.getAssets().open("service-cert.der")) {
            trust.setCertificateEntry("service", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection http = (HttpsURLConnection) new URL(base + path).openConnection(Proxy.NO_PROXY);
        http.setSSLSocketFactory(tls.getSocketFactory());
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setConnectTimeout(10000);
        http.setReadTimeout(15000);
        return http;
    }
}
