package com.dorrevo.bikerace.multiplayer.rooms;

/**
 * Notified when submitting a turn succeeds or fails.
 */
public interface TurnListener {
    /**
     * Neither method is called when the starter does not submit the time.
     */
    public void onSuccess();
    public void onFailure();
}
