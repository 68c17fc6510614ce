/*
 * Creates a real self-signed RSA certificate with the JDK's keytool, then checks both pin kinds.
 * The manager has to trust the chain when its key's SHA-256 Base64 or Arrays.hashCode is among the
 * pins, and throw CertificateException when it is not.
 */
package com.jalvetro.dexguard.runtime.net;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicKeyTrustManagerTest {

    @Test
    public void trustsOnlyChainsWithAPinnedKey() throws Exception {
        X509Certificate[] chain = {selfSignedCertificate()};
        byte[] key = chain[0].getPublicKey().getEncoded();
        // java.util.Base64's basic encoder, like NO_WRAP, adds no line breaks, so this string
        // equals the manager's digest pin.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key));

        // Each match sits second in its array, so the manager has to look past the first pin.
        new PublicKeyTrustManager(new String[]{"other", digest}).checkServerTrusted(chain, "RSA");
        new PublicKeyTrustManager(new int[]{1, Arrays.hashCode(key)}).checkServerTrusted(chain, "RSA");
        assertThrows(CertificateException.class,
                () -> new PublicKeyTrustManager(new String[]{"other"}).checkServerTrusted(chain, "RSA"));
        assertThrows(CertificateException.class,
                () -> new PublicKeyTrustManager(new int[]{Arrays.hashCode(key) + 1}).checkServerTrusted(chain, "RSA"));
    }

    private static X509Certificate selfSignedCertificate() throws Exception {
        File store = File.createTempFile("pins", ".p12");
        // Only the unique temp path is kept; keytool writes the store there.
        store.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // Waits for keytool to finish writing before the store is read.
        process.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        store.delete();
        return (X509Certificate) keyStore.getCertificate("server");
    }
}
