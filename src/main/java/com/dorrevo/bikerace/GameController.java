package com.dorrevo.bikerace;

import com.dorrevo.bikerace.physics.BikePhysics;
import com.dorrevo.bikerace.track.FloatTable;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;

/**
 * The race loop of one rider on one level: it places the bike at the start, turns the driver's
 * input into the bike's state and lean, advances BikePhysics, keeps the race time, and ends the
 * race with a crash or with a finish (torso past the level's finish x) worth level.getStars(time).
 * The race screen drives it: start(), then update(dt) every frame.
 */
public class GameController {

    /**
     * The kind of race. It travels in intents by ordinal (ActivityIntents.withGameType), so the
     * order of these constants must never change; add new ones at the end.
     */
    public enum GameType {
        SINGLE_PLAYER,
        SINGLE_PLAYER_RANKING,
        MULTI_PLAYER,
        MULTIPLAYER_ROOM,
        MULTIPLAYER_ROOM_REPLAY,
        TOURNAMENT,
        TOURNAMENT_PRACTICE,
        TOURNAMENT_REPLAY,
        DUEL,
        DUEL_REPLAY
    }

    /** The outcome of a multiplayer match for the local player; SENT while the opponent has yet to race. */
    public enum MatchResult {
        WIN,
        LOSE,
        TIE,
        SENT
    }

    /** The local player's part in a multiplayer match. */
    public enum MultiplayerState {
        PLAYING_FIRST,
        PLAYING_AGAINST,
        WATCHING
    }

    /** Where the race is. */
    public enum RaceState {
        READY,
        RACING,
        PAUSED,
        CRASHED,
        FINISHED
    }

    /** Told when the race ends. */
    public interface RaceListener {
        void onFinished(float time, int stars);

        void onCrashed(float time);
    }

    /** How far in from the track's first point the bike starts. */
    private static final float START_OFFSET = 0.6f;
    /** Angular acceleration, in radians per second squared, of a full lean. */
    private static final float LEAN_ACCELERATION = 14.0f;
    /** A torso this far below the track's lowest point has fallen off it. */
    private static final float FALL_DEPTH = 10.0f;

    private final FloatTable level;
    private final Track track;
    private final Bike bike;
    private final BikePhysics physics;
    private final Vector2 start = new Vector2();
    private final Vector2 centre = new Vector2();

    private RaceListener listener;
    private RaceState state = RaceState.READY;
    private RaceState stateBeforePause = RaceState.READY;
    /** Race time in seconds; it stops at a crash or the finish. */
    private float raceTime = 0;
    /** Physics clock; it runs on after a crash so the bike can tumble. */
    private double clock = 0;
    private int stars = 0;

    private boolean accelerating = false;
    private boolean braking = false;
    private float lean = 0;
    /** Back flips (full nose-up turns) of this race; the bike's last angle and its turn since the last flip, in degrees. */
    private int backFlips = 0;
    private float lastAngle = 0;
    private float turn = 0;

    public GameController(FloatTable level, Bike bike) {
        if (level == null || bike == null) {
            throw new IllegalArgumentException("Level and bike cannot be null!");
        }
        this.level = level;
        this.track = level.getTrack();
        this.bike = bike;
        findStart(track, start);
        this.physics = new BikePhysics(bike, 0);
        physics.setTrack(track);
        physics.setStart(start);
        physics.reset();
    }

    /** A point on the first segment, START_OFFSET in from its start (or its middle, if shorter). */
    private static void findStart(Track track, Vector2 result) {
        Board first = track.getFirstSegment();
        float dx = first.end.x - first.start.x;
        float dy = first.end.y - first.start.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float f = length > 0 ? Math.min(0.5f, START_OFFSET / length) : 0;
        result.set(first.start.x + dx * f, first.start.y + dy * f);
    }

    public void setListener(RaceListener listener) {
        this.listener = listener;
    }

    /** Starts (or restarts) the race from the start line. */
    public void start() {
        physics.reset();
        clock = 0;
        physics.advanceTo(0);
        raceTime = 0;
        stars = 0;
        lean = 0;
        accelerating = false;
        braking = false;
        backFlips = 0;
        turn = 0;
        lastAngle = bike.getAngleDegrees();
        state = RaceState.RACING;
    }

