package com.eldatec.libs.pomelo.client;

/** Told that the server kicked this client out. */
public interface KickHandler {
    void onKick();
}
