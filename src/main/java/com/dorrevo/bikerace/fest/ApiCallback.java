/*
 * Receives a request's outcome: a body, an error, a cached-hit signal or an exception.
 */
package com.dorrevo.bikerace.fest;

interface ApiCallback {
    void onResponse(String response);

    void onError(int code, String short_description, String long_description);

    void onCached();

    void onException(Throwable t);
}
