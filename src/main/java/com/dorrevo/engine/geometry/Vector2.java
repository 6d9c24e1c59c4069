/*
 * A mutable 2D float vector whose changing methods work in place and return this, so calls chain,
 * as in v.set(b).subtract(a). Only the constructors and toArray allocate, so callers can keep
 * instances and reuse them as scratch space instead of making new ones.
 */
package com.dorrevo.engine.geometry;

import android.annotation.SuppressLint;

@SuppressLint("FloatMath")
public class Vector2 {

    public float x, y;

    public Vector2() {
        this.x = 0;
        this.y = 0;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 set(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    public float[] toArray() {
        return new float[]{x, y};
    }

    /**
     * Rotates counterclockwise by theta radians in a y-up frame, so (1,0) turned by pi/2 gives
     * about (0,1).
     */
    public Vector2 rotate(float theta) {
        float c = (float) Math.cos(theta);
        float s = (float) Math.sin(theta);
        // x is overwritten first, so the new y must be computed from the saved old x.
        float oldX = x;
        x = (c * x) - (s * y);
        y = (c * y) + (s * oldX);
        return this;
    }

    public static int stride() {
        return 8;
    }

    public Vector2 add(Vector2 other) {
        x += other.x;
        y += other.y;
        return this;
    }

    public Vector2 add(float x, float y) {
        this.x += x;
        this.y += y;
        return this;
    }

    public Vector2 subtract(Vector2 other) {
        x -= other.x;
        y -= other.y;
        return this;
    }

    public Vector2 scale(float scalar) {
        x *= scalar;
        y *= scalar;
        return this;
    }

    public Vector2 divide(float scalar) {
        x /= scalar;
        y /= scalar;
        return this;
    }

    public float dot(Vector2 other) {
        return (this.x * other.x) + (this.y * other.y);
    }

    public float length() {
        if (x == 0 && y == 0) {
            return 0;
        }
        return (float) Math.sqrt(x * x + y * y);
    }

    public float lengthSquared() {
        if (x == 0 && y == 0) {
            return 0;
        }
        return (x * x + y * y);
    }

    public Vector2 normalize() {
        float length = length();
        // A zero vector is left as it is instead of being divided by zero into NaN.
        if(Float.compare(length, 0)!=0)	divide(length);
        return this;
    }

    /**
     * Replaces this vector with its projection onto the direction of v. temp is used as scratch space.
     */
    public Vector2 projectOnto(Vector2 v, Vector2 temp) {
        // temp becomes the unit direction of v and is then scaled by this vector's dot product
        // with it, so this=(3,4) and v=(2,0) give (3,0); a zero v leaves a zero result.
        temp.set(v).normalize();
        temp.scale(dot(temp));
        set(temp);
        return this;
    }

    /**
     * This is the z part of the 3D cross product: (1,0) cross (0,1) is 1, and the result is
     * positive when other turns counterclockwise from this.
     */
    public float cross(Vector2 other) {
        return (x * other.y) - (y * other.x);
    }

    /**
     * Return true if the x and y elements are exactly equal to the other Vector.  Use sparingly.
     */
    public boolean isEqualTo(Vector2 other) {
        // Uses exact float equality, so values that differ only by rounding compare unequal, and
        // NaN never equals itself.
        return (this.x == other.x && this.y == other.y);
    }
}
