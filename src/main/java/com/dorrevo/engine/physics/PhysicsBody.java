package com.dorrevo.engine.physics;

import com.dorrevo.engine.geometry.Vector2;

/**
 * A point mass with a spin: position and velocity in world units, angle and angular velocity in
 * degrees. The constructor copies both vectors, so callers may pass shared temporaries.
 */
public class PhysicsBody {
    public final Vector2 position;
    public final Vector2 velocity;
    public float mass;
    public float angle;
    public float angularVelocity;

    public PhysicsBody(Vector2 position, Vector2 velocity, float mass, float angle, float angularVelocity) {
        this.position = new Vector2(position);
        this.velocity = new Vector2(velocity);
        this.mass = mass;
        this.angle = angle;
        this.angularVelocity = angularVelocity;
    }

    public PhysicsBody(PhysicsBody other) {
        this(other.position, other.velocity, other.mass, other.angle, other.angularVelocity);
    }

    public void copyFrom(PhysicsBody other) {
        position.set(other.position);
        velocity.set(other.velocity);
        mass = other.mass;
        angle = other.angle;
        angularVelocity = other.angularVelocity;
    }

    /** Moves the body by its velocities over dt seconds. */
    public void integrate(float dt) {
        position.x += velocity.x * dt;
        position.y += velocity.y * dt;
        angle += angularVelocity * dt;
    }
}
