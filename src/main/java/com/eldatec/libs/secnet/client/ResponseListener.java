package com.eldatec.libs.secnet.client;

/** Receives the response of an asynchronous request. */
public interface ResponseListener {
    void onResult(HttpResponse response);
}
