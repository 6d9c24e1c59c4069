// Stand-in for the obfuscated OAuth/HTTP client library's request (org.b.d.f): a real HTTP request
// over HttpURLConnection. Members as the game calls them: b(name, value) adds a header,
// c(name, value) adds a form field, a(a_2) sets the content type, a(String) sets the body,
// a/b(int, TimeUnit) set the connect/read timeouts, a(boolean) keep-alive, c() sends,
// g() is the complete URL and k() the verb.
package org.b.d;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class f {
    /** Content types of a body. */
    public enum a_2 {
        CONTENT_JSON("application/json; charset=utf-8"),
        CONTENT_URL_FORM("application/x-www-form-urlencoded");

        final String mime;

        a_2(String mime) {
            this.mime = mime;
        }
    }

    private final k verb;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> bodyParams = new LinkedHashMap<>();
    private a_2 contentType;
    private String payload;
    private int connectTimeoutMillis = 10000;
    private int readTimeoutMillis = 10000;
    private boolean keepAlive = true;

    public f(k verb, String url, Context context) {
        this.verb = verb;
        this.url = url;
    }

    public void b(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
    }

    public void c(String name, String value) {
        bodyParams.put(name, value == null ? "" : value);
    }

    public void a(a_2 type) {
        this.contentType = type;
    }

    public void a(String body) {
        this.payload = body;
    }

    public void a(int amount, TimeUnit unit) {
        connectTimeoutMillis = (int) unit.toMillis(amount);
    }

    public void b(int amount, TimeUnit unit) {
        readTimeoutMillis = (int) unit.toMillis(amount);
    }

    public void a(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String g() {
        return url;
    }

    public k k() {
        return verb;
    }

    /** Form fields, for the OAuth signature base string. */
    Map<String, String> bodyParams() {
        return bodyParams;
    }

    /** Query parameters of the URL, decoded. */
    Map<String, String> queryParams() {
        Map<String, String> out = new TreeMap<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                try {
                    out.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    private byte[] body() throws IOException {
        if (payload != null) {
            return payload.getBytes(StandardCharsets.UTF_8);
        }
        if (!bodyParams.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : bodyParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Sends the request; a connection failure throws (as the library does). */
    public h c() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (verb == k.PATCH) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(verb.name());
            }
            conn.setConnectTimeout(connectTimeoutMillis);
            conn.setReadTimeout(readTimeoutMillis);
            conn.setUseCaches(false);
            if (!keepAlive) {
                conn.setRequestProperty("Connection", "close");
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            byte[] body = body();
            if (body != null && verb != k.GET && verb != k.DELETE) {
                if (contentType != null && !headers.containsKey("Content-Type")) {
                    conn.setRequestProperty("Content-Type", contentType.mime);
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    responseHeaders.put(e.getKey(), e.getValue().get(0));
                }
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) >= 0) {
                    buf.write(chunk, 0, n);
                }
                in.close();
                text = buf.toString("UTF-8");
            }
            return new h(code, message, text, responseHeaders);
        } catch (IOException e) {
            throw new IllegalStateException("Problems while creating connection.", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
