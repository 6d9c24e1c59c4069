package com.eldatec.libs.pomelo.socket;

import com.eldatec.libs.pomelo.exception.PomeloException;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

/** A WebSocket over TLS (wss://) whose trust comes from the given SSL context. */
public class SecureWebSocketProvider implements SocketProvider {
    private final SSLContext sslContext;

    public SecureWebSocketProvider(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public URI buildUrl(String host, int port) throws PomeloException {
        try {
            return new URI("wss://" + WebSocketProvider.stripScheme(host) + ":" + port + "/");
        } catch (URISyntaxException e) {
            throw new PomeloException("Bad server address: " + host, e);
        }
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
