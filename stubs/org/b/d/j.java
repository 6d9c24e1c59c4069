// Stand-in for the obfuscated OAuth/HTTP client library's token (org.b.d.j): a() the token,
// b() the secret, c() the expiry (epoch millis, 0 = none), d() whether it has expired.
package org.b.d;

public class j {
    private final String token;
    private final String secret;
    private final long expiry;

    public j(String token, String secret, long expiry) {
        this.token = token;
        this.secret = secret;
        this.expiry = expiry;
    }

    public String a() {
        return token;
    }

    public String b() {
        return secret;
    }

    public long c() {
        return expiry;
    }

    public boolean d() {
        return expiry > 0 && expiry < System.currentTimeMillis();
    }
}
