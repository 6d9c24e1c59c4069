/*
 * Kinds of push; fromOrdinal maps an index back, null when out of range.
 */
package com.dorrevo.bikerace.push;

public enum PushType {
    POKE, FIRST_LOGIN, CHALLENGE, RANKING_FRIEND;

    public static PushType fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
