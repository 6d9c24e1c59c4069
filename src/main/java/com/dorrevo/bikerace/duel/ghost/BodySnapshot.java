/*
 * Pairs a BodyState with an x, y position and copies the state's physics body reference; create is
 * the only way to build one, because the constructor is private.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.engine.physics.PhysicsRig;

public class BodySnapshot
{
    public BodyState state;
    public double x;
    public double y;
    public PhysicsRig body;

    /**
     * state must not be null, because its body is read.
     */
    public static BodySnapshot create(BodyState state, double x, double y)
    {
        BodySnapshot snapshot = new BodySnapshot();
        snapshot.state = state;
        snapshot.x = x;
        snapshot.y = y;
        snapshot.body = state.body;

        return snapshot;
    }

    private BodySnapshot()
    {
    }
}
