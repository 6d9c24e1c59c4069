// Stand-in for the obfuscated OAuth/HTTP client library's response verifier (org.b.e.c_2): the
// provider's hook that checks a signed response. This base accepts every response.
package org.b.e;

import org.b.d.h;
import org.b.d.j;
import org.b.f.e;

public class c_2 {
    public boolean a(j token, String baseUrl, org.b.d.c_2 request, h response, e signer) {
        return true;
    }
}
