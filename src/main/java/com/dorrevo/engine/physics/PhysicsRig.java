package com.dorrevo.engine.physics;

import com.dorrevo.engine.geometry.Vector2;

/**
 * The bodies of one bike in a fixed order: torso, rear wheel, front wheel. A removed body leaves
 * its slot empty, so the others keep their places.
 */
public class PhysicsRig {
    private final PhysicsBody[] bodies = new PhysicsBody[3];
    private int count = 0;
    private final Vector2 min = new Vector2();
    private final Vector2 max = new Vector2();

    public void add(PhysicsBody body) {
        if (count < bodies.length) {
            bodies[count++] = body;
        }
    }

    public void remove(PhysicsBody body) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == body) {
                bodies[i] = null;
            }
        }
    }

    public void clear() {
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = null;
        }
        count = 0;
    }

    public PhysicsBody getTorso() {
        return bodies[0];
    }

    public PhysicsBody getRearWheel() {
        return bodies[1];
    }

    public PhysicsBody getFrontWheel() {
        return bodies[2];
    }

    public PhysicsBody getTorsoCopy() {
        return copy(bodies[0]);
    }

    public PhysicsBody getRearWheelCopy() {
        return copy(bodies[1]);
    }

    public PhysicsBody getFrontWheelCopy() {
        return copy(bodies[2]);
    }

    /**
     * Takes the other's rotation (angle and spin), slot for slot: a ghost frame carries only the
     * bodies' positions, velocities and masses, and the rotation goes on from the pose before it.
     */
    public void copyFrom(PhysicsRig other) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] != null && other.bodies[i] != null) {
                bodies[i].angle = other.bodies[i].angle;
                bodies[i].angularVelocity = other.bodies[i].angularVelocity;
            }
        }
    }

    /** The smallest x and y of the bodies' positions. */
    public Vector2 getMin() {
        min.set(Float.MAX_VALUE, Float.MAX_VALUE);
        for (PhysicsBody body : bodies) {
            if (body != null) {
                min.set(Math.min(min.x, body.position.x), Math.min(min.y, body.position.y));
            }
        }
        return min;
    }

    /** The largest x and y of the bodies' positions. */
    public Vector2 getMax() {
        max.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
        for (PhysicsBody body : bodies) {
            if (body != null) {
                max.set(Math.max(max.x, body.position.x), Math.max(max.y, body.position.y));
            }
        }
        return max;
    }

    private static PhysicsBody copy(PhysicsBody body) {
        return body == null ? null : new PhysicsBody(body);
    }
}
