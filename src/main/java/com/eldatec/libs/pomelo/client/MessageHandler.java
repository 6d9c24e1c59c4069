package com.eldatec.libs.pomelo.client;

import com.eldatec.libs.pomelo.protocol.PomeloMessage;

/** Receives a response to a request, or a message pushed on a route. */
public interface MessageHandler {
    void onMessage(PomeloMessage message);
}
