package com.eldatec.libs.pomelo.socket;

import com.eldatec.libs.pomelo.exception.PomeloException;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/** A plain WebSocket (ws://). */
public class WebSocketProvider implements SocketProvider {

    @Override
    public URI buildUrl(String host, int port) throws PomeloException {
        try {
            return new URI(scheme() + "://" + stripScheme(host) + ":" + port + "/");
        } catch (URISyntaxException e) {
            throw new PomeloException("Bad server address: " + host, e);
        }
    }

    /**
     * Subclasses override this to change the scheme in every built address.
     */
    protected String scheme() {
        return "ws";
    }

    @Override
    public Socket buildSocket() throws PomeloException {
        return null;
    }

    private static String stripScheme(String host) {
        // Drops everything up to the first "://", then one trailing slash.
        int scheme = host.indexOf("://");
        String h = scheme >= 0 ? host.substring(scheme + 3) : host;
        return h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
    }
}
