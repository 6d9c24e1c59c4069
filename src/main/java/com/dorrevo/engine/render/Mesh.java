/*
 * Copies a list of strip vertices into two float buffers, one of positions and one of texture
 * coordinates, once in the constructor, and keeps them with the texture and vertex count for
 * drawing.
 */
package com.dorrevo.engine.render;

import com.dorrevo.engine.graphics.BufferUtils;
import com.dorrevo.engine.graphics.Segment;
import com.dorrevo.engine.graphics.Texture;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A textured triangle strip. Each Segment of the strip is one vertex: start is its position,
 * end its texture coordinate.
 */
public class Mesh {
    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private final Texture texture;
    private final int vertexCount;

    public Mesh(ArrayList<Segment> strip, Texture texture) {
        this.texture = texture;
        this.vertexCount = strip.size();
        // Two floats per vertex, x then y: vertex i fills slots 2i and 2i+1, so a strip of 4
        // vertices gives arrays of 8.
        float[] xy = new float[vertexCount * 2];
        float[] uv = new float[vertexCount * 2];
        for (int i = 0; i < vertexCount; i++) {
            Segment vertex = strip.get(i);
            xy[i * 2] = vertex.start.x;
            xy[i * 2 + 1] = vertex.start.y;
            uv[i * 2] = vertex.end.x;
            uv[i * 2 + 1] = vertex.end.y;
        }
        vertices = BufferUtils.toFloatBuffer(xy);
        texCoords = BufferUtils.toFloatBuffer(uv);
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getTexCoords() {
        return texCoords;
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * This counts vertices, not floats: each buffer holds twice this many values.
     */
    public int getVertexCount() {
        return vertexCount;
    }
}
