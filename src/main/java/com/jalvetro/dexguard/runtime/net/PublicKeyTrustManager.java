/*
 * Makes the TLS trust decision by walking the presented chain and accepting it as soon as one
 * certificate's encoded public key matches a pin; otherwise it throws. The constructor used fixes
 * the pin kind, because it leaves the other array null.
 */
package com.jalvetro.dexguard.runtime.net;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain only when a certificate's public key is pinned: String pins are the Base64 of the key
 * encoding's SHA-256, int pins that encoding's Arrays.hashCode.
 */
public class PublicKeyTrustManager implements X509TrustManager {
    private final int[] hashPins;
    private final String[] digestPins;

    public PublicKeyTrustManager(int[] sslPins) {
        this.hashPins = sslPins;
        this.digestPins = null;
    }

    public PublicKeyTrustManager(String[] sslPins) {
        this.hashPins = null;
        this.digestPins = sslPins;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains are judged by the same pins.
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any certificate in the chain may match, leaf or issuer; an empty chain reaches the
        // throw.
        for (X509Certificate certificate : chain) {
            if (isPinned(certificate.getPublicKey().getEncoded())) {
                return;
            }
        }
        throw new CertificateException("No pinned public key in the certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private boolean isPinned(byte[] key) throws CertificateException {
        // A non-null hashPins means the int constructor was used, so the digest branch is skipped.
        if (hashPins != null) {
            int hash = Arrays.hashCode(key);
            return Arrays.stream(hashPins).anyMatch(pin -> pin == hash);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            // NO_WRAP leaves no trailing newline, so a pin matches only the exact padded Base64
            // text.
            return Arrays.asList(digestPins).contains(Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 refuses the chain rather than skipping the check.
            throw new CertificateException(e);
        }
    }
}
