package com.eldatec.libs.pomelo.exception;

/** A failure of the game-server client: a malformed package or message, a failed handshake. */
public class PomeloException extends Exception {
    public PomeloException(String message) {
        super(message);
    }

    public PomeloException(String message, Throwable cause) {
        super(message, cause);
    }
}
