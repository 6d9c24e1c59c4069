/*
 * Base64-decodes a string, XORs each byte with the key repeated cyclically, and reads the result
 * in the given charset. Bad Base64 or an unknown charset returns null.
 */
package com.dorrevo.bikerace.text;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class XorDecoder {

	public static String decode(String message, String charsetName, byte[] key) {
		try {
			byte[] bytes = Base64.decode(message.getBytes(charsetName), Base64.DEFAULT);
			for (int i = 0; i < bytes.length; ++i) {
				bytes[i] ^= key[i % key.length];
			}
			message = new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			message = null;
		} catch (IllegalArgumentException e) {
			message = null;
		}
		return message;
	}

}
