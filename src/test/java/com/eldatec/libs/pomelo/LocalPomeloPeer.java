/*
 * Plays the server side of Pomelo for the client tests, on a free loopback port. All traffic is
 * binary. Each frame is decoded as a package and answered on the server's socket thread. Latches,
 * a counter and copy-on-write lists let the test thread wait for and read what arrived. The
 * answerHeartbeats flag is volatile so a test can stop the replies in the middle of a connection.
 */
package com.eldatec.libs.pomelo;

import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.eldatec.libs.pomelo.protocol.PomeloPackage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A game server of the test's own, speaking Pomelo over WebSocket: answers the handshake with a
 * two-second heartbeat and a route dictionary, answers heartbeats (until told to stop), echoes
 * requests and pushes "onChat" after each notify.
 */
class LocalPomeloPeer extends WebSocketServer {
    /**
     * JSON sent back as the handshake body; its heartbeat and dict fields are what the client acts
     * on.
     */
    final String handshakeAnswer;
    /**
     * Released in onStart, so a test can wait until the server listens before reading its port.
     */
    final CountDownLatch started = new CountDownLatch(1);
    /**
     * Released when the client acknowledges the handshake answer.
     */
    final CountDownLatch acked = new CountDownLatch(1);
    final AtomicInteger heartbeats = new AtomicInteger();
    final List<PomeloMessage> received = new CopyOnWriteArrayList<>();
    final List<String> handshakes = new CopyOnWriteArrayList<>();
    volatile boolean answerHeartbeats = true;

    LocalPomeloPeer(String handshakeAnswer) {
        // Port 0 lets the system choose a free port; tests read it back with getPort once the
        // server has started.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.handshakeAnswer = handshakeAnswer;
        // Lets a new peer bind while an old socket from a previous test is still closing.
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        // Copies the remaining bytes, which make up the whole frame as delivered.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        PomeloPackage pkg = PomeloPackage.decode(data);
        try {
            switch (pkg.getType()) {
                case HANDSHAKE:
                    // Records the text the client sent, so tests can inspect it.
                    handshakes.add(PomeloPackage.strdecode(pkg.getBody()));
                    conn.send(PomeloPackage.encode(PomeloPackage.Type.HANDSHAKE, PomeloPackage.strencode(handshakeAnswer)));
                    break;
                case HANDSHAKE_ACK:
                    acked.countDown();
                    // After the ack the peer sends the first heartbeat itself.
                    conn.send(PomeloPackage.encode(PomeloPackage.Type.HEARTBEAT, null));
                    break;
                case HEARTBEAT:
                    heartbeats.incrementAndGet();
                    // When turned off, heartbeats are still counted but no longer answered, which
                    // makes the peer go silent for the client.
                    if (answerHeartbeats) {
                        conn.send(PomeloPackage.encode(PomeloPackage.Type.HEARTBEAT, null));
                    }
                    break;
                case DATA: {
                    PomeloMessage msg = PomeloMessage.decode(pkg.getBody());
                    received.add(msg);
                    String body = new String(msg.getBody(), StandardCharsets.UTF_8);
                    if (msg.getType() == PomeloMessage.TYPE_REQUEST) {
                        // The echo holds the request body as a string, so tests parse it a second
                        // time to reach its fields.
                        JSONObject answer = new JSONObject().put("code", 200).put("route", msg.getRoute()).put("echo", body);
                        // The response carries the request id and no route, so only the id ties it
                        // to its request.
                        conn.send(PomeloPackage.encode(PomeloPackage.Type.DATA, PomeloMessage.encode(msg.getId(),
                                PomeloMessage.TYPE_RESPONSE, 0, null, PomeloPackage.strencode(answer.toString()))));
                    } else if (msg.getType() == PomeloMessage.TYPE_NOTIFY) {
                        // The push carries id 0 and route onChat and resends the notify body
                        // unchanged.
                        conn.send(PomeloPackage.encode(PomeloPackage.Type.DATA, PomeloMessage.encode(0,
                                PomeloMessage.TYPE_PUSH, 0, "onChat", PomeloPackage.strencode(body))));
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // Wraps failures from JSON building and sending so they come out of the socket thread
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
