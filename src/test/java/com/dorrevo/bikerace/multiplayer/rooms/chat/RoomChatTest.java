package com.dorrevo.bikerace.multiplayer.rooms.chat;

import android.content.Context;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Room chat over the real broker (mosquitto on 127.0.0.1:1883, started here when absent and
 * installed): one member's message reaches another member subscribed to the room's topic.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    private Context context;

    private static boolean brokerUp() {
        try (Socket s = new Socket("127.0.0.1", 1883)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (!brokerUp()) {
            try {
                new ProcessBuilder("mosquitto", "-p", "1883", "-d").inheritIO().start().waitFor(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // not installed: the test is skipped below
            }
            for (int i = 0; i < 50 && !brokerUp(); i++) {
                Thread.sleep(100);
            }
        }
        Assume.assumeTrue("no MQTT broker on 127.0.0.1:1883", brokerUp());
        context = RuntimeEnvironment.getApplication();
    }

    private static class Listener implements MqttCallbackListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch subscribed = new CountDownLatch(1);
        final CountDownLatch arrived = new CountDownLatch(1);
        final AtomicReference<String> message = new AtomicReference<>();

        public void onConnected() { connected.countDown(); }
        public void onConnectionError(Exception exception) { }
        public void onSubscribeError(Exception exception, String topic) { }
        public void onPublishError(Exception exception, String message, String topic) { }
        public void onSubscribed(String topic) { subscribed.countDown(); }
        public void onMessageArrived(String topic, String text) { message.set(text); arrived.countDown(); }
        public void onConnectionLost(Throwable throwable) { }
        public void onDeliveryComplete(String message, String topic) { }
    }

    @Test
    public void aMessageReachesTheOtherMemberOfTheRoom() throws Exception {
        String topic = "br/rooms/" + System.nanoTime() + "/general";
        Listener ana = new Listener();
        Listener bruno = new Listener();
        MqttRoomClient anaClient = new MqttRoomClient(context, "ana_room", "", ana);
        MqttRoomClient brunoClient = new MqttRoomClient(context, "bruno_room", "", bruno);
        anaClient.connect();
        brunoClient.connect();
        assertTrue(ana.connected.await(10, TimeUnit.SECONDS));
        assertTrue(bruno.connected.await(10, TimeUnit.SECONDS));
        brunoClient.subscribe(topic);
        assertTrue(bruno.subscribed.await(10, TimeUnit.SECONDS));

        String payload = "{\"date\":\"2026-01-01T10:00:00+0000\",\"id\":\"m1\",\"message\":\"hi\",\"user\":{\"id\":\"ana\",\"name\":\"Ana\"}}";
        anaClient.publish(payload, topic);
        assertTrue(bruno.arrived.await(10, TimeUnit.SECONDS));
        assertEquals(payload, bruno.message.get());
        ChatMessage received = ChatMessage.fromJson(bruno.message.get());
        assertEquals("hi", received.getMessage());

        anaClient.disconnect();
        brunoClient.disconnect();
    }
}
