// Stand-in for the obfuscated OAuth/HTTP client library's signer (org.b.f.e): HMAC-SHA1 over a base
// string with the key "<consumer secret>&<token secret>", Base64-encoded (OAuth 1.0a).
package org.b.f;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class e {
    private final String apiSecret;

    public e(String apiSecret) {
        this.apiSecret = apiSecret == null ? "" : apiSecret;
    }

    public String a(String baseString, String tokenSecret) {
        try {
            String key = encode(apiSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(sig);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a requires. */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
