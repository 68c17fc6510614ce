/*
 * Builds one TLS context whose only trust manager is the given pinning manager, and gives each
 * connection it opens that context's socket factory.
 */
package com.jalvetro.dexguard.runtime.net;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens HTTPS connections that trust only what its {@link PublicKeyTrustManager} trusts.
 */
public class SSLPinner {
    private final SSLContext sslContext;

    public SSLPinner(PublicKeyTrustManager trustManager) {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // With no key managers no client certificate is offered; a null random source picks
            // the default.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    HttpsURLConnection openConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Has to be set before the connection connects.
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        return connection;
    }
}
