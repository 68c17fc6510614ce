package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * An SSL pinning {@link android.webkit.WebViewClient} implementation for Cordova applications.
 * It extends {@link SystemWebViewClient}.
 */
public class SSLPinningSystemWebViewClient extends SystemWebViewClient {
    // Encoded data of the URL prefix that is loaded through the pinner.
    private static final byte[] ENCODED_PREFIX = {};
    private SSLPinner sslPinner;
    private final List<WrongSSLCertificateListener> listeners = new LinkedList<WrongSSLCertificateListener>();

    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, int[] sslPins) {
        this(parentEngine, new PublicKeyTrustManager(sslPins));
    }

    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, String[] sslPins) {
        this(parentEngine, new PublicKeyTrustManager(sslPins));
    }

    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, PublicKeyTrustManager pinningTrustManager) {
        super(parentEngine);
        this.sslPinner = new SSLPinner(pinningTrustManager);
    }

    /**
     * Adds a {@link WrongSSLCertificateListener} to listen for wrong certificates.
     *
     * @param eventListener {@link WrongSSLCertificateListener} object to be added
     */
    public void addWrongCertificateListener(WrongSSLCertificateListener eventListener) {
        listeners.add(eventListener);
    }

    /**
     * Removes a {@link WrongSSLCertificateListener}.
     *
     * @param eventListener {@link WrongSSLCertificateListener} object to be removed
     */
    public void removeWrongCertificateListener(WrongSSLCertificateListener eventListener) {
        listeners.remove(eventListener);
    }

    /**
     * Loads URLs with the encoded prefix through the SSL pinner; all other URLs get the default handling.
     *
     * {@inheritDoc}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Decode the URL prefix that is handled by the pinner.
        byte[] encoded = ENCODED_PREFIX;
        byte first = (byte) (encoded[7] + 1);
        int value = first * 2 + 104;
        int length = -(first * 3) + 5;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int source = 3 - first * 4;
        int index = 0;
        while (true) {
            source++;
            decoded[index] = (byte) value;
            if (index == last) {
                break;
            }
            byte next = encoded[source];
            index++;
            value = value + next + 4;
        }
        String prefix = new String(decoded, 0);
        if (url.startsWith(prefix.intern())) {
            return PinnedRequestLoader.load(Uri.parse(url), null, null, sslPinner, listeners);
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * On API level 21 and higher the request is first offered to the scheme interceptor;
     * on older versions null is returned.
     *
     * {@inheritDoc}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebResourceResponse interceptSchemeRequest = SchemeInterceptor.intercept(this, request);
            if (interceptSchemeRequest != null) {
                return interceptSchemeRequest;
            }
            return super.shouldInterceptRequest(view, request);
        }
        return null;
    }

    /**
     * Intercepts {@link WebResourceRequest}s whose scheme matches the encoded scheme.
     */
    static final class SchemeInterceptor {
        // Encoded data of the scheme that is loaded through the pinner.
        private static final byte[] ENCODED_SCHEME = {};

        /**
         * Loads the request through the pinner of the given client when its scheme matches the
         * encoded scheme; returns null for any other scheme.
         */
        static WebResourceResponse intercept(SSLPinningSystemWebViewClient clientInstance, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            // Decode the scheme that is handled by the pinner.
            byte[] encoded = ENCODED_SCHEME;
            byte first = (byte) (encoded[7] - 1);
            int length = -(first * 4) + 5;
            int source = first * 3 + 4;
            int value = first * 4 + 104;
            byte[] decoded = new byte[length];
            int last = length - 1;
            int index = 0;
            while (true) {
                decoded[index] = (byte) value;
                if (index == last) {
                    break;
                }
                index++;
                byte next = encoded[source];
                value = value - next + 4;
                source++;
            }
            String expected = new String(decoded, 0);
            if (!scheme.equals(expected.intern())) {
                return null;
            }
            return PinnedRequestLoader.load(request.getUrl(), request.getMethod(), request.getRequestHeaders(),
                    clientInstance.sslPinner, clientInstance.listeners);
        }
    }
}
