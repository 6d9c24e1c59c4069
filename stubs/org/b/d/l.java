// Stand-in for the obfuscated OAuth/HTTP client library's verifier (org.b.d.l).
package org.b.d;

public class l {
    private final String value;

    public l(String value) {
        this.value = value;
    }

    public String a() {
        return value;
    }
}