    public void pause() {
        if (state != RaceState.PAUSED) {
            stateBeforePause = state;
            state = RaceState.PAUSED;
        }
    }

    public void resume() {
        if (state == RaceState.PAUSED) {
            state = stateBeforePause;
        }
    }

    public void setAccelerating(boolean accelerating) {
        this.accelerating = accelerating;
    }

    public void setBraking(boolean braking) {
        this.braking = braking;
    }

    /** Lean from -1 (back, nose up) to 1 (forward, nose down); 0 is upright. */
    public void setLean(float lean) {
        this.lean = Math.max(-1, Math.min(1, lean));
    }

    /**
     * Advances the race by dt seconds: input, physics, time, crash and finish. It does nothing
     * before start() and while paused; after a crash or the finish the bike moves on but the time
     * stays.
     */
    public void update(float dt) {
        if (dt <= 0 || state == RaceState.READY || state == RaceState.PAUSED) {
            return;
        }
        if (state == RaceState.RACING) {
            applyInput(dt);
            raceTime += dt;
        } else if (state == RaceState.FINISHED && !bike.isCrashed() && bike.getState() != Bike.RiderState.BRAKING) {
            bike.setState(Bike.RiderState.BRAKING);
        }
        clock += dt;
        physics.advanceTo(clock);

        if (state != RaceState.RACING) {
            return;
        }
        countFlips();
        Vector2 torso = bike.getTorsoPosition();
        if (bike.isCrashed() || torso.y < track.getBounds().bottom - FALL_DEPTH) {
            state = RaceState.CRASHED;
            if (listener != null) {
                listener.onCrashed(raceTime);
            }
        } else if (torso.x >= level.getFinishX()) {
            state = RaceState.FINISHED;
            stars = level.getStars(raceTime);
            if (listener != null) {
                listener.onFinished(raceTime, stars);
            }
        }
    }

    /** Adds up the bike's turning; each full counterclockwise (nose-up, y up) turn is a back flip. */
    private void countFlips() {
        float angle = bike.getAngleDegrees();
        float delta = angle - lastAngle;
        lastAngle = angle;
        turn += delta - 360 * Math.round(delta / 360);
        if (turn >= 360) {
            backFlips++;
            turn -= 360;
        } else if (turn <= -360) {
            turn += 360;
        }
    }

    /** Braking wins over the throttle; the bike's state changes only when the input does. */
    private void applyInput(float dt) {
        if (bike.isCrashed()) {
            return;
        }
        Bike.RiderState wanted = braking ? Bike.RiderState.BRAKING
                : accelerating ? Bike.RiderState.ACCELERATING : Bike.RiderState.IDLE;
        if (bike.getState() != wanted) {
            bike.setState(wanted);
        }
        if (lean != 0) {
            applyLean(-lean * LEAN_ACCELERATION * dt);
        }
    }

    /**
     * Turns the rig about its centre by an angular impulse: each body gets the velocity
     * deltaOmega x r, r being its offset from the centre (counterclockwise for positive deltaOmega).
     */
    private void applyLean(float deltaOmega) {
        PhysicsRig rig = bike.rig;
        PhysicsBody[] bodies = {rig.getTorso(), rig.getRearWheel(), rig.getFrontWheel()};
        int count = 0;
        centre.set(0, 0);
        for (PhysicsBody body : bodies) {
            if (body != null) {
                centre.add(body.position);
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        centre.divide(count);
        for (PhysicsBody body : bodies) {
            if (body != null) {
                float rx = body.position.x - centre.x;
                float ry = body.position.y - centre.y;
                body.velocity.add(-ry * deltaOmega, rx * deltaOmega);
            }
        }
    }

    public RaceState getState() {
        return state;
    }

    public boolean isRacing() {
        return state == RaceState.RACING;
    }

    public boolean isFinished() {
        return state == RaceState.FINISHED;
    }

    public boolean isCrashed() {
        return state == RaceState.CRASHED;
    }

    public float getRaceTime() {
        return raceTime;
    }

    public int getBackFlips() {
        return backFlips;
    }

    /** The stars of the finish, 0 before it. */
    public int getStars() {
        return stars;
    }

    public Bike getBike() {
        return bike;
    }

    public FloatTable getLevel() {
        return level;
    }

    public Vector2 getStart() {
        return start;
    }
}
