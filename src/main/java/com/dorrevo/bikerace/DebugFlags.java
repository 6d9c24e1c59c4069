package com.dorrevo.bikerace;

/**
 * Switches that a testing build may turn off to hide parts of the game; in this build every
 * world can be played and every purchase may be offered.
 */
public final class DebugFlags {
    private DebugFlags() {
    }

    /** Whether the world selection sets up the card of this world. */
    public static boolean isWorldEnabled(int worldId) {
        return true;
    }

    /** Whether world dialogs offer to buy the world's product. */
    public static boolean isPurchaseEnabled() {
        return true;
    }
}
