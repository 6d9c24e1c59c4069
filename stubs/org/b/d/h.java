// Stand-in for the obfuscated OAuth/HTTP client library's response (org.b.d.h): a() is "2xx",
// b() the body, d() the status code, e() the status message, a(name) a header, f() marks the
// response corrupted (its signature did not verify) and g() tells whether it is.
package org.b.d;

import java.util.Map;

public class h {
    private final int code;
    private final String message;
    private final String body;
    private final Map<String, String> headers;
    private boolean corrupted;

    h(int code, String message, String body, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
    }

    public boolean a() {
        return code >= 200 && code < 400;
    }

    public String b() {
        return body;
    }

    public int d() {
        return code;
    }

    public String e() {
        return message;
    }

    public String a(String name) {
        return headers.get(name);
    }

    public void f() {
        corrupted = true;
    }

    public boolean g() {
        return corrupted;
    }
}
