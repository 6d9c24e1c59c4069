// Stand-in for the obfuscated OAuth/HTTP client library's OAuth 1.0a provider description
// (org.b.a.a.b_2, "DefaultApi10a"): a() access-token endpoint, b() request-token endpoint,
// a(token) authorization URL, c() the response verifier.
package org.b.a.a;

import org.b.d.j;

public abstract class b_2 {
    public abstract String a();

    public abstract String a(j token);

    public abstract String b();

    public org.b.e.c_2 c() {
        return new org.b.e.c_2();
    }
}
