/*
 * X509TrustManager that pins server keys. checkServerTrusted checks its arguments and requires an
 * RSA authType. Unless self-signed certificates are allowed, it runs the platform's default trust
 * managers, then checks that every certificate in the chain is inside its validity dates. It then
 * walks the chain from the leaf, comparing each certificate's public key with the listed keys. It
 * moves to the next certificate only while the current one verifies against it.
 */
package com.eldatec.libs.secnet;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TFGPubKeyManager implements X509TrustManager {
	/**
	 * The built-in Base64 public keys, seven entries, copied into each instance's list before any
	 * custom keys.
	 */
	private static String[] defaultTrustedPublicKeys = new String[] {
		// 0
		"MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA3p3X6lcYSaFb69dfSIbqvt" +
		"3/5O9nHPRlaLNXcaBed7vtm0npcIA9VhhjCG/a8szQP38CVCJUENiygdTAdT1Lf8d3wz" +
		"54qxoDtSBrL2orscWIfsS7HrDB2EUnb6o3WPeHJtfYLfapF7cfcjZOphc/ZZiS2ypuXaL" +
		"+iOAL3n/ljRXh68s61eISohMt2I6vXxI9oAgFCLZcpWU4BEWZHqNgYHTFQaVyYhtixR9" +
		"vXxpCvgJRZaiuIxhq/HgDqU1/gMP6q1r8oUCkyhkW/rLI715zDe53vZr2eZi8sQdnohU" +
		"N3aBYxkR7Cj5iKF+6QQdTWM8Rfjh0xfj/tWmQj4R06pcbrwIBAw==",
		// 1
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3FiCPH6WTT3G8kYo/eAS" +
		"VjpIoMTpsUgQwE7hPHmhUmfJ+r2hBtOoLTbcJjHMgGxBT4HTu70+k8vWTAi56sZVmvig" +
		"Af88xZ1gDlRe+X5NbZ0TqmNghPktj+pA4P6or6KFWp/3gvDthkUBcrqw6gElDtGfDIN8" +
		"wBmIsiNaW02jBEYt9OyHGC0OPoCjM7T3UYH3go+6118yHz7sCtTpJJiaVElBWEaRIGM" +
		"LKlDliPfrDqBmg4pxRyp6V0etp6eMAo5zvGIgPtLXcwy7IViQyU0AlYnAZG0O3AqP26x" +
		"6JyIAX2f1PnbU21gnb8s51iruF9G/M7EGwM8CetJMVxpRrPgRwIDAQAB",
		// 2
		"MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8" +
		"nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ" +
		"7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SP" +
		"boz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8H" +
		"lzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60" +
		"bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWp" +
		"W+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+EN" +
		"cPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpI" +
		"aYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6q" +
		"nPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1" +
		"i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
		// 3
		"MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8" +
		"nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ" +
		"7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SP" +
		"boz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8H" +
		"lzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60" +
		"bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWp" +
		"W+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+EN" +
		"cPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpI" +
		"aYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6q" +
		"nPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1" +
		"i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
		// 4
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtonGrO8JUngHrJJj0PREG" +
		"BiEgFYfka7hh/oyULTTRwbw5gdfcA4Q9x3AzhA2NIVaD5Ksg8asWFI/ujjo/OenJOJA" +
		"pgh2wJJuniptTT9uYSAK21ne0n1jsz5G/vohURjXzTCm7QduO3CHtPn66+6CPAVvkve" +
		"k3AowHpNz/gfK11+AnSJYUq4G2ouHI2mw5CrY6oPSvfNx23BaKA+vWjhwRRI/ME3NO6" +
		"8X5Q/LoKldSKqxYVDLNM08XMML6BDAjJvwAwNi/rJsPnIO7hxDKslIDlc5xDEhyBDBLI" +
		"f+VJVSH1I8MRKbf+fAoKVZ1eKPPvDVqOHXcDGpxLPPr21TLwb0pwIDAQAB",
		// 5
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnkXs+0XDdJge4H8Ow/D7d" +
		"6Jyz4iCygWME+fo/nGZVzXEnRPlQRcZjLtaJNgQN2tgovP6gDnBKZ3+5+2EbQ8S9pGr7" +
		"t8EMerXMCDLduMP1bLDy14OBMoLiARJct/cijgy+2P60cKY5UZVqXoGP7UHdx+jywWu3/rY" +
		"0X9/SUHVDDOuP/CAU9T5kljXMebt9RBq1jr9gJlIaH9vLs5BPdN7EamMNpPF26cIwDYYu" +
		"TWcsAoHQ5LuwELLBl7MmX3nAqmDTlLC/lJLEvroxqkvHn51y1gnvpnrURyIIm+gR8p7kh" +
		"eoxxjrNVXO5NAWXjiQgVkiKPuj2sqN5Eq75E02gmedGwIDAQAB",
		// 6
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4xajbNCGx5ALBKU5yvbQG" +
		"hVm94PlgzKBycoKx0eARTAJ8bk77qjDDLVDD5U5Rkb6kT62kirMz/GvQheIWGQV7gHo" +
		"RxcOvy8IuuPervl85vdk6UVcWu3Qr+a88+cHFvZdsZ8UCU4SawaqJWwDbEw099fVHqtY" +
		"QztYCgkQw3rH1LMz1AP8Rf134mGgUqbb3yblbMmWDxs86r17iQgQsnxEwxmkIT6i3Dwd" +
		"kyMxCXYGPXmONGgKL/1uzdYZJjpl2vqgnrqLd/pqmlNXgNxeCJphC5I9NTNe6eyqvaEQa" +
		"IZnYFqTgRF9yGNKx3Yai8sZHy463x+rbaYJiuWuWTrzEGab5QIDAQAB"
	};

	/**
	 * The built-in keys followed by the constructor's custom keys; isPinnedCertificate scans this
	 * list in order.
	 */
	private List<String> trustedPublicKeysBase64 = new ArrayList<>(Arrays.asList(defaultTrustedPublicKeys));

	private boolean allowSelfSignedCertificate;

	TFGPubKeyManager(final Collection<String> customTrustedPublicKeysBase64, final boolean allowSelfSignedCertificate) {
		// The collection's elements are copied here, so later changes to the caller's collection
		// do not reach this instance.
		trustedPublicKeysBase64.addAll(customTrustedPublicKeysBase64);
		this.allowSelfSignedCertificate = allowSelfSignedCertificate;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array, so no acceptable issuers are advertised.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {

	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		// A null or empty chain throws IllegalArgumentException, not CertificateException, so
		// callers that catch only CertificateException will not catch these.
		if (chain == null) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		}

		if (chain.length <= 0) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		}

		// Accepts "RSA" in any case or any value ending in "_RSA". For example "ECDHE_RSA" passes,
		// while "ECDHE_ECDSA" or null throws.
		if (null == authType || (!authType.equalsIgnoreCase("RSA") && !authType.endsWith("_RSA"))) {
			throw new CertificateException("checkServerTrusted: AuthType is not RSA: " + authType);
		}

		// Perform customary SSL/TLS checks
		if (!allowSelfSignedCertificate) {
			// Every default trust manager built from the system key store must accept the chain;
			// any failure, including factory setup, is rethrown as a CertificateException.
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
				tmf.init((KeyStore)null);

				for (TrustManager t : tmf.getTrustManagers()) {
					((X509TrustManager)t).checkServerTrusted(chain, authType);
				}
			} catch (Exception e) {
				throw new CertificateException(e);
			}
		}

		// checkValidity throws for any certificate that has expired or is not yet valid, before
		// pinning is tried.
		for (final X509Certificate cert : chain) {

			cert.checkValidity();
		}

		boolean trusted = false;
		// Example with chain [leaf, intermediate, root]: if the leaf's key is not listed and the
		// leaf verifies against the intermediate, the intermediate is tried next. If the
		// intermediate's key is listed, the loop ends with a match.
		for (int i = 0; i < chain.length && !trusted; i++) {
			final X509Certificate cert = chain[i];

			final RSAPublicKey publicKey = (RSAPublicKey)cert.getPublicKey();
			// Converts the whole encoded key as an unsigned number to hex, the same form
			// isPinnedCertificate builds from each listed key.
			final BigInteger publicKeyModulus = new BigInteger(1, publicKey.getEncoded());
			final String publicKeyString = publicKeyModulus.toString(16);
			trusted = isPinnedCertificate(publicKeyString);
			// Stops when there is no next certificate or the current one is not signed by it, so a
			// listed key that appears past a broken link is never reached.
			if (!trusted && (i + 1 >= chain.length || !isSignedBy(cert, chain[i + 1]))) {
				break;
			}
		}

		if (!trusted) {
			throw new CertificateException("checkServerTrusted: Server public key not trusted");
		}
	}

	private static boolean isSignedBy(final X509Certificate cert, final X509Certificate issuer) {
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Decodes every listed key on each call and compares hex strings ignoring case. It returns
	 * false for an empty list and stops at the first match.
	 */
	private boolean isPinnedCertificate(final String certificateToBeChecked) {
		boolean res = false;
		for (final String base64CertificateEncoded : trustedPublicKeysBase64) {
			final byte[] publicKeyBytes = Base64.decode(base64CertificateEncoded, Base64.DEFAULT);
			final BigInteger publicKeyModulus = new BigInteger(1, publicKeyBytes);
			final String knownPublicKeyString = publicKeyModulus.toString(16);
			res = certificateToBeChecked.equalsIgnoreCase(knownPublicKeyString);
			if (res) {
				break;
			}
		}
		return res;
	}
}
