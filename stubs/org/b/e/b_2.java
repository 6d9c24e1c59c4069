// Stand-in for the obfuscated OAuth/HTTP client library's OAuth 1.0a service (org.b.e.b_2):
// a(arguments) gets a request token, a(token) gives its authorization URL, a(token, verifier)
// exchanges it for an access token, a(token, request) signs a request (HMAC-SHA1, Authorization
// header) and a(token, request, response) verifies a response through the provider's verifier.
// Token replies are form-encoded: oauth_token, oauth_token_secret and optionally oauth_expires_in
// (seconds).
package org.b.e;

import android.content.Context;

import org.b.d.f;
import org.b.d.h;
import org.b.d.j;
import org.b.d.k;
import org.b.d.l;

import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

public class b_2 {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Context context;
    private final org.b.a.a.b_2 api;
    private final String apiKey;
    private final org.b.f.e signer;

    public b_2(Context context, org.b.a.a.b_2 api, String apiKey, String apiSecret) {
        this.context = context;
        this.api = api;
        this.apiKey = apiKey;
        this.signer = new org.b.f.e(apiSecret);
    }

    public j a(Map<String, String> arguments) {
        org.b.d.c_2 request = new org.b.d.c_2(k.POST, api.b(), context);
        request.a(f.a_2.CONTENT_URL_FORM);
        if (arguments != null) {
            for (Map.Entry<String, String> e : arguments.entrySet()) {
                request.c(e.getKey(), e.getValue());
            }
        }
        request.a().put("oauth_callback", "oob");
        a(org.b.d.b_2.a, request);
        return parseToken(request.c());
    }

    public String a(j token) {
        return api.a(token);
    }

    public j a(j requestToken, l verifier) {
        org.b.d.c_2 request = new org.b.d.c_2(k.POST, api.a(), context);
        request.a(f.a_2.CONTENT_URL_FORM);
        request.a().put("oauth_verifier", verifier.a());
        a(requestToken, request);
        return parseToken(request.c());
    }

    public void a(j token, org.b.d.c_2 request) {
        Map<String, String> p = request.a();
        p.put("oauth_consumer_key", apiKey);
        p.put("oauth_signature_method", "HMAC-SHA1");
        p.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        p.put("oauth_nonce", Long.toString(RANDOM.nextLong() & Long.MAX_VALUE));
        p.put("oauth_version", "1.0");
        if (token != null && token.a() != null && !token.a().isEmpty()) {
            p.put("oauth_token", token.a());
        }
        p.put("oauth_signature", signer.a(baseString(request), token == null ? "" : token.b()));
        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!first) {
                header.append(", ");
            }
            first = false;
            header.append(org.b.f.e.encode(e.getKey())).append("=\"").append(org.b.f.e.encode(e.getValue())).append('"');
        }
        request.b("Authorization", header.toString());
    }

    public boolean a(j token, org.b.d.c_2 request, h response) {
        return api.c().a(token, api.a(token), request, response, signer);
    }

    /** METHOD&url&params, as OAuth 1.0a defines the signature base string. */
    public static String baseString(org.b.d.c_2 request) {
        String url = request.g();
        int q = url.indexOf('?');
        String base = q < 0 ? url : url.substring(0, q);
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : request.signedParameters().entrySet()) {
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(org.b.f.e.encode(e.getKey())).append('=').append(org.b.f.e.encode(e.getValue()));
        }
        return request.k().name() + "&" + org.b.f.e.encode(base) + "&" + org.b.f.e.encode(params.toString());
    }

    private static j parseToken(h response) {
        if (!response.a()) {
            throw new IllegalStateException("token request failed: " + response.d() + " " + response.b());
        }
        String token = null;
        String secret = "";
        long expiry = 0;
        for (String pair : response.b().trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = pair.substring(0, eq);
            String value;
            try {
                value = java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
            if ("oauth_token".equals(name)) {
                token = value;
            } else if ("oauth_token_secret".equals(name)) {
                secret = value;
            } else if ("oauth_expires_in".equals(name)) {
                expiry = System.currentTimeMillis() + Long.parseLong(value) * 1000L;
            }
        }
        if (token == null) {
            throw new IllegalStateException("no oauth_token in the reply: " + response.b());
        }
        return new j(token, secret, expiry);
    }
}
