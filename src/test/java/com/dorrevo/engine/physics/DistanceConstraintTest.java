/*
 * Steps two bodies joined by a distance constraint at 240 Hz. It checks that a spring settles at
 * its length, that a one-sided contact holds a falling wheel up, and that contact only pushes.
 */
package com.dorrevo.engine.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevo.engine.geometry.Vector2;

import org.junit.Test;

public class DistanceConstraintTest {
    private static final float DT = 1 / 240f;

    @Test
    public void bodiesJoinedBySpringSettleAtItsLength() {
        PhysicsBody a = new PhysicsBody(new Vector2(0, 0), new Vector2(0, 0), 1, 0, 0);
        PhysicsBody b = new PhysicsBody(new Vector2(2, 0), new Vector2(0, 0), 1, 0, 0);
        // The third argument is the length the bodies settle at: 0.8 apart, from a start of 2.
        DistanceConstraint spring = new DistanceConstraint(1600, 40, 0.8f);
        for (int i = 0; i < 2400; i++) {
            spring.apply(a, b, DT);
            a.integrate(DT);
            b.integrate(DT);
        }
        assertEquals(0.8f, new Vector2(b.position).subtract(a.position).length(), 0.001f);
        // Equal masses get equal and opposite pushes, so their midpoint stays at 1.
        assertEquals(1f, (a.position.x + b.position.x) / 2, 0.001f);
    }

    @Test
    public void wheelRestingOnBoardDoesNotSinkThroughIt() {
        PhysicsBody wheel = new PhysicsBody(new Vector2(0, 0.1f), new Vector2(0, -3), 1, 0, 0);
        // A mass of 1e9 keeps the anchor from moving under the contact.
        PhysicsBody anchor = new PhysicsBody(new Vector2(0, 0), new Vector2(0, 0), 1e9f, 0, 0);
        DistanceConstraint contact = new DistanceConstraint(4900, 112, 0.1f);
        float lowest = wheel.position.y;
        for (int i = 0; i < 2400; i++) {
            wheel.velocity.y -= 10 * DT;
            contact.applyContact(wheel, anchor, new Vector2(0, 4), DT);
            wheel.integrate(DT);
            lowest = Math.min(lowest, wheel.position.y);
        }
        assertTrue("sank to " + lowest, lowest > 0);
        // At rest, the contact force balances gravity of 10 on mass 1, so the wheel sits 10/4900,
        // about 0.002, below 0.1.
        assertEquals(0.1f - 10 / 4900f, wheel.position.y, 0.001f);
        assertEquals(0, anchor.position.y, 0);
    }

    @Test
    public void contactNeverPulls() {
        PhysicsBody body = new PhysicsBody(new Vector2(0, 0.05f), new Vector2(0, 5), 1, 0, 0);
        PhysicsBody anchor = new PhysicsBody(new Vector2(0, 0), new Vector2(0, 0), 1e9f, 0, 0);
        assertEquals(0, new DistanceConstraint(4900, 112, 0.1f).applyContact(body, anchor, new Vector2(0, 1), DT), 0);
        assertEquals(5, body.velocity.y, 0);
    }
}
