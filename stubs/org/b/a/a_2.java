// Stand-in for the obfuscated OAuth/HTTP client library's service builder (org.b.a.a_2):
// a(provider), a(api key), b(api secret), a() builds the service.
package org.b.a;

import android.content.Context;

import org.b.e.b_2;

public class a_2 {
    private final Context context;
    private org.b.a.a.b_2 api;
    private String apiKey;
    private String apiSecret;

    public a_2(Context context) {
        this.context = context;
    }

    public a_2 a(org.b.a.a.b_2 api) {
        this.api = api;
        return this;
    }

    public a_2 a(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public a_2 b(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public b_2 a() {
        if (api == null || apiKey == null) {
            throw new IllegalArgumentException("provider and api key are required");
        }
        return new b_2(context, api, apiKey, apiSecret);
    }
}
