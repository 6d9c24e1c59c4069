package com.dorrevo.engine.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {

    /**
     * Return a FloatBuffer containing the values of the input array, optimized for
     * OpenGL ES viewing.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, in a direct buffer with native order so GL can read it.
        ByteBuffer b = ByteBuffer.allocateDirect(values.length * 4);
        b.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = b.asFloatBuffer();
        buffer.put(values);
        // Rewind so GL reads from the first value.
        buffer.position(0);
        return buffer;
    }
}
