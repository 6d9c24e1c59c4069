/*
 * Builds a TLS context from a single certificate: the certificate is parsed and placed alone in an
 * empty in-memory key store, and the trust managers made from that store go into the context, so a
 * server is accepted only when its chain leads to that certificate.
 */
package com.eldatec.libs.pomelo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** TLS set-up for the game server. */
public final class SSLUtils {
    private SSLUtils() {
    }

    /**
     * A TLS context that trusts only the given X.509 certificate (PEM or DER). The stream is
     * closed.
     */
    public static SSLContext buildSslContextFromCertificate(InputStream certificate)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        Certificate ca;
        try {
            ca = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            certificate.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls gives an empty store; setting an entry on a store that was never
        // loaded throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("server", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and the default random source are used, so the client presents no
        // certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
