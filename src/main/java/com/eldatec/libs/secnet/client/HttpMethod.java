package com.eldatec.libs.secnet.client;

/** The HTTP verbs a request can use; {@link #toString()} is the verb sent on the wire. */
public enum HttpMethod {
    GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE
}
