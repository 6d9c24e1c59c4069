/*
 * An RGBA color with float channels; constructors without an alpha make it opaque (1). GlRenderer
 * passes the four channels straight to glColor4f and glClearColor.
 */
package com.dorrevo.engine.graphics;

public class Color2 {

    public float red, green, blue, alpha;

    public Color2() {
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.alpha = 1;
    }

    public Color2(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 1;
    }

    public Color2(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Copies all four channels, alpha included.
     */
    public void set(Color2 other) {
        this.red = other.red;
        this.green = other.green;
        this.blue = other.blue;
        this.alpha = other.alpha;
    }
}
