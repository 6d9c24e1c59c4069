package com.eldatec.libs.pomelo.client;

/** Told when the server stops answering heartbeats in time, and when it answers again. */
public interface ResponsivenessHandler {
    void onNotResponding();

    void onResponded();
}
