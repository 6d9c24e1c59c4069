package com.eldatec.libs.secnet.client;

/**
 * A request or response body: raw bytes, a string, or both. A body built from a string only has
 * no raw bytes, so the client writes it as text in the request's encoding.
 */
public class HttpBody {
    private final byte[] rawBody;
    private final String stringBody;

    public HttpBody(byte[] rawBody) {
        this(rawBody, null);
    }

    public HttpBody(String stringBody) {
        this(null, stringBody);
    }

    public HttpBody(byte[] rawBody, String stringBody) {
        this.rawBody = rawBody;
        this.stringBody = stringBody;
    }

    public byte[] getRawBody() {
        return rawBody;
    }

    public String getStringBody() {
        return stringBody;
    }
}
