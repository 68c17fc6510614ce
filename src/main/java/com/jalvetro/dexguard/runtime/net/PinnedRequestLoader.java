/*
 * Opens a connection through the pinner for a web view request's URL, copies the method and
 * headers onto it, and connects. It then wraps the content type and the open body stream in a
 * WebResourceResponse.
 */
package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Loads web view requests through an {@link SSLPinner}; null when it can't, telling the listeners of a
 * refused certificate.
 */
final class PinnedRequestLoader {
    static WebResourceResponse load(Uri uri, String method, Map<String, String> headers, SSLPinner pinner,
                                    List<WrongSSLCertificateListener> listeners) {
        try {
            HttpsURLConnection connection = pinner.openConnection(new URL(uri.toString()));
            if (method != null) {
                connection.setRequestMethod(method);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Connecting here makes a refused certificate surface as the SSLException caught
            // below.
            connection.connect();
            // "text/html; charset=UTF-8": the MIME type and the encoding
            String type = connection.getContentType();
            // For "text/html; charset=UTF-8" the split gives ["text/html", "UTF-8"]; for
            // "text/html" there is one element, so the encoding is null; (?i) also matches
            // "Charset=".
            String[] contentType = type == null ? new String[]{null} : type.split(";\\s*(?i)charset=");
            return new WebResourceResponse(contentType[0], contentType.length > 1 ? contentType[1] : null,
                    connection.getInputStream());
        } catch (SSLException e) {
            // SSLException extends IOException, so it has to be caught first; only this branch
            // tells the listeners.
            for (WrongSSLCertificateListener listener : listeners) {
                listener.onWrongSSLCertificate(uri.toString());
            }
            return null;
        } catch (IOException e) {
            // Other I/O failures, such as an error status that makes getInputStream throw, give
            // null and tell no listener.
            return null;
        }
    }
}
