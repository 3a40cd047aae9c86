package org.webrtc.aoq;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Converts an RGB texture into I420 with GLES20 shaders and reads it back into a buffer. It must
 * be made, used and released on one thread with a current EGL context.
 * <p>
 * The buffer holds the Y plane first, height rows of stride bytes, then (height + 1) / 2 rows of
 * stride bytes in which the U plane fills the first stride / 2 bytes and the V plane the next
 * stride / 2 bytes; each plane starts with the top row of the picture. Each shader pass packs
 * four neighbouring samples into one RGBA pixel, so the whole layout is read back with one
 * glReadPixels.
 */
public class YuvConverter {
    private static final String VERTEX_SHADER =
            "varying vec2 interp_tc;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "uniform mat4 texMatrix;\n"
                    + "void main() {\n"
                    + "    gl_Position = in_pos;\n"
                    + "    interp_tc = (texMatrix * in_tc).xy;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER_BODY =
            "precision mediump float;\n"
                    + "varying vec2 interp_tc;\n"
                    + "uniform vec2 xUnit;\n"
                    + "uniform vec4 coeffs;\n"
                    + "void main() {\n"
                    + "  gl_FragColor.r = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc - 1.5 * xUnit).rgb);\n"
                    + "  gl_FragColor.g = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc - 0.5 * xUnit).rgb);\n"
                    + "  gl_FragColor.b = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc + 0.5 * xUnit).rgb);\n"
                    + "  gl_FragColor.a = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc + 1.5 * xUnit).rgb);\n"
                    + "}\n";

    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "uniform samplerExternalOES tex;\n" + FRAGMENT_SHADER_BODY;

    private static final String RGB_FRAGMENT_SHADER =
            "uniform sampler2D tex;\n" + FRAGMENT_SHADER_BODY;

    // BT.601 coefficients: r, g, b weights and the offset.
    private static final float[] Y_COEFFS = {0.299f, 0.587f, 0.114f, 0.0f};
    /**
     * The 0.5 offset centres chroma, so zero chroma becomes byte value 128.
     */
    private static final float[] U_COEFFS = {-0.169f, -0.331f, 0.499f, 0.5f};
    private static final float[] V_COEFFS = {0.499f, -0.418f, -0.0813f, 0.5f};

    // Flips the sampling coordinates vertically: the sampling matrix puts (0, 0) at the bottom of
    // the picture and glReadPixels returns the bottom row first, but I420 starts at the top.
    private static final float[] VERTICAL_FLIP = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};

    private final int textureTarget;
    private int program;
    private final int texMatrixLocation;
    private final int xUnitLocation;
    private final int coeffsLocation;
    private int frameBufferId;
    private int frameTextureId;
    private int frameWidth;
    private int frameHeight;
    private boolean released;

    /**
     * textureType is the GL target of the textures to convert: GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
     * or anything else for GL_TEXTURE_2D. Builds the program on the calling thread's context.
     */
    public YuvConverter(int textureType) {
        textureTarget = textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = GlUtil.createProgram(VERTEX_SHADER,
                textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? OES_FRAGMENT_SHADER : RGB_FRAGMENT_SHADER);
        GLES20.glUseProgram(program);
        texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
        xUnitLocation = GLES20.glGetUniformLocation(program, "xUnit");
        coeffsLocation = GLES20.glGetUniformLocation(program, "coeffs");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GlUtil.checkNoGLES2Error("YuvConverter init");
        GLES20.glUseProgram(0);
    }

    /**
     * Draws textureId (of the type given to the constructor) in the layout above into buf, which
     * must hold stride * (height + (height + 1) / 2) bytes. stride must be a multiple of 8 and at
     * least width. transformMatrix is the texture's 4x4 column-major sampling matrix.
     */
    public void convert(ByteBuffer buf, int width, int height, int stride, int textureId, int textureType,
                        float[] transformMatrix) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called on released object");
        }
        // A multiple of 8 keeps stride / 4 and stride / 8 whole pixel counts for the target width
        // and the V offset.
        if (stride % 8 != 0) {
            throw new IllegalArgumentException("Invalid stride, must be a multiple of 8");
        }
        if (stride < width) {
            throw new IllegalArgumentException("Invalid stride, must be >= width");
        }
        // Widths are rounded up to whole RGBA pixels. Width 640 gives yWidth 160 and uvWidth 80;
        // width 642 gives 161 and 81.
        final int yWidth = (width + 3) / 4;
        final int uvWidth = (width + 7) / 8;
        final int uvHeight = (height + 1) / 2;
        final int totalHeight = height + uvHeight;
        // Height 481 gives uvHeight 241. With stride 640 and height 480, size is 640 * 720 =
        // 460800 bytes.
        final int size = stride * totalHeight;
        if (buf.capacity() < size) {
            throw new IllegalArgumentException("YuvConverter.convert called with too small buffer");
        }

        // The flip is applied to in_tc first, then transformMatrix.
        final float[] matrix = RendererCommon.multiplyMatrices(transformMatrix, VERTICAL_FLIP);

        // One step of the source texture in x, in sampling coordinates.
        final float xStepX = transformMatrix[0] / width;
        // Column 0 of transformMatrix is how one unit of texture x moves the sampling point;
        // divided by width, it is one source pixel.
        final float xStepY = transformMatrix[1] / width;

        // stride / 4 RGBA pixels make a row of stride bytes. Stride 640 and height 480 give a 160
        // x 720 target.
        ensureFrameBuffer(stride / 4, totalHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glUseProgram(program);
        GlUtil.setVertexAttribArray(program, "in_pos", GlUtil.FULL_RECTANGLE_BUFFER);
        GlUtil.setVertexAttribArray(program, "in_tc", GlUtil.FULL_RECTANGLE_TEXTURE_BUFFER);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        // Y: full resolution, four luma samples per output pixel.
        GLES20.glViewport(0, 0, yWidth, height);
        GLES20.glUniform2f(xUnitLocation, xStepX, xStepY);
        GLES20.glUniform4fv(coeffsLocation, 1, Y_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // U and V: half resolution in both directions, so the x step doubles.
        GLES20.glUniform2f(xUnitLocation, 2.0f * xStepX, 2.0f * xStepY);
        GLES20.glViewport(0, height, uvWidth, uvHeight);
        GLES20.glUniform4fv(coeffsLocation, 1, U_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // V starts stride / 8 pixels in, which is byte stride / 2 of each row.
        GLES20.glViewport(stride / 8, height, uvWidth, uvHeight);
        GLES20.glUniform4fv(coeffsLocation, 1, V_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // One read of the whole target returns all three planes in the buffer layout above.
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        GlUtil.checkNoGLES2Error("YuvConverter.convert");

        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** The RGBA render target is reallocated only when the needed size changes. */
    private void ensureFrameBuffer(int width, int height) {
        // The texture and framebuffer are created on the first convert(); 0 means not yet made.
        if (frameBufferId == 0) {
            frameTextureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            frameBufferId = frameBuffers[0];
        }
        if (width == frameWidth && height == frameHeight) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureId);
        // Null data allocates storage only; its contents stay undefined until drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTextureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The framebuffer is unbound before throwing, so no binding is left behind.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer not complete, status: " + status);
        }
        frameWidth = width;
        frameHeight = height;
    }

    public void release() {
        // Repeated calls do nothing; convert() throws after this.
        if (released) {
            return;
        }
        released = true;
        GLES20.glDeleteProgram(program);
        program = 0;
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{frameTextureId}, 0);
            frameBufferId = 0;
            frameTextureId = 0;
        }
    }
}
