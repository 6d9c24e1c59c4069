package com.eldatec.libs.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The libraries' cipher helper.
 * <p>
 * {@link #decrypt(String)} stands where the code decodes its hidden strings: it decodes nothing and
 * hands its input back unchanged. {@link #getCipher(int)} serves the encryption of the support
 * knowledge-base cache files, with a key of this project's own (AES/CBC).
 */
public final class Cipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "com.eldatec.libs.core.Cipher/cache-key";

    private Cipher() {
    }

    /** Hidden strings stay hidden: the input comes back as it is. */
    public static String decrypt(String input) {
        return input;
    }

    /**
     * A ready cipher for the cache files.
     *
     * @param mode javax.crypto.Cipher.ENCRYPT_MODE or DECRYPT_MODE
     */
    public static javax.crypto.Cipher getCipher(int mode) {
        return getCipher(mode, KEY_SEED);
    }

    /** AES/CBC with the key and IV taken from the SHA-256 of seed. */
    public static javax.crypto.Cipher getCipher(int mode, String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(digest, 0, key, 0, 16);
            System.arraycopy(digest, 16, iv, 0, 16);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }
}
