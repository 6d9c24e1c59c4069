/*
 * Checks that unregistering removes listeners by exact class: after Counter goes, the OtherCounter
 * subclass still receives a posted event. post returns true while a listener is left and false
 * once the last one is gone.
 */
package com.eldatec.libs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreTest {

    static class Counter implements EventListener {
        int events;

        @Override
        public boolean onEventReceived(Object event) {
            // Counts each delivery so the test can see who received an event.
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
        // Removes a and b but not other, although OtherCounter extends Counter.
        EventManager.get().unregister(Counter.class);

        assertTrue(EventManager.get().post("event"));
        assertEquals(0, a.events);
        assertEquals(0, b.events);
        assertEquals(1, other.events);
        EventManager.get().unregister(OtherCounter.class);
        assertFalse(EventManager.get().post("event"));
    }
}
