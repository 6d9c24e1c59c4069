/*
 * Stores string pairs in SharedPreferences, with both the entry name and the value AES-encrypted,
 * then Base64-encoded and URL-encoded. getKey loads the key from a named preference, or calls
 * generateKey to make and save a new one when it is absent. Callers pass that key to putEncrypted
 * and getDecrypted. The cipher uses ECB mode with no IV, so the same name under the same key
 * always encrypts to the same string. That is what lets getDecrypted find the entry putEncrypted
 * wrote.
 */
package com.dorrevo.bikerace.text;

import android.content.SharedPreferences;
import android.util.Base64;

import com.dorrevo.engine.geometry.GeometryUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPrefs {

	/**
	 * A new key is the SHA-256 of a random UUID string, giving 32 bytes and so an AES-256 key. The
	 * result is null only if hashing throws. If URL-encoding fails afterwards, the key is still
	 * returned but is not saved.
	 */
	private static SecretKeySpec generateKey(SharedPreferences prefs, String key) {
		SecretKeySpec secretKey = null;
		try {
			// Generate UUID and hash
			final byte[] keyBytes = sha256(UUID.randomUUID().toString());

			// Generate encryption key
			secretKey = new SecretKeySpec(keyBytes, "AES");

			// Encode key and store it into the preferences
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Base64 output can contain '+', '/', '=' and line breaks, which URL-encoding
				// escapes. getKey reverses both steps in the opposite order.
				String base64Key = URLEncoder.encode(Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT), "UTF-8");
				editor.putString(key, base64Key);
				editor.apply();
				GeometryUtils.commitInBackground(prefs);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return secretKey;
	}

	public static SecretKeySpec getKey(SharedPreferences prefs, String key) {
		SecretKeySpec secretKey;
		String base64Key = prefs.getString(key, "");

		// A missing preference yields the empty-string default, so the first call generates and
		// stores a key.
		if (base64Key == null || base64Key.isEmpty())
			secretKey = generateKey(prefs, key);
		else {
			try {
				// Decode key
				final byte[] secretBytes = Base64.decode(URLDecoder.decode(base64Key, "UTF-8"), Base64.DEFAULT);

				// Generate the key if possible
				secretKey = new SecretKeySpec(secretBytes, 0, secretBytes.length, "AES");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				secretKey = null;
			}
		}
		return secretKey;
	}

	public static void putEncrypted(SharedPreferences prefs, SecretKeySpec key, String k, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(encrypt(key, k), encrypt(key, value));
			editor.apply();
			GeometryUtils.commitInBackground(prefs);
		}
	}

	/**
	 * Returns "" when no entry exists for k, and null when decryption throws. Callers can
	 * therefore tell an absent entry from an unreadable one.
	 */
	public static String getDecrypted(SharedPreferences prefs, SecretKeySpec key, String k) {
		String decrypted = null;
		String encrypted = prefs.getString(encrypt(key, k), null);
		if (encrypted != null)
		{
			decrypted = decrypt(key, encrypted);
		}
		else
		{
			decrypted = "";
		}
		return decrypted;
	}

	private static String encrypt(SecretKeySpec key, String value) {
		String encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding rounds the ciphertext up to 16-byte blocks. A 5-byte UTF-8 value
			// becomes 16 bytes, which is 24 Base64 characters before any line break.
			encrypted = Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")),Base64.DEFAULT);
			encrypted = URLEncoder.encode(encrypted, "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return encrypted;
	}

	private static String decrypt(SecretKeySpec secretKey, String value) {
		String decrypted = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// Undoes encrypt in reverse: URL-decode, Base64-decode, then AES-decrypt. A wrong key
			// normally fails with BadPaddingException and leaves the result null.
			byte[] cipherText = Base64.decode(URLDecoder.decode(value, "UTF-8").getBytes(), Base64.DEFAULT);
			decrypted = new String(cipher.doFinal(cipherText), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return decrypted;
	}

	private static byte[] sha256(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance("SHA-256");
		byte[] bytes = digester.digest(key.getBytes("UTF-8"));
		return bytes;
	}
}
