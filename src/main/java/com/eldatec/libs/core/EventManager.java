package com.eldatec.libs.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A process-wide event bus: listeners register, anyone posts. */
public final class EventManager {
    private static final EventManager INSTANCE = new EventManager();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private EventManager() {
    }

    public static EventManager get() {
        return INSTANCE;
    }

    public void register(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Drops every registered listener of the given class. */
    public void unregister(Class<?> listenerClass) {
        for (EventListener listener : listeners) {
            if (listener.getClass() == listenerClass) {
                listeners.remove(listener);
            }
        }
    }

    /** Hands the event to every listener; true when one of them handled it. */
    public boolean post(Object event) {
        boolean handled = false;
        for (EventListener listener : listeners) {
            handled |= listener.onEventReceived(event);
        }
        return handled;
    }
}
