/*
 * Holds a single 4x4 column-major matrix, the layout android.opengl.Matrix uses, which starts as
 * the identity and is changed in place by translate, rotate and scale. There is no push or pop,
 * and getMatrix returns the live array that GlRenderer loads into GL.
 */
package com.dorrevo.engine.graphics;

import android.opengl.Matrix;

public class MatrixStack {

    private float[] matrix;
    private float[] rotation;
    private float[] temp;

    public MatrixStack() {
        matrix = new float[16];
        rotation = new float[16];
        temp = new float[16];
        this.setIdentity();
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(matrix, 0, x, y, z);
    }

    public void rotate(float angle, float x, float y, float z) {
        // The matrix is copied to temp first, because multiplyMM does not allow its result to
        // overlap its inputs.
        System.arraycopy(matrix, 0, temp, 0, matrix.length);
        Matrix.setRotateM(rotation, 0, angle, x, y, z);
        Matrix.multiplyMM(matrix, 0, temp, 0, rotation, 0);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(matrix, 0, x, y, z);
    }

    public void setIdentity() {
        Matrix.setIdentityM(matrix, 0);
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void set(MatrixStack original) {
        // Copies the values into this object's own array, so the two stacks stay independent.
        System.arraycopy(original.matrix, 0, matrix, 0, original.matrix.length);
    }

}
