package com.dorrevo.engine.graphics;

import android.graphics.RectF;

/** An OpenGL texture name and the region of it, in texture coordinates, that an image uses. */
public class Texture {
    private final int id;
    private final RectF region;

    public Texture(int id, RectF region) {
        this.id = id;
        this.region = region;
    }

    public int getId() {
        return id;
    }

    public RectF getRegion() {
        return region;
    }
}
