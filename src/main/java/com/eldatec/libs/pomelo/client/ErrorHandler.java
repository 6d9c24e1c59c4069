package com.eldatec.libs.pomelo.client;

/** Told of a connection or protocol failure. */
public interface ErrorHandler {
    void onError(Exception error);
}
