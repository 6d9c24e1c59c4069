/*
 * The set of calls a drawing backend must supply: setup, viewport and clear, screen size, loading
 * matrices, frame timing, texture lifetime and drawing. GlRenderer implements it with OpenGL ES
 * 1.0.
 */
package com.dorrevo.engine.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorrevo.engine.render.Mesh;
import com.dorrevo.engine.geometry.Vector2;

public interface Renderer {

    public void init();
    public int getMaxTextureSize();

    public void setViewport(Rect size);
    public void setClearColor(Color2 color);
    public void clear(boolean clearColor, boolean clearDepth);

    public void setScreenSize(Vector2 screenSize);
    public Vector2 getScreenSize();
    public float getAspectRatio();

    public void loadModelView(MatrixStack modelView);
    public void loadProjection(MatrixStack projection);

    public long getTime();
    /**
     * Time stamped by the last clear, so every draw in a frame sees the same value.
     */
    public long getFrameTime();
    public void flush();

    /**
     * createTexture returns a GL-backed texture, while createSubTexture shares its source's id, so
     * deleting either one affects both.
     */
    public Texture createTexture(Bitmap img);
    public Texture createSubTexture(Texture source, RectF region);
    public void deleteTexture(Texture texture);
    public void deleteAllTextures();

    public void drawMesh(Mesh mesh);
    public void drawTexture(RectF rect, Texture texture);
    public void drawTextureTinted(RectF rect, Texture texture, Color2 color);

}
