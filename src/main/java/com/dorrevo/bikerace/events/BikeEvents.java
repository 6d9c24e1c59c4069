package com.dorrevo.bikerace.events;

/** Events shown on the bikes. */
public final class BikeEvents {
    private BikeEvents() {
    }

    /** The kinds of event; each has its own icon in the bike texture. */
    public enum EventType {
        EASTER_EGG
    }
}
