package com.dorrevo.bikerace.physics;

import android.graphics.RectF;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Board;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;

/**
 * Moves one bike over a track in fixed steps of STEP seconds.
 * <p>
 * Each step applies the bike's gravity to the velocities, runs the frame springs
 * (Bike.updateConstraints), solves the contacts of the wheels and the torso with the boards near
 * the bike (Track.queryChunks over Bike.fillBounds), crashes the rider when the frame touches a
 * board (Bike.frameTouchesBoard), and then moves the bodies by their velocities.
 * <p>
 * The clock: advanceTo(t) steps this physics' own bike from the current time up to t and makes
 * [previous time, t] the current window. simulate(...) runs a given pose over the same number of
 * steps as that window, so several poses (a ghost's new snapshot and its previous one) can be
 * carried to the same time. Asking advanceTo for the current time again keeps the window, and an
 * earlier time moves the clock back to it without stepping (a restart). reset() puts the bike back
 * at its start and leaves the clock alone.
 */
public class BikePhysics {
    /** Length of one integration step, in seconds. */
    public static final double STEP = 1.0 / 200.0;
    /** The most steps one advanceTo runs (10 s of race); a longer jump skips the rest. */
    private static final int MAX_STEPS = 2000;
    /** How far below the track's lowest point a body may fall before it stops being moved. */
    private static final float FALL_LIMIT = 50.0f;

    /** Told the race time of the rider this physics carries, by its owner (see PhysicsCallback). */
    public PhysicsCallback listener;
    /**
     * Whether the rider holds the throttle in simulate(): an alive, uncrashed pose is simulated
     * accelerating when true and coasting when false. The own bike keeps the state its owner sets.
     */
    public boolean driving = true;
    /** Which rider this is (0 for the player, others for ghosts and opponents). */
    public final int slot;

    private final Bike bike;
    /** A bike with the same handling, used by simulate so the own bike's bodies stay untouched. */
    private Bike scratch;
    private Track track;
    private final Track nearby = new Track();
    private final RectF bounds = new RectF();
    private final Vector2 start = new Vector2();

    private double time = 0;
    private double steppedTime = 0;
    private int windowSteps = 0;
    private boolean wheelsTouching = true;

    public BikePhysics(Bike bike, int slot) {
        if (bike == null) {
            throw new IllegalArgumentException("Bike cannot be null!");
        }
        this.bike = bike;
        this.slot = slot;
        // Bike places its torso 0.42 above the point it is created or reset at.
        start.set(bike.getTorsoPosition()).add(0, -0.42f);
    }

