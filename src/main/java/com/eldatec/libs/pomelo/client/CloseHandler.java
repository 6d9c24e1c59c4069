package com.eldatec.libs.pomelo.client;

/** Told that the connection closed (code and reason as the WebSocket gives them). */
public interface CloseHandler {
    void onClose(int code, String reason, boolean remote);
}
