package com.eldatec.libs.billing.utils;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import javax.crypto.Cipher;

/**
 * Ciphers for the game's encrypted files and strings: AES/CBC with a key of this project's own,
 * bound to the app's package name. Each call returns a fresh cipher; null when AES is unavailable.
 */
public final class CryptoHelper {
    private static final String KEY_SEED = "com.eldatec.libs.billing.utils.CryptoHelper/";

    private CryptoHelper() {
    }

    public static Cipher getEncryptor(Context context) {
        return create(context, Cipher.ENCRYPT_MODE);
    }

    public static Cipher getDecryptor(Context context) {
        return create(context, Cipher.DECRYPT_MODE);
    }

    private static Cipher create(Context context, int mode) {
        try {
            String packageName = context != null ? context.getPackageName() : "";
            return com.eldatec.libs.core.Cipher.getCipher(mode, KEY_SEED + packageName);
        } catch (Exception e) {
            Logger.warn(CryptoHelper.class, "Cipher unavailable", e);
            return null;
        }
    }
}
