package org.webrtc.aoq;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL display, config and context, made current on the thread that uses it. The context may
 * share objects with another EglBase's context.
 */
public abstract class EglBase {
    /**
     * An EGL context that can be made current on the calling thread, and let go of again.
     */
    public interface Context {
        /**
         * Makes no context current on the calling thread; the context itself belongs to whoever
         * made it.
         */
        void release();

        /**
         * Makes this context current on the calling thread, with no surface. Throws a
         * RuntimeException when EGL refuses.
         */
        void bindCurrentContext();
    }

    /** An RGB888 config for OpenGL ES 2.0 that can render into a pbuffer. */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * Creates a new OpenGL ES 2.0 context on the default display, sharing objects with
     * sharedContext when that is not null. Throws a RuntimeException when EGL cannot make it.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        // Always an EGL14-backed instance; configAttributes must be a key/value list ending in
        // EGL_NONE, as CONFIG_PIXEL_BUFFER is.
        return new EglBase14(sharedContext, configAttributes);
    }

    /** The context of this EglBase, to share with another one or to bind on another thread. */
    public abstract Context getEglBaseContext();

    /** Lets go of the context on this thread and destroys it; the EglBase is unusable after. */
    public abstract void release();

    /** Makes the context current on the calling thread without any surface. */
    public abstract void makeCurrentWithNOSurface();

    /**
     * Wraps handles owned by an EglBase14; it never destroys them, and works only while that
     * EglBase has not been released.
     */
    private static final class EglContext14 implements Context {
        private final EGLDisplay eglDisplay;
        private final EGLContext eglContext;

        EglContext14(EGLDisplay eglDisplay, EGLContext eglContext) {
            this.eglDisplay = eglDisplay;
            this.eglContext = eglContext;
        }

        @Override
        public void release() {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }

        @Override
        public void bindCurrentContext() {
            if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    private static final class EglBase14 extends EglBase {
        private EGLDisplay eglDisplay;
        private EGLContext eglContext;

        EglBase14(Context sharedContext, int[] configAttributes) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("Unable to get EGL14 display: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1]; neither is read later.
            int[] version = new int[2];
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("Unable to initialize EGL14: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
            // One slot is enough since only the first match is used; numConfigs[0] of 0 means
            // nothing matched.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.length,
                    numConfigs, 0) || numConfigs[0] <= 0 || configs[0] == null) {
                throw new RuntimeException("Unable to find a matching EGL config: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
            // Only a context made by this class can be shared; any other is treated as none.
            EGLContext shared = sharedContext instanceof EglContext14
                    ? ((EglContext14) sharedContext).eglContext : EGL14.EGL_NO_CONTEXT;
            // Version 2 must agree with the renderable type in the chosen config, as
            // EGL_OPENGL_ES2_BIT does, or context creation fails.
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], shared, contextAttributes, 0);
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("Failed to create EGL context: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        @Override
        public Context getEglBaseContext() {
            // A new wrapper on each call over the same display and context, so several can exist;
            // none of them owns the context.
            return new EglContext14(eglDisplay, eglContext);
        }

        @Override
        public void makeCurrentWithNOSurface() {
            // Null only after release.
            if (eglContext == null) {
                throw new RuntimeException("This EglBase is released");
            }
            if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x"
                        + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        @Override
        public void release() {
            if (eglContext == null) {
                return;
            }
            // Unbind first: EGL defers destroying a context that is still current, so the destroy
            // would not take effect at once.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
            // Nulling eglContext makes a second release do nothing and makes
            // makeCurrentWithNOSurface throw.
            eglContext = null;
            eglDisplay = null;
        }
    }
}
