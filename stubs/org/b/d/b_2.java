// Stand-in for the obfuscated OAuth/HTTP client library's constants (org.b.d.b_2): a is the empty
// token, for requests signed with the consumer key alone.
package org.b.d;

public final class b_2 {
    public static final j a = new j("", "", 0);

    private b_2() {
    }
}
