/*
 * Builds 4x4 column-major texture matrices; YuvConverter multiplies its sampling matrix by a
 * vertical flip here.
 */
package org.webrtc.aoq;

import android.opengl.Matrix;

public class RendererCommon {
    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, a, 0, b, 0);
        return result;
    }

    public static float[] horizontalFlipMatrix() {
        // The last four values are the translation, so x becomes 1 - x: 0.25 maps to 0.75.
        return new float[] {
                -1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                1, 0, 0, 1};
    }
}
