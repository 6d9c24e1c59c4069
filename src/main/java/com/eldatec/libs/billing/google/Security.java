package com.eldatec.libs.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import com.eldatec.libs.core.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA signature checks: the store's signature of a purchase and the receipt server's signature of
 * its answer (SHA1withRSA over the UTF-8 bytes, Base64 signatures, X.509 Base64 public keys).
 */
public final class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /** True only when all three are given and the signature checks out. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.warn(Security.class, "Purchase verification failed: missing data");
            return false;
        }
        try {
            return verify(generatePublicKey(base64PublicKey), signedData, signature);
        } catch (Exception e) {
            Logger.warn(Security.class, "Purchase verification failed", e);
            return false;
        }
    }

    public static PublicKey generatePublicKey(String encodedPublicKey) throws Exception {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /** False for a malformed signature as for a wrong one. */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.warn(Security.class, "Signature verification failed", e);
            return false;
        }
    }
}
