/*
 * Implements Renderer with OpenGL ES 1.0 fixed-function calls, which need a current GL context on
 * the calling thread. init sets the matrices, texturing, blending and the max texture size, so it
 * must run before drawing. Textures made here are tracked in textureIds so deleteAllTextures can
 * free them, while sub-textures share their source's id. The draw calls fill the same reused
 * arrays and pool buffers, so they must not run at the same time, and clear stamps the frame time
 * that getFrameTime returns.
 */
package com.dorrevo.engine.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.dorrevo.bikerace.text.TimeFormatter;
import com.dorrevo.engine.render.Mesh;
import com.dorrevo.engine.geometry.Vector2;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements Renderer {

    /**
     * setScreenSize copies into this instance and getScreenSize returns it, so a caller that
     * changes the returned vector changes the renderer's size.
     */
    private Vector2 screenSize = new Vector2();
    private BufferPool buffers = new BufferPool();
    /**
     * Holds the ids from createTextureRegion; deleteTexture removes one and deleteAllTextures
     * empties the list.
     */
    private ArrayList<Integer> textureIds = new ArrayList<Integer>();
    /**
     * A value of -1 means clear has not run yet.
     */
    private long frameTime = -1;

    @Override
    public int getMaxTextureSize() {
        // Stays at -1 until init has queried GL.
        return maxTextureSize;
    }

    private int maxTextureSize = -1;

    public void init() {
        GLES10.glMatrixMode(GL10.GL_MODELVIEW);
        GLES10.glLoadIdentity();
        GLES10.glMatrixMode(GL10.GL_PROJECTION);
        GLES10.glLoadIdentity();

        GLES10.glEnable(GL10.GL_TEXTURE_2D);
        // Premultiplied-alpha blending: the source color is added unscaled, and the destination is
        // scaled by one minus the source alpha.
        GLES10.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        GLES10.glEnable(GL10.GL_BLEND);
        GLES10.glDisable(GL10.GL_DITHER);

        // The query writes its single result into a one-element array.
        int[] temp = new int[1];
        GLES10.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, temp, 0);
        maxTextureSize = temp[0];
    }

    public void deleteAllTextures() {
        int size = textureIds.size();
        int[] deleteThese = new int[size];
        for (int i = 0; i < size; i++) {
            deleteThese[i] = textureIds.get(i);
        }
        // glDeleteTextures needs an int array, so the boxed ids are copied first; after this every
        // Texture holding one of these ids, sub-textures included, refers to a deleted name.
        GLES10.glDeleteTextures(size, deleteThese, 0);
        textureIds.clear();
    }


    /** ********************************************** RENDERING ***********************************************/
    private float[] spare4 = new float[4];
    private float[] spare6 = new float[6];
    private float[] vertexCoords = new float[8];
    private float[] texCoords = new float[8];

    @Override
    public Texture createTexture(Bitmap bitmap) {
        // The region (0,0,1,1) covers the whole bitmap.
        return createTextureRegion(bitmap, new RectF(0, 0, 1, 1));
    }

    /**
     * Create a new sub-texture that will render a specific subset of a texture.
     *
     * @param bitmap Texture source
     * @param region Region coverage (each value should be a percent of the texture, 0-1)
     * @return The new sub-texture
     */
    public Texture createTextureRegion(Bitmap bitmap, RectF region) {
        // With null input no GL texture is made and null is returned.
        if (bitmap == null || region == null) {
            return null;
        }
        int[] temp = new int[1];
        GLES10.glGenTextures(1, temp, 0);
        GLES10.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);
        // Both filters are GL_LINEAR, so the texture is complete without mipmaps; a mipmap min
        // filter would also need mipmap levels.
        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Uploads level 0, and the new texture stays bound after the method returns.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        textureIds.add(temp[0]);
        return new Texture(temp[0], region);
    }

    @Override
    public void deleteTexture(Texture texture) {
        int[] deleteThese = { texture.getId() };
        // Integer.valueOf selects remove(Object); remove(int) would remove by list position
        // instead of by id.
        textureIds.remove(Integer.valueOf(deleteThese[0]));
        GLES10.glDeleteTextures(1, deleteThese, 0);
    }

    @Override
    public Texture createSubTexture(Texture source, RectF region) {
        // The result shares the source's GL id and is not tracked, so deleting either one deletes
        // the shared texture.
        return new Texture(source.getId(), region);
    }

    /**
     * Draw a texture into a rectangle.
     *
     * @param rect The rectangle to draw into, in pixel coordinates. No rotation is supported.
     * @param texture The texture to draw.
     * @param color The tint to apply, or null for plain white.
     */
    public void drawTextureTinted(RectF rect, Texture texture, Color2 color) {
        if (rect == null || texture == null) {
            return;
        }

        // Set the vertices.
        vertexCoords[0] = rect.left;
        vertexCoords[1] = rect.bottom;
        vertexCoords[2] = rect.left;
        vertexCoords[3] = rect.top;
        vertexCoords[4] = rect.right;
        vertexCoords[5] = rect.bottom;
        vertexCoords[6] = rect.right;
        vertexCoords[7] = rect.top;

        // Determine offset into the texture image, based on the sub-texture's coordinates.
        RectF source = texture.getRegion();
        // The texture coordinates use the same corner order, so each vertex gets the matching
        // corner of the region.
        texCoords[0] = source.left;
        texCoords[1] = source.bottom;
        texCoords[2] = source.left;
        texCoords[3] = source.top;
        texCoords[4] = source.right;
        texCoords[5] = source.bottom;
        texCoords[6] = source.right;
        texCoords[7] = source.top;

        // Client states are enabled for this draw and disabled at the end, so each draw leaves
        // them as it found them.
        GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if (color == null) {
            // White leaves the texture colors unchanged under GL's default modulate texture mode.
            GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            GLES10.glColor4f(color.red, color.green, color.blue, color.alpha);
        }

        // GL reads these buffers at glDrawArrays, so their contents must stay the same until the
        // draw is issued.
        GLES10.glVertexPointer(2, GL10.GL_FLOAT, 0, buffers.setVertices(vertexCoords));
        GLES10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffers.setTexCoords(texCoords));
        bindTexture(texture);
        GLES10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        bindTexture(null);
        GLES10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void drawTexture(RectF rect, Texture texture) {
        drawTextureTinted(rect, texture, null);
    }

    @Override
    public void drawMesh(Mesh mesh) {
        if (mesh == null) {
            return;
        }

        GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // The mesh's own buffers are used directly; glDrawArrays reads getVertexCount() pairs of
        // floats from each.
        GLES10.glVertexPointer(2, GL10.GL_FLOAT, 0, mesh.getVertices());
        GLES10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mesh.getTexCoords());
        bindTexture(mesh.getTexture());
        GLES10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mesh.getVertexCount());
        bindTexture(null);
        GLES10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /** ********************************************* VIEW CONTROL *********************************************/
    //////////////////////////////////////////////////////////////////////
    // VIEW CONTROL
    //////////////////////////////////////////////////////////////////////

    @Override
    public void setViewport(Rect rect) {
        GLES10.glViewport(rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    public void loadModelView(MatrixStack modelView) {
        GLES10.glMatrixMode(GL10.GL_MODELVIEW);
        // Replaces the current matrix instead of multiplying it, and leaves GL in modelview mode.
        GLES10.glLoadMatrixf(modelView.getMatrix(), 0);
    }

    @Override
    public void loadProjection(MatrixStack projection) {
        GLES10.glMatrixMode(GL10.GL_PROJECTION);
        // Leaves GL in projection mode, so later GL matrix calls apply to the projection.
        GLES10.glLoadMatrixf(projection.getMatrix(), 0);
    }

    @Override
    public void clear(boolean clearColor, boolean clearDepth) {
        // Builds a bitmask: with both flags true the result is GL_COLOR_BUFFER_BIT |
        // GL_DEPTH_BUFFER_BIT.
        int flags = clearColor ? GL10.GL_COLOR_BUFFER_BIT : 0;
        if (clearDepth) {
            flags = flags | GL10.GL_DEPTH_BUFFER_BIT;
            GLES10.glClearDepthf(1.0f);
        }
        GLES10.glClear(flags);
        // Every draw until the next clear sees this one timestamp through getFrameTime.
        frameTime = getTime();
    }

    @Override
    public void flush() {
        GLES10.glFlush();
    }

    @Override
    public void setClearColor(Color2 color) {
        GLES10.glClearColor(color.red, color.green, color.blue, color.alpha);
    }

    @Override
    public void setScreenSize(Vector2 size) {
        // A null size is ignored; otherwise the values are copied, not the reference.
        if (size != null) {
            screenSize.set(size);
        }
    }

    @Override
    public Vector2 getScreenSize() {
        return screenSize;
    }

    /** ********************************************* UTILITIES  *********************************************/
    //////////////////////////////////////////////////////////////////////
    // UTILITIES
    //////////////////////////////////////////////////////////////////////
    public class BufferPool {

        /**
         * Direct buffers sized for 4, 6, 8 and 8 floats, made once so that drawing does not
         * allocate.
         */
        private FloatBuffer spareBuffer4, spareBuffer6, vertexBuffer, texCoordBuffer;

        public BufferPool() {
            float[] vertices4 = new float[4];
            float[] vertices6 = new float[6];
            float[] vertices8 = new float[8];
            spareBuffer4 = BufferUtils.toFloatBuffer(vertices4);
            spareBuffer6 = BufferUtils.toFloatBuffer(vertices6);
            vertexBuffer = BufferUtils.toFloatBuffer(vertices8);
            texCoordBuffer = BufferUtils.toFloatBuffer(vertices8);
        }
        
        public FloatBuffer setVertices(float[] vertices) {
            // clear resets the position and limit; putting more than 8 floats overflows the
            // buffer, and position(0) rewinds it so GL reads from the start.
            vertexBuffer.clear();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            return vertexBuffer;
        }
        
        public FloatBuffer setTexCoords(float[] texCoords) {
            texCoordBuffer.clear();
            texCoordBuffer.put(texCoords);
            texCoordBuffer.position(0);
            return texCoordBuffer;
        }
    }

    public void bindTexture(Texture texture) {
        if (texture == null) {
            // Binding id 0 unbinds any 2D texture.
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        } else {
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, texture.getId());
        }
    }

    @Override
    public long getTime() {
        return TimeFormatter.getUptimeMillis();
    }

    @Override
    public long getFrameTime() {
        // Falls back to the live time before the first clear.
        return (frameTime < 0 ? getTime() : frameTime);
    }

    @Override
    public float getAspectRatio() {
        // For 1920x1080 this gives about 1.78; with the default zero size it is 0/0, which is NaN.
        return (screenSize.x / screenSize.y);
    }
}
