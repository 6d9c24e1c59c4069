// Stand-in for the obfuscated OAuth/HTTP client library's HTTP verb (org.b.d.k).
package org.b.d;

public enum k {
    GET, POST, PUT, DELETE, OPTIONS, PATCH
}
