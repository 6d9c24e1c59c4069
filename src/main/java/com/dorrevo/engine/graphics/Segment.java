/*
 * A segment between two vectors that it owns, copied in on construction.
 */
package com.dorrevo.engine.graphics;

import com.dorrevo.engine.geometry.Vector2;

public class Segment {

    public Vector2 start = new Vector2();
    public Vector2 end = new Vector2();

    public Segment() {
    }

    public Segment(Vector2 start, Vector2 end) {
        this.start.set(start);
        this.end.set(end);
    }
}
