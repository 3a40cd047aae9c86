package org.webrtc.aoq;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES20 helpers for the texture pipeline. All calls need a current EGL context on the calling
 * thread.
 */
public class GlUtil {
    /** A full-viewport quad drawn as a triangle strip: x, y pairs. */
    static final FloatBuffer FULL_RECTANGLE_BUFFER = createFloatBuffer(new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    });

    /** The texture coordinates that go with FULL_RECTANGLE_BUFFER. */
    static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER = createFloatBuffer(new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    });

    /** Throws a RuntimeException naming msg when GLES20 reports an error. */
    static void checkNoGLES2Error(String msg) {
        // glGetError reports one recorded error flag and clears it, so an error left by an
        // earlier, unrelated call also surfaces here.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": GLES20 error: " + error);
        }
    }

    /**
     * Direct and in native byte order because GL reads the data from native memory. Each float
     * takes 4 bytes, so 8 coordinates take 32 bytes. The position is reset to 0 so GL starts
     * reading at the first value.
     */
    static FloatBuffer createFloatBuffer(float[] coords) {
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    /**
     * Generates a texture for target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES) with linear
     * filtering and edge clamping, and returns its id.
     */
    public static int generateTexture(int target) {
        final int[] textureArray = new int[1];
        GLES20.glGenTextures(1, textureArray, 0);
        final int textureId = textureArray[0];
        // The texture is bound so the parameters below apply to it. It is unbound afterwards so
        // later parameter calls on target cannot change it.
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External OES textures accept only CLAMP_TO_EDGE wrapping. GLES20 also needs it for
        // non-power-of-two 2D textures.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        checkNoGLES2Error("generateTexture");
        return textureId;
    }

    /**
     * Compiles and links a program from the two shader sources. Throws a RuntimeException with
     * the GL info log when either step fails.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Starts as GL_FALSE, so a status that is never written reads as a failed link.
        int[] linkStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The shaders are kept alive by the program; their names are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // The shaders were already deleted above, so both the success path and the failure path
        // free them.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        checkNoGLES2Error("createProgram");
        return program;
    }

    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + shaderType + ": " + log);
        }
        checkNoGLES2Error("compileShader");
        return shader;
    }

    /** Feeds a 2-component float attribute of the program from buffer. */
    static void setVertexAttribArray(int program, String name, FloatBuffer buffer) {
        // An unknown or unused attribute name gives -1. GL rejects that location, so the check
        // below throws.
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Two floats per vertex, tightly packed (stride 0). A client-side buffer is read at draw
        // time, so it must not change before glDrawArrays.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
        checkNoGLES2Error("setVertexAttribArray " + name);
    }

    /**
     * Copies an OES texture into a 2D texture by drawing it through a framebuffer, applying the
     * given texture matrix. The size set by init()/updateViewSize() is the destination size.
     */
    public static class OESTo2DTextureCopier {
        private static final String VERTEX_SHADER =
                "uniform mat4 texMatrix;\n"
                        + "attribute vec4 in_pos;\n"
                        + "attribute vec4 in_tc;\n"
                        + "varying vec2 tc;\n"
                        + "void main() {\n"
                        + "  gl_Position = in_pos;\n"
                        + "  tc = (texMatrix * in_tc).xy;\n"
                        + "}\n";
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 tc;\n"
                        + "uniform samplerExternalOES oesTex;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(oesTex, tc);\n"
                        + "}\n";

        private int program;
        private int frameBufferId;
        private int texMatrixLocation;
        private int width;
        private int height;

        /** Builds the program and framebuffer on the calling thread's context. */
        public void init(int width, int height) {
            this.width = width;
            this.height = height;
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            GLES20.glUseProgram(program);
            // The sampler reads texture unit 0, which copy() activates before binding the source.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "oesTex"), 0);
            texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
            GLES20.glUseProgram(0);
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            frameBufferId = frameBuffers[0];
            checkNoGLES2Error("OESTo2DTextureCopier.init");
        }

        public void updateViewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Draws srcOesTextureId into dst2DTextureId. Returns false when the framebuffer is not
         * complete or GL reports an error; the destination is then undefined.
         */
        public boolean copy(int srcOesTextureId, int dst2DTextureId, float[] texMatrix) {
            // program is 0 before init() and after release().
            if (program == 0) {
                return false;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, dst2DTextureId, 0);
            boolean ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                    == GLES20.GL_FRAMEBUFFER_COMPLETE;
            if (ok) {
                // The draw covers only this rectangle of the destination, so width and height must
                // match the destination texture.
                GLES20.glViewport(0, 0, width, height);
                GLES20.glUseProgram(program);
                setVertexAttribArray(program, "in_pos", FULL_RECTANGLE_BUFFER);
                setVertexAttribArray(program, "in_tc", FULL_RECTANGLE_TEXTURE_BUFFER);
                GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, srcOesTextureId);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                GLES20.glUseProgram(0);
                // This catches an error from any call since the last glGetError, not just from the
                // draw.
                ok = GLES20.glGetError() == GLES20.GL_NO_ERROR;
            }
            // The destination is detached on both paths so the framebuffer never keeps a reference
            // to it.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, 0, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return ok;
        }

        public void release() {
            // Ids are zeroed, so a second release() does nothing and copy() returns false
            // afterwards.
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            if (frameBufferId != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
                frameBufferId = 0;
            }
        }
    }
}
