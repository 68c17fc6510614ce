package com.jalvetro.dexguard.runtime.net;

/**
 * Is told of each URL whose certificate the SSL pinner refused.
 */
public interface WrongSSLCertificateListener {
    void onWrongSSLCertificate(String url);
}
