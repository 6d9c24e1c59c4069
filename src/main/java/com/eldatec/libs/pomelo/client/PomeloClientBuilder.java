/*
 * Collects the host, port and socket provider, starting from a WebSocketProvider and port 80, and
 * checks them in build(). The provider then turns host and port into the URI and supplies the
 * socket, and both are passed to a new PomeloClient.
 */
package com.eldatec.libs.pomelo.client;

import com.eldatec.libs.pomelo.exception.PomeloException;
import com.eldatec.libs.pomelo.socket.SocketProvider;
import com.eldatec.libs.pomelo.socket.WebSocketProvider;

import java.net.Socket;
import java.net.URI;

public class PomeloClientBuilder {

    private SocketProvider provider;
    private String host;
    private int port;

    public PomeloClientBuilder() {
        this.provider = new WebSocketProvider();
        // build() rejects a null host, so this default makes a withHost() call required.
        this.host = null;
        this.port = 80;
    }

    public PomeloClientBuilder withHost(String host) {
        this.host = host;
        return this;
    }

    public PomeloClientBuilder withPort(int port) {
        this.port = port;
        return this;
    }

    public PomeloClientBuilder withSocketProvider(SocketProvider provider) {
        this.provider = provider;
        return this;
    }

    public PomeloClient build() throws PomeloException {
        // Check input parameters.
        if (host == null) {
            throw new IllegalStateException("Host is required. Please call withHost() before build().");
        }
        // Ports 0 through 65535 inclusive are accepted; the checks run in the order host, port,
        // provider and throw IllegalStateException rather than PomeloException.
        if (port < 0 || port > 65535) {
            throw new IllegalStateException("Invalid port. Please call withPort() with a valid port before build().");
        }
        if (provider == null) {
            throw new IllegalStateException("Socket provider is required. Please call withSocketProvider() " +
                    "before build().");
        }
        // The provider decides the URI form for the host and port, and the socket comes from the
        // same provider.
        URI appropriateUrl = provider.buildUrl(host, port);
        Socket socket = provider.buildSocket();
        return new PomeloClient(appropriateUrl, socket);
    }
}
