package com.eldatec.libs.billing.utils;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers for the game's encrypted files and strings: AES/CBC with a key of this project's own,
 * bound to the app's package name. Each call returns a fresh cipher; null when AES is unavailable.
 */
public final class CryptoHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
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
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((KEY_SEED + packageName).getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(digest, 0, key, 0, 16);
            System.arraycopy(digest, 16, iv, 0, 16);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            Logger.warn(CryptoHelper.class, "Cipher unavailable", e);
            return null;
        }
    }
}
