package com.dorrevo.engine.physics;

import com.dorrevo.engine.geometry.Vector2;

/**
 * A damped spring that pulls two bodies toward a rest distance. The force changes the bodies'
 * velocities as an impulse over the step, shared out by their masses.
 */
public class DistanceConstraint {
    private final float stiffness;
    private final float damping;
    private final float restLength;
    private final Vector2 axis = new Vector2();

    public DistanceConstraint(float stiffness, float damping, float restLength) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.restLength = restLength;
    }

    /** Applies the spring between a and b for dt seconds. */
    public void apply(PhysicsBody a, PhysicsBody b, float dt) {
        axis.set(b.position).subtract(a.position);
        float length = axis.length();
        if (length == 0) {
            return;
        }
        axis.divide(length);
        float closing = (b.velocity.x - a.velocity.x) * axis.x + (b.velocity.y - a.velocity.y) * axis.y;
        float impulse = (stiffness * (length - restLength) + damping * closing) * dt;
        a.velocity.add(axis.x * impulse / a.mass, axis.y * impulse / a.mass);
        b.velocity.add(-axis.x * impulse / b.mass, -axis.y * impulse / b.mass);
    }

    /**
     * Pushes body away from the anchor, a fixed point, along the normal while it is nearer than
     * the rest length, as a contact that never pulls. The normal need not be unit length; the side of the anchor that the
     * body is on decides its direction. Returns the contact force (0 without contact).
     */
    public float applyContact(PhysicsBody body, PhysicsBody anchor, Vector2 normal, float dt) {
        float length = normal.length();
        if (length == 0) {
            return 0;
        }
        float nx = normal.x / length, ny = normal.y / length;
        float distance = (body.position.x - anchor.position.x) * nx + (body.position.y - anchor.position.y) * ny;
        if (distance < 0) {
            nx = -nx;
            ny = -ny;
            distance = -distance;
        }
        if (distance >= restLength) {
            return 0;
        }
        float separating = (body.velocity.x - anchor.velocity.x) * nx + (body.velocity.y - anchor.velocity.y) * ny;
        float force = stiffness * (restLength - distance) - damping * separating;
        if (force <= 0) {
            return 0;
        }
        body.velocity.add(nx * force * dt / body.mass, ny * force * dt / body.mass);
        return force;
    }
}
