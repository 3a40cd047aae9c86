package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Owns a thread with a current EGL context, an OES texture on it and the SurfaceTexture that a
 * producer (camera, virtual display) draws into. Each frame is latched on that thread and handed
 * to the listener there with its transform matrix and timestamp; no further frame is handed on
 * until returnTextureFrame(). dispose() releases everything once the frame in use is returned.
 */
public class SurfaceTextureHelper {
    private static final String TAG = "SurfaceTextureHelper";

    /**
     * Called on getHandler()'s thread, with the helper's EGL context current, for each frame.
     * The texture stays fixed until returnTextureFrame() is called. A SharedSurfaceTextureHelper
     * hands its frames on through onTexture2DFrameAvailable.
     */
    public interface OnTextureFrameAvailableListener extends SharedSurfaceTextureHelper.OnTexture2DFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);

        @Override
        default void onTexture2DFrameAvailable(int textureId, boolean isOesTexture, float[] transformMatrix, long timestampNs) {
            // isOesTexture is ignored here; the OES id is passed on as it is.
            onTextureFrameAvailable(textureId, transformMatrix, timestampNs);
        }
    }

    protected boolean isTextureReleased;

    /**
     * Starts a thread named threadName and builds a helper on it, with its own pbuffer EGL context
     * shared with sharedContext when that is not null. Returns null when the EGL context or the
     * texture cannot be made; the thread is then ended.
     */
    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context sharedContext) {
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        // The constructor runs on the new thread so the EGL context becomes current there. This
        // returns null when the constructor throws.
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<SurfaceTextureHelper>() {
            @Override
            public SurfaceTextureHelper call() {
                try {
                    return new SurfaceTextureHelper(sharedContext, handler);
                } catch (RuntimeException e) {
                    AlivcLog.e(TAG, threadName + " create failure:" + e.getMessage());
                    // Quitting the looper ends the thread, since no helper will use it.
                    handler.getLooper().quit();
                    return null;
                }
            }
        });
    }

    private Handler handler;
    private EglBase eglBase;
    // A context bound directly by resetEglContext(ctx, true), instead of eglBase.
    private EglBase.Context boundContext;
    private int oesTextureId;
    private SurfaceTexture surfaceTexture;
    private YuvConverter yuvConverter;
    private int yuvTextureType;
    /**
     * Held around updateTexImage, texture deletion and YUV conversion, so none of these overlaps
     * another or a caller between lockBeforeUseTexture() and unlockAfterUseTexture().
     */
    private final ReentrantLock updateTexLock = new ReentrantLock();

    // The fields below are only used on the handler thread.
    private OnTextureFrameAvailableListener listener;
    private OnTextureFrameAvailableListener pendingListener;
    private boolean hasPendingTexture;
    private volatile boolean isTextureInUse;
    private boolean isQuitting;

    // Set on the handler thread when the listener set by startListening() takes over.
    private final Runnable setListenerRunnable = new Runnable() {
        @Override
        public void run() {
            AlivcLog.d(TAG, "Setting listener to " + pendingListener);
            listener = pendingListener;
            pendingListener = null;
            // A frame that arrived with no listener belongs to an earlier session: it is latched
            // and dropped, since the SurfaceTexture sends no new frame until it is latched.
            if (hasPendingTexture) {
                updateTexImage();
                hasPendingTexture = false;
            }
        }
    };

    /** For subclasses, which build their own state. */
    protected SurfaceTextureHelper() {
    }

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler) {
        this.handler = handler;
        bindContext(sharedContext, false);
        createSurfaceTexture();
    }

    /** Makes a context current on the handler thread: sharedContext itself, or a new pbuffer one. */
    private void bindContext(EglBase.Context sharedContext, boolean bind) {
        if (bind) {
            // With bind set, the shared context itself is made current and stored, and
            // releaseContext() later releases it.
            sharedContext.bindCurrentContext();
            boundContext = sharedContext;
            return;
        }
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
        try {
            eglBase.makeCurrentWithNOSurface();
        } catch (RuntimeException e) {
            // The new context is released before rethrowing, so a failed bind leaves no context
            // behind.
            eglBase.release();
            eglBase = null;
            throw e;
        }
    }

    private void releaseContext() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (boundContext != null) {
            boundContext.release();
            boundContext = null;
        }
    }

    private void createSurfaceTexture() {
        oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Frame callbacks are posted to handler, so they run on the thread that owns the flags
        // below.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                hasPendingTexture = true;
                tryDeliverTextureFrame();
            }
        }, handler);
    }

    /** Hands the pending frame to the listener, unless the last one is still in use. */
    protected void tryDeliverTextureFrame() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        if (isQuitting || !hasPendingTexture || isTextureInUse || listener == null) {
            return;
        }
        // Marked in use before the callback. Only returnTextureFrame() clears the flag, which lets
        // the next frame through.
        isTextureInUse = true;
        hasPendingTexture = false;

        // The transform matrix and timestamp belong to the frame just latched, so they are read
        // after updateTexImage.
        updateTexImage();
        final float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        final long timestampNs = surfaceTexture.getTimestamp();
        listener.onTextureFrameAvailable(oesTextureId, transformMatrix, timestampNs);
    }

    private void updateTexImage() {
        updateTexLock.lock();
        try {
            surfaceTexture.updateTexImage();
        } catch (RuntimeException ex) {
            AlivcLog.i(TAG, "update texture ex:" + ex);
        } finally {
            updateTexLock.unlock();
        }
    }

    /** Sets the SurfaceTexture's buffer size, on the handler thread in order with the frames. */
    public void updateTextureSize(final int newWidth, final int newHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the handler thread, ordered with frame callbacks already queued.
                surfaceTexture.setDefaultBufferSize(newWidth, newHeight);
            }
        });
    }

    /**
     * Frees the texture, the SurfaceTexture and the EGL context and ends the thread. Runs on the
     * handler thread once dispose() was called and no frame is in use.
     */
    protected void release() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        // Release happens only after dispose() set isQuitting and while no frame is held.
        if (isTextureInUse || !isQuitting) {
            throw new IllegalStateException("Unexpected release.");
        }
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
        updateTexLock.lock();
        try {
            // The flag is set and the texture deleted under the lock, so a holder of
            // lockBeforeUseTexture() never sees the texture vanish mid-use.
            isTextureReleased = true;
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            surfaceTexture.release();
        } finally {
            updateTexLock.unlock();
        }
        releaseContext();
        // After the looper quits, later posts to handler are refused.
        handler.getLooper().quit();
    }

    /**
     * Frames go to listener from now on. A listener already set is removed first, so frames never
     * go to two listeners.
     */
    public void startListening(final OnTextureFrameAvailableListener listener) {
        if (this.listener != null || pendingListener != null) {
            // stopListening() waits on the handler thread until the old listener is cleared.
            stopListening();
        }
        pendingListener = listener;
        // The new listener takes over on the handler thread, after tasks already queued there.
        handler.post(setListenerRunnable);
    }

    /** Once this returns, the listener gets no further frames. */
    public void stopListening() {
        AlivcLog.d(TAG, "stopListening()");
        // A startListening() whose runnable has not run yet is cancelled.
        handler.removeCallbacks(setListenerRunnable);
        // The task runs ahead of queued frames and is waited for, so no callback reaches the old
        // listener once this returns.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                listener = null;
                pendingListener = null;
            }
        });
    }

    /** The SurfaceTexture to hand to a producer. */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** Always true: without a texture pool every frame updates the one texture. */
    public boolean isNeedUpdateTexture() {
        return true;
    }

    /** This helper keeps no texture pool. */
    public boolean isRenderCacheMode() {
        return false;
    }

    /** The handler of the helper's thread, where frames are delivered. */
    public Handler getHandler() {
        return handler;
    }

    /** Gives back the frame last delivered; the next pending one, if any, is delivered then. */
    public void returnTextureFrame() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared on the handler thread, in order with the frame callbacks.
                isTextureInUse = false;
                if (isQuitting) {
                    // dispose() came while this frame was held, so the release it deferred happens
                    // now.
                    release();
                } else {
                    tryDeliverTextureFrame();
                }
            }
        });
    }

    /**
     * Stops delivery; everything is freed and the thread ends now, or when the frame in use is
     * returned.
     */
    public void dispose() {
        // When the looper has already quit, the task is not run and this returns at once.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                isQuitting = true;
                if (!isTextureInUse) {
                    release();
                }
            }
        });
    }

    /**
     * Replaces the EGL context: sharedContext itself when bindContext is true, else a new pbuffer
     * context shared with it. The texture and SurfaceTexture are made anew, so producers must take
     * the new getSurfaceTexture(). Returns false when the new context cannot be made current.
     */
    public boolean resetEglContext(final EglBase.Context sharedContext, final boolean bindContext) {
        AlivcLog.i(TAG, "reset eglcontext to:" + sharedContext);
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (yuvConverter != null) {
                    yuvConverter.release();
                    yuvConverter = null;
                }
                // The texture and SurfaceTexture belong to the old context, so they are freed
                // before it is released.
                GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                surfaceTexture.release();
                releaseContext();
                try {
                    bindContext(sharedContext, bindContext);
                } catch (RuntimeException e) {
                    AlivcLog.i(TAG, "reset eglcontext failed:" + e.getMessage());
                    return false;
                }
                // Frames of the old SurfaceTexture are gone, and a frame still held by the
                // listener no longer blocks delivery.
                hasPendingTexture = false;
                isTextureInUse = false;
                createSurfaceTexture();
                AlivcLog.i(TAG, "reset eglcontext success!");
                return true;
            }
        });
    }

    /**
     * Converts textureId (textureType is its GL target) into I420 in buf on the helper's thread;
     * see YuvConverter for the layout.
     */
    public void textureToYUV(final ByteBuffer buf, final int width, final int height, final int stride,
                             final int textureId, final int textureType, final float[] transformMatrix) {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                // The converter's shader depends on the texture target, so it is rebuilt when the
                // type changes.
                if (yuvConverter != null && textureType != yuvTextureType) {
                    yuvConverter.release();
                    yuvConverter = null;
                }
                if (yuvConverter == null) {
                    yuvConverter = new YuvConverter(textureType);
                    yuvTextureType = textureType;
                }
                // The conversion never overlaps updateTexImage or deletion of the texture.
                updateTexLock.lock();
                try {
                    yuvConverter.convert(buf, width, height, stride, textureId, textureType, transformMatrix);
                } finally {
                    updateTexLock.unlock();
                }
            }
        });
    }

    /** Keeps the texture from being latched or deleted until unlockAfterUseTexture(). */
    public void lockBeforeUseTexture() {
        // This is a ReentrantLock, so the same thread must unlock it. While it is held, the
        // handler thread blocks in updateTexImage, and delivery stops with it.
        updateTexLock.lock();
    }

    public void unlockAfterUseTexture() {
        updateTexLock.unlock();
    }

    /** True once release() deleted the texture. */
    public boolean checkTextureIsReleased() {
        return isTextureReleased;
    }
}
