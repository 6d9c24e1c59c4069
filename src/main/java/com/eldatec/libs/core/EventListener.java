package com.eldatec.libs.core;

/** Receives the events posted through {@link EventManager}. */
public interface EventListener {
    /** @return true when the listener handled the event */
    boolean onEventReceived(Object event);
}
