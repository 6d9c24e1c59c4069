// Stand-in for the obfuscated OAuth/HTTP client library's OAuth request (org.b.d.c_2): a request
// that carries OAuth 1.0a parameters; a() gives them (oauth_signature among them once signed).
package org.b.d;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class c_2 extends f {
    private final Map<String, String> oauthParameters = new TreeMap<>();

    public c_2(k verb, String url, Context context) {
        super(verb, url, context);
    }

    public Map<String, String> a() {
        return oauthParameters;
    }

    /** Every parameter that the signature covers: query, form fields and OAuth parameters. */
    public Map<String, String> signedParameters() {
        Map<String, String> all = new TreeMap<>(queryParams());
        all.putAll(bodyParams());
        for (Map.Entry<String, String> e : oauthParameters.entrySet()) {
            if (!"oauth_signature".equals(e.getKey())) {
                all.put(e.getKey(), e.getValue());
            }
        }
        return all;
    }
}
