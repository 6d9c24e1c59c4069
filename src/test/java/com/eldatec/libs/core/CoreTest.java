package com.eldatec.libs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class CoreTest {

    static class Counter implements EventListener {
        int events;

        @Override
        public boolean onEventReceived(Object event) {
            events++;
            return true;
        }
    }

    static class OtherCounter extends Counter {
    }

    @Test
    public void unregisterDropsEveryListenerOfThatClassOnly() {
        Counter a = new Counter();
        Counter b = new Counter();
        OtherCounter other = new OtherCounter();
        EventManager.get().register(a);
        EventManager.get().register(b);
        EventManager.get().register(other);
        EventManager.get().unregister(Counter.class);

        assertTrue(EventManager.get().post("event"));
        assertEquals(0, a.events);
        assertEquals(0, b.events);
        assertEquals(1, other.events);
        EventManager.get().unregister(OtherCounter.class);
        assertFalse(EventManager.get().post("event"));
    }

    @Test
    public void cacheCipherRoundTripsAndHiddenStringsStayAsTheyAre() throws Exception {
        byte[] plain = "{\"articles\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (CipherOutputStream out = new CipherOutputStream(encrypted,
                Cipher.getCipher(javax.crypto.Cipher.ENCRYPT_MODE))) {
            out.write(plain);
        }
        assertFalse(new String(encrypted.toByteArray(), StandardCharsets.ISO_8859_1).contains("articles"));

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        try (CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(encrypted.toByteArray()),
                Cipher.getCipher(javax.crypto.Cipher.DECRYPT_MODE))) {
            byte[] buf = new byte[64];
            int n;
            while ((n = in.read(buf)) > 0) {
                decrypted.write(buf, 0, n);
            }
        }
        assertArrayEquals(plain, decrypted.toByteArray());

        assertEquals("c2NyYW1ibGVk", Cipher.decrypt("c2NyYW1ibGVk"));
    }
}
