package com.eldatec.libs.pomelo.client;

/** Told that the client has connected and finished the handshake. */
public interface ConnectionHandler {
    void onSuccess(PomeloClient client);
}
