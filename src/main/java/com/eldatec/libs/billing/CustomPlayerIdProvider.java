package com.eldatec.libs.billing;

/** Supplies the game's own player id, sent with each receipt verification. */
public abstract class CustomPlayerIdProvider {

    /** Sends no player id. */
    public static final CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider() {
    };

    /** Null means no player id. */
    public String onCustomPlayerIdRequested() {
        return null;
    }
}
