/*
 * Runs the client against a LocalPomeloPeer that each test starts fresh on its own port, and
 * closes both afterwards. connect builds a client, sets a responsiveness handler first when one is
 * given, and blocks until the connection handler fires. The handshake answer sets a two-second
 * heartbeat and maps one route to code 7. The tests use it to check request ids, compression of
 * routes in the dictionary, delivery of pushes to listeners, and the report that follows when
 * heartbeats stop being answered.
 */
package com.eldatec.libs.pomelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevo.bikerace.Await;
import com.eldatec.libs.pomelo.client.ConnectionHandler;
import com.eldatec.libs.pomelo.client.ErrorHandler;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.client.PomeloClient;
import com.eldatec.libs.pomelo.client.PomeloClientBuilder;
import com.eldatec.libs.pomelo.client.ResponsivenessHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The game-server client against a local Pomelo peer: handshake, request, notify, push, heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PomeloClientTest {
    /** Seconds to wait for an answer: each wait ends as soon as it comes, and a loaded machine may be slow. */
    private static final int WAIT = 30;
    /**
     * The dict maps chat.chatHandler.send to 7, so that route goes out as its code while routes
     * outside the dict go as text.
     */
    private static final String HANDSHAKE = "{\"code\":200,\"sys\":{\"heartbeat\":2,\"dict\":{\"chat.chatHandler.send\":7}},\"user\":{}}";

    private LocalPomeloPeer peer;
    private PomeloClient client;

    @Before
    public void setUp() throws Exception {
        peer = new LocalPomeloPeer(HANDSHAKE);
        peer.start();
        // The port is only known once the server listens, so connect must wait for this latch.
        assertTrue(peer.started.await(WAIT, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            // Null when a test fails before connecting, hence the check.
            client.close();
        }
        // Gives the peer up to 1000 ms to shut down.
        peer.stop(1000);
    }

    private PomeloClient connect() throws Exception {
        return connect(null);
    }

    /** Connects to the peer, with the responsiveness handler, when given, set first. */
    private PomeloClient connect(ResponsivenessHandler handler) throws Exception {
        client = new PomeloClientBuilder().withHost("127.0.0.1").withPort(peer.getPort()).build();
        if (handler != null) {
            // Set before connect, so the handler is in place before the first heartbeat.
            client.setResponsivenessHandler(handler);
        }
        final CountDownLatch connected = new CountDownLatch(1);
        client.connect(new ConnectionHandler() {
            @Override
            public void onSuccess(PomeloClient c) {
                connected.countDown();
            }
        }, new ErrorHandler() {
            @Override
            public void onError(Exception error) {
            }
        });
        assertTrue("handshake finished", connected.await(WAIT, TimeUnit.SECONDS));
        return client;
    }

    @Test
    public void handshakeIsSentAndAcknowledged() throws Exception {
        connect();
        // The peer releases this latch only when the ack arrives, which means the client read the
        // handshake answer and replied.
        assertTrue(peer.acked.await(WAIT, TimeUnit.SECONDS));
        assertTrue(client.isConnected());
        JSONObject sent = new JSONObject(peer.handshakes.get(0));
        // The handshake the client sends names its type in sys.type as the library's package name.
        assertEquals("com.eldatec.libs.pomelo", sent.getJSONObject("sys").getString("type"));
    }

    @Test
    public void requestGetsItsOwnResponse() throws Exception {
        connect();
        final BlockingQueue<PomeloMessage> answers = new ArrayBlockingQueue<>(4);
        MessageHandler handler = new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                answers.add(message);
            }
        };
        int first = client.request("connector.entryHandler.enter", new JSONObject().put("uid", "p1"), handler);
        int second = client.request("chat.chatHandler.send", new JSONObject().put("text", "hi"), handler);
        // Request ids start at 1 and grow by one per request; the test relies on this exact
        // sequence.
        assertEquals(1, first);
        assertEquals(2, second);

        PomeloMessage a = answers.poll(WAIT, TimeUnit.SECONDS);
        PomeloMessage b = answers.poll(WAIT, TimeUnit.SECONDS);
        // The peer's response carries no route, so this route must come from the client pairing
        // the response id with the request it sent.
        assertEquals("connector.entryHandler.enter", a.getRoute());
        assertEquals("p1", new JSONObject(a.getBodyJson().getString("echo")).getString("uid"));
        assertEquals(2, b.getId());
        assertEquals("chat.chatHandler.send", b.getRoute());

        // the dictionary's route went compressed, as its code
        PomeloMessage onWire = peer.received.get(1);
        // 1 marks the route as compressed, and the route field then holds the code, "7", as text.
        assertEquals(1, onWire.getCompressRoute());
        assertEquals("7", onWire.getRoute());
    }

    @Test
    public void notifyCarriesNoIdAndPushesReachListeners() throws Exception {
        connect();
        final BlockingQueue<PomeloMessage> pushes = new ArrayBlockingQueue<>(4);
        client.listen("onChat", new MessageHandler() {
            @Override
            public void onMessage(PomeloMessage message) {
                pushes.add(message);
            }
        });
        // notify returns 0: a notify has no id and gets no response.
        assertEquals(0, client.notify("area.playerHandler.move", new JSONObject().put("x", 3)));

        PomeloMessage push = pushes.poll(WAIT, TimeUnit.SECONDS);
        assertEquals("onChat", push.getRoute());
        assertEquals(3, push.getBodyJson().getInt("x"));
        // Only the notify went out, so it is the first message the peer received.
        PomeloMessage onWire = peer.received.get(0);
        assertEquals(PomeloMessage.TYPE_NOTIFY, onWire.getType());
        assertEquals("area.playerHandler.move", onWire.getRoute());

        client.stopListening("onChat");
        client.notify("area.playerHandler.move", new JSONObject().put("x", 4));
        // The peer still pushes after this notify, but with the listener removed nothing reaches
        // the queue; 500 ms with nothing counts as none.
        assertEquals(null, pushes.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void heartbeatsKeepGoingAndSilenceIsNoticed() throws Exception {
        final CountDownLatch silent = new CountDownLatch(1);
        connect(new ResponsivenessHandler() {
            @Override
            public void onNotResponding() {
                silent.countDown();
            }

            @Override
            public void onResponded() {
            }
        });

        // With a two-second interval, two heartbeats take about four seconds, well inside the
        // 10000 ms bound.
        Await.offLooper(10000, () -> peer.heartbeats.get() >= 2);
        assertTrue("a heartbeat every two seconds", peer.heartbeats.get() >= 2);
        assertTrue(client.isConnected());
        // A count of 1 means no silence was reported while heartbeats were still answered.
        assertEquals(1, silent.getCount());

        peer.answerHeartbeats = false;
        // With replies off, silence must be reported within six seconds, which is three heartbeat
        // intervals.
        assertTrue("silence noticed", silent.await(6, TimeUnit.SECONDS));
    }
}
