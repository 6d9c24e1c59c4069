/*
 * A mutable three-float vector that starts at zero; set and divide work in place and return this,
 * and dividing by zero gives infinity or NaN under float rules.
 */
package com.dorrevo.engine.geometry;

public class Vector3 {

    public float x = 0, y = 0, z = 0;

    public Vector3() {
    }

    public Vector3 divide(float scalar) {
        x /= scalar;
        y /= scalar;
        z /= scalar;
        return this;
    }

    public Vector3 set(Vector3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
        return this;
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
