/*
 * Mutable holder for a physics body, its alive, crashed and flipped flags and its speed.
 */
package com.dorrevo.bikerace.duel.ghost;

import com.dorrevo.engine.physics.PhysicsRig;

public class BodyState
{
    public PhysicsRig body;
    public boolean alive;
    public boolean crashed;
    public boolean flipped;
    public float speed;

    /**
     * Leaves body null, every flag false and speed zero.
     */
    public BodyState()
    {
    }

    public BodyState(PhysicsRig body, boolean alive, boolean crashed, boolean flipped, float speed)
    {
        this.body = body;
        this.alive = alive;
        this.crashed = crashed;
        this.flipped = flipped;
        this.speed = speed;
    }
}
