/*
 * Connects a SurfaceView or TextureView to a native render handle and reports each surface
 * lifecycle event (created, changed, destroyed) to native code, while tracking the current Surface
 * and its size. All state changes and native calls run under one lock and are skipped once the
 * adapter is detached. For a TextureView the adapter takes the view's single listener slot, passes
 * every callback on to the listener that was there before, and puts that listener back on detach.
 * Surfaces built from a SurfaceTexture are created and released here; a SurfaceView's surface
 * belongs to its holder, so the adapter only drops its reference.
 */
package com.alibaba.aoq.clientsdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * 用于将{@link SurfaceView}或{@link TextureView}绑定到AOQ引擎渲染管线。
 *
 * <p>实例通过{@link #attach(View)}创建，持有视图的弱引用。
 */
final class AoqRenderViewAdapter implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    /**
     * Held weakly so the adapter does not keep the view alive; getSourceView and detach may see
     * null once the view is collected.
     */
    @NonNull
    private final WeakReference<View> sourceViewRef;

    /**
     * Guards mNative, mSurface, the size fields and detached, so detach and setNative cannot
     * interleave with a surface callback halfway through.
     */
    @NonNull
    private final Object nativeLock = new Object();
    /**
     * Passed as the first argument to every native notify call; 0 means no handle, and detach
     * resets it to 0.
     */
    private long mNative;

    /**
     * For a SurfaceView this is the holder's surface; for a TextureView it is a Surface this class
     * builds around the SurfaceTexture and must release itself.
     */
    @Nullable
    private Surface mSurface;

    private int mWidth;

    private int mHeight;

    /**
     * One-way flag: nothing here sets it back to false, so a detached adapter stays inert and a
     * new one must be created through attach.
     */
    private boolean detached;

    /**
     * The listener the TextureView had before attach; each TextureView callback is forwarded to it
     * after this adapter's own handling.
     */
    @Nullable
    private TextureView.SurfaceTextureListener originalTextureListener;

    private AoqRenderViewAdapter(@NonNull View sourceView) {
        this.sourceViewRef = new WeakReference<>(sourceView);
    }

    /**
     * 创建适配器并立即绑定到指定视图。
     */
    @NonNull
    static AoqRenderViewAdapter attach(@NonNull View view) {
        // The constructor only stores the weak reference; attachToView must run before the adapter
        // sees any surface events.
        AoqRenderViewAdapter adapter = new AoqRenderViewAdapter(view);
        adapter.attachToView(view);
        return adapter;
    }

    @Nullable
    View getSourceView() {
        return sourceViewRef.get();
    }

    void detach() {
        synchronized (nativeLock) {
            // Makes detach idempotent, so a second call does not notify native code or release the
            // surface again.
            if (detached) {
                return;
            }
            detached = true;
            // Native code is told the surface is gone while it is still valid, before the Surface
            // is released or dropped below.
            if (mNative != 0 && mSurface != null) {
                nativeNotifySurfaceDestroyed(mNative, mSurface);
            }
            mNative = 0;
            View sourceView = sourceViewRef.get();
            if (sourceView instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) sourceView;
                // Unregisters so the holder stops delivering surfaceCreated, surfaceChanged and
                // surfaceDestroyed to this adapter.
                surfaceView.getHolder().removeCallback(this);
                mSurface = null;
            } else if (sourceView instanceof TextureView) {
                TextureView textureView = (TextureView) sourceView;
                // Restores the earlier listener only if this adapter still owns the slot, so a
                // listener the app installed later is not overwritten.
                if (textureView.getSurfaceTextureListener() == this) {
                    textureView.setSurfaceTextureListener(originalTextureListener);
                }
                if (mSurface != null) {
                    // This Surface was created from the SurfaceTexture by this class, so releasing
                    // it here is this class's job.
                    mSurface.release();
                    mSurface = null;
                }
            } else {
                // Also reached when the view has already been collected, in which case the surface
                // is released whatever its origin.
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
            }
            mWidth = 0;
            mHeight = 0;
        }
    }

    private void attachToView(@NonNull View sourceView) {
        // A SurfaceView's current surface and size are captured right away; surfaceCreated and
        // surfaceChanged replace them later.
        if (sourceView instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) sourceView;
            SurfaceHolder holder = surfaceView.getHolder();
            mSurface = holder.getSurface();
            mWidth = sourceView.getWidth();
            mHeight = sourceView.getHeight();

            holder.addCallback(this);
        } else {
            TextureView textureView = (TextureView) sourceView;
            // Saved before setSurfaceTextureListener(this) replaces it, so callbacks can be
            // chained and detach can restore it.
            originalTextureListener = textureView.getSurfaceTextureListener();
            // A TextureView that is already available will not raise onSurfaceTextureAvailable for
            // this listener, so the Surface is built here instead.
            if (textureView.isAvailable()) {
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    mSurface = new Surface(surfaceTexture);
                    mWidth = textureView.getWidth();
                    mHeight = textureView.getHeight();
                }
            }
            textureView.setSurfaceTextureListener(this);
        }
    }

    private void setNative(long nativeHandle) {
        synchronized (nativeLock) {
            // After detach only 0 is accepted, so a live handle can never be attached to an inert
            // adapter.
            if (detached && nativeHandle != 0) {
                return;
            }
            mNative = nativeHandle;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            // The holder's surface is read again because the one captured in attachToView may be
            // outdated.
            mSurface = holder.getSurface();
            nativeNotifySurfaceCreated(mNative, mSurface);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            mSurface = holder.getSurface();
            // Size is stored before the native call so the fields match what native code was just
            // told.
            mWidth = width;
            mHeight = height;
            nativeNotifySurfaceChanged(mNative, mSurface, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            // The reference is dropped but not released, because the SurfaceHolder owns this
            // surface.
            nativeNotifySurfaceDestroyed(mNative, mSurface);
            mSurface = null;
            mWidth = 0;
            mHeight = 0;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (nativeLock) {
            if (!detached) {
                // Native code gets a created and then a changed event, so it learns the surface
                // and its size in one pass.
                mSurface = new Surface(surfaceTexture);
                mWidth = width;
                mHeight = height;
                nativeNotifySurfaceCreated(mNative, mSurface);
                nativeNotifySurfaceChanged(mNative, mSurface, width, height);
            }
        }
        // The chained listener runs outside the lock, so app code never executes while nativeLock
        // is held.
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (nativeLock) {
            if (!detached) {
                mWidth = width;
                mHeight = height;
                nativeNotifySurfaceChanged(mNative, mSurface, width, height);
            }
        }
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        synchronized (nativeLock) {
            if (!detached) {
                nativeNotifySurfaceDestroyed(mNative, mSurface);
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                mWidth = 0;
                mHeight = 0;
            }
        }
        // Returns true (let the TextureView release the SurfaceTexture) when there is no earlier
        // listener; otherwise that listener decides.
        return originalTextureListener == null
                || originalTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        // Nothing is sent to native code per frame; the update is only passed through.
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    /**
     * Called with whatever mNative holds at the moment, which can be 0 if no handle was set.
     */
    private static native void nativeNotifySurfaceCreated(long handle, Surface surface);

    private static native void nativeNotifySurfaceChanged(long handle, Surface surface, int width, int height);

    private static native void nativeNotifySurfaceDestroyed(long handle, Surface surface);
}
