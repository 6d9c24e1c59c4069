package com.dorrevo.bikerace.physics;

/**
 * Told the race time of a simulated rider. GhostPlayer calls it through BikePhysics.listener with
 * the time of each newer snapshot of the opponent it replays.
 */
public interface PhysicsCallback {
    void onTime(double time);
}
