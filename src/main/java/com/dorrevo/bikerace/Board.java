package com.dorrevo.bikerace;

import com.dorrevo.engine.geometry.Vector2;

/**
 * One straight piece of a track, from start to end, that the wheels ride on. The constructors
 * copy the points, so callers may pass vectors that they reuse.
 */
public class Board {
    public final Vector2 start;
    public final Vector2 end;

    public Board(Vector2 start, Vector2 end) {
        this.start = new Vector2(start);
        this.end = new Vector2(end);
    }

    public Board(Board other) {
        this(other.start, other.end);
    }

    /** The direction from start to end, in radians. */
    public float getAngle() {
        return (float) Math.atan2(end.y - start.y, end.x - start.x);
    }
}