    /**
     * The factor of a duel bike's upgrade level: 1 at level 1 (and below), growing by 0.1 a level,
     * so level 6 gives 1.5.
     */
    public static double getLevelFactor(int level) {
        return 1.0 + 0.1 * Math.max(0, level - 1);
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    /** The point reset() puts the bike back at (the bike's position when this was made, by default). */
    public void setStart(Vector2 position) {
        start.set(position);
    }

    /** Puts the own bike back at its start, standing still and IDLE. The clock is not changed. */
    public void reset() {
        bike.reset(start);
        wheelsTouching = true;
    }

    /**
     * Steps the own bike up to time t. The span from the previous time to t becomes the window
     * that simulate() uses. The same t again keeps the window; an earlier t moves the clock back
     * to t and leaves an empty window.
     */
    public void advanceTo(double t) {
        if (t == time) {
            return;
        }
        if (t < time) {
            time = t;
            steppedTime = t;
            windowSteps = 0;
            return;
        }
        int steps = (int) Math.floor((t - steppedTime) / STEP + 1e-9);
        if (steps > MAX_STEPS) {
            steppedTime += (steps - MAX_STEPS) * STEP;
            steps = MAX_STEPS;
        }
        for (int i = 0; i < steps; i++) {
            wheelsTouching = step(bike, bike.isCrashed() ? bike.body : null, wheelsTouching);
        }
        steppedTime += steps * STEP;
        windowSteps = steps;
        time = t;
    }

    /**
     * Carries a pose (torso, rear wheel, front wheel; the torso may be missing) over the current
     * window and returns it. The pose's own bodies are moved. A crashed pose, or one without a
     * torso, is simulated crashed; otherwise it accelerates when alive and driving, and coasts
     * when not. The returned rig keeps the torso of a pose that crashes while simulated. speed,
     * the speed recorded with the pose, is not needed here because the pose carries its
     * velocities.
     */
    public PhysicsRig simulate(PhysicsRig pose, boolean alive, boolean crashed, float speed) {
        if (pose == null || pose.getRearWheel() == null || pose.getFrontWheel() == null) {
            return pose;
        }
        if (scratch == null) {
            scratch = bike.copyAt(new Vector2(start));
        }
        PhysicsBody torso = pose.getTorso();
        scratch.setRig(pose);
        if (torso != null) {
            if (crashed) {
                scratch.setState(Bike.RiderState.CRASHED);
            } else if (alive && driving) {
                scratch.setState(Bike.RiderState.ACCELERATING);
            } else {
                scratch.setState(Bike.RiderState.IDLE);
            }
        }
        boolean touching = true;
        for (int i = 0; i < windowSteps; i++) {
            touching = step(scratch, scratch.isCrashed() ? torso : null, touching);
        }
        if (torso != null && pose.getTorso() == null) {
            PhysicsRig result = new PhysicsRig();
            result.add(torso);
            result.add(pose.getRearWheel());
            result.add(pose.getFrontWheel());
            return result;
        }
        return pose;
    }

    /**
     * One fixed step of the given bike. detachedTorso is a torso that no longer belongs to the
     * rig (after a crash) but still falls and moves. Returns whether a wheel touched a board.
     */
    private boolean step(Bike b, PhysicsBody detachedTorso, boolean wasTouching) {
        final float dt = (float) STEP;
        Vector2 gravity = b.getGravity();
        PhysicsRig rig = b.rig;
        PhysicsBody torso = rig.getTorso();
        PhysicsBody rear = rig.getRearWheel();
        PhysicsBody front = rig.getFrontWheel();

        accelerate(torso, gravity, dt);
        accelerate(rear, gravity, dt);
        accelerate(front, gravity, dt);
        accelerate(detachedTorso, gravity, dt);

        b.updateConstraints(dt);

        boolean touching = false;
        if (track != null) {
            b.fillBounds(bounds);
            track.queryChunks(bounds, nearby);
            int count = nearby.getSegmentCount();
            for (int i = 0; i < count; i++) {
                Board board = nearby.getSegment(i);
                if (b.computeFrontWheelForce(board, dt) > 0) {
                    touching = true;
                }
                if (b.computeRearWheelForce(board, dt, !wasTouching) > 0) {
                    touching = true;
                }
                b.computeTorsoForce(board, dt);
                if (b.frameTouchesBoard(board)) {
                    b.setState(Bike.RiderState.CRASHED);
                }
            }
        }

        float floor = track != null ? track.getBounds().bottom - FALL_LIMIT : -Float.MAX_VALUE;
        move(rig.getTorso(), floor, dt);
        move(rear, floor, dt);
        move(front, floor, dt);
        if (detachedTorso != null && detachedTorso != rig.getTorso()) {
            move(detachedTorso, floor, dt);
        } else if (torso != null && rig.getTorso() == null) {
            // The rider crashed in this step: the torso left the rig but still moves.
            move(torso, floor, dt);
        }
        return touching;
    }

    private static void accelerate(PhysicsBody body, Vector2 gravity, float dt) {
        if (body != null) {
            body.velocity.add(gravity.x * dt, gravity.y * dt);
        }
    }

    /** Moves a body by its velocities, except one that has fallen far below the track. */
    private static void move(PhysicsBody body, float floor, float dt) {
        if (body == null) {
            return;
        }
        if (body.position.y < floor) {
            body.velocity.set(0, 0);
            body.angularVelocity = 0;
            return;
        }
        body.integrate(dt);
    }
}
