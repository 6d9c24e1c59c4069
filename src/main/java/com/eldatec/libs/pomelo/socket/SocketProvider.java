package com.eldatec.libs.pomelo.socket;

import com.eldatec.libs.pomelo.exception.PomeloException;

import java.net.Socket;
import java.net.URI;

/** How the client reaches the server: the WebSocket address and the socket under it. */
public interface SocketProvider {

    URI buildUrl(String host, int port) throws PomeloException;

    /** The socket to use; null lets the WebSocket client open a plain one. */
    Socket buildSocket() throws PomeloException;
}
