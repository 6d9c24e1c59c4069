/*
 * Supplies the wss scheme and a socket made by the given TLS context, so the connection is checked
 * against that context's trust managers; the address itself is built by the inherited buildUrl.
 */
package com.eldatec.libs.pomelo.socket;

import com.eldatec.libs.pomelo.exception.PomeloException;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/** A WebSocket over TLS (wss://) whose trust comes from the given SSL context. */
public class SecureWebSocketProvider extends WebSocketProvider {
    private final SSLContext sslContext;

    public SecureWebSocketProvider(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    protected String scheme() {
        return "wss";
    }

    @Override
    public Socket buildSocket() throws PomeloException {
        try {
            return sslContext.getSocketFactory().createSocket();
        } catch (IOException e) {
            throw new PomeloException("Cannot create a TLS socket", e);
        }
    }
}
