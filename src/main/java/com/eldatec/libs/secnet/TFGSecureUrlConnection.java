/*
 * Opens URL connections, adding key pinning for HTTPS. For "http" URLs it returns a plain
 * connection. For "https" it builds a TLS SSLContext from a TFGPubKeyManager and, when the app has
 * a raw resource named "client", a PKCS #12 client key store, then sets that context's socket
 * factory on the connection. Any other protocol throws MalformedURLException. Keys added through
 * addTrustedPublicKeysBase64 are shared by all later connections.
 */
package com.eldatec.libs.secnet;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TFGSecureUrlConnection {

	/**
	 * Shared by every call; each new TFGPubKeyManager copies it, so keys added later only affect
	 * connections opened after the addition.
	 */
	private static List<String> customTrustedPublicKeysBase64 = new ArrayList<>();

	public static URLConnection getSecureURLConnection(Context context, String url) throws IOException {
		return getSecureURLConnection(context, new URL(url), false);
	}

	public static URLConnection getSecureURLConnection(Context context, String url, boolean allowSelfSignedCertificate) throws IOException {
		return getSecureURLConnection(context, new URL(url), allowSelfSignedCertificate);
	}

	public static URLConnection getSecureURLConnection(Context context, URL url) throws IOException {
		return getSecureURLConnection(context, url, false);
	}

	public static URLConnection getSecureURLConnection(Context context, URL url, boolean allowSelfSignedCertificate) throws IOException {
		URLConnection connection= null;
		// The protocol test ignores case, so "HTTPS" takes the same branch as "https".
		if(url.getProtocol().equalsIgnoreCase("http")) { // HTTP
			connection = url.openConnection();
		} else if(url.getProtocol().equalsIgnoreCase("https")) { // HTTPS
			try {

				KeyManager[] keyManagers = null;

				// Checking if we have set a client certificate
				Resources resources = context.getResources();
				// getIdentifier returns 0 when no such resource exists; in that case keyManagers
				// stays null and no client certificate is sent.
				int certId = resources.getIdentifier("client", "raw", context.getPackageName());
				if(certId != 0) {
					// Loading the client certificate
					KeyStore keyStore;
					try (InputStream keyStream = resources.openRawResource(certId)) {
						// Loading the KeyStore object in the PKCS #12 format
						keyStore = KeyStore.getInstance("PKCS12");
						// Loading the key store object
						keyStore.load(keyStream, "<keystore-password>".toCharArray());
					}

					// Creating a KeyManagerFactory
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
					// The key store and its private key must share this one password, or init
					// throws UnrecoverableKeyException.
					keyManagerFactory.init(keyStore, "<keystore-password>".toCharArray());
					keyManagers = keyManagerFactory.getKeyManagers();
				}

				// Creating an SSLSocketFactory that uses our TrustManager
				SSLContext sslContext = SSLContext.getInstance("TLS");

				// Passing null as the random source makes the context use the default
				// SecureRandom.
				sslContext.init (keyManagers, new TrustManager[] { new TFGPubKeyManager(customTrustedPublicKeysBase64, allowSelfSignedCertificate) }, null);

				// openConnection on an https URL returns an HttpsURLConnection, so the cast holds
				// on this branch.
				connection = (HttpsURLConnection)url.openConnection();
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			catch (NoSuchAlgorithmException e) { e.printStackTrace(); connection = null; }
			catch (KeyManagementException e) { e.printStackTrace(); connection = null; }
			catch (KeyStoreException e) { e.printStackTrace(); connection = null; }
			catch (CertificateException e) { e.printStackTrace(); connection = null; }
			catch (UnrecoverableKeyException e) { e.printStackTrace(); connection = null; }
		} else {
			throw new MalformedURLException("You must provide a https URL");
		}

		// Returns null when one of the caught key or TLS exceptions occurred, so callers must
		// handle a null connection. IOException, for example from loading the key store,
		// propagates instead.
		return connection;
	}

	/**
	 * Add a set of public keys to the trusted keys list.
	 * Each key is the Base 64 encoding of an X.509-encoded RSA public key.
	 *
	 * @param base64EncodedCerts the Base 64 encoded public keys to trust
	 */
	public static void addTrustedPublicKeysBase64(String[] base64EncodedCerts) {
		// The keys take effect only for connections created after this call and are added even if
		// already present.
		customTrustedPublicKeysBase64.addAll(Arrays.asList(base64EncodedCerts));
	}
}
