package com.dorrevo.bikerace.text;

import android.util.Base64;

/** Base64 (standard alphabet, no line breaks) for data kept in text form. */
public class Base64Codec {
    private Base64Codec() {
    }

    /** Decodes Base64 text given as its bytes; throws IllegalArgumentException on bad input. */
    public static byte[] decode(byte[] base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
