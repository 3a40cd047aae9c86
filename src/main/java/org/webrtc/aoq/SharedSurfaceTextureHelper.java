/*
 * Shares one HandlerThread and one EGL context among all SurfaceTexture helpers created with the
 * same thread name, and turns frames from each helper's external OES texture into listener
 * callbacks. create finds or starts the named thread under a static lock, reference-counts it, and
 * builds the helper synchronously on that thread; frame-available callbacks then run
 * tryDeliverTextureFrame there. Once more than eight helpers are alive, newly built helpers copy
 * each frame into one of two pooled 2D textures, and returnTextureFrame recycles those copies in
 * delivery order. dispose and returnTextureFrame decide together when release deletes the GL
 * objects, and the last release on a thread quits its looper. updateTexLock orders native texture
 * use against texture updates, conversion and deletion.
 */
package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

/**
 * A SurfaceTextureHelper whose handler thread and GL context may be shared by several instances
 * with the same thread name.
 */
@CalledByNative
public class SharedSurfaceTextureHelper extends SurfaceTextureHelper {
    private static final String TAG = "SharedSurfaceTextureHelper";

    /**
     * Guards the find-and-reference step in create and the removal in removeHandlerFromMap, so a
     * handler cannot be reused while it is being taken out of the map.
     */
    private static final Object sLock = new Object();
    /**
     * Thread name to its shared handler; an entry is removed only when that handler's reference
     * count drops to zero.
     */
    private static ConcurrentHashMap<String, SharedHandler> contextHandlerMap = new ConcurrentHashMap<>();
    /**
     * Runs on the handler thread whenever a frame arrives, a texture is returned or a listener is
     * set, and hands at most one frame to the listener per call.
     */
    @Override
    protected void tryDeliverTextureFrame() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        // Any blocked case leaves hasPendingTexture set, so the frame is delivered later by
        // returnTextureFrame once the texture is free.
        if (isQuitting || !hasPendingTexture || listener == null || isTextureInUse) {
            return;
        }
        // Marking the texture in use before updateTexImage keeps a later frame from overwriting
        // the OES image while the consumer still reads it.
        isTextureInUse = true;
        hasPendingTexture = false;

        updateTexImage();

        final float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);

        int toRenderTextureId = oesTextureId;
        // In cache mode the OES image is copied out, so the SurfaceTexture may take the next frame
        // at once while the consumer reads the copy; mTextureCachePool is null after release.
        if (isRenderCacheMode() && mTextureCachePool != null) {

            // 缓存模式不需要锁定使用的纹理了
            isTextureInUse = false;

            // The copy is drawn without a transform; the SurfaceTexture's own matrix is still what
            // goes to the listener for either texture.
            float[] identityMatrix = new float[]{1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1};

            // With a pool of two, frames 1 and 2 go to copies A and B, so the wait list is [A, B];
            // frame 3 finds no idle texture, gets the OES id back and locks the OES texture until
            // a return.
            toRenderTextureId = mTextureCachePool.backupTexture(oesTextureId, identityMatrix);
            // 后续需要监视该纹理的渲染完成情况
            if (toRenderTextureId != oesTextureId) {
                mWaitRenderFinishedTextureList.add(toRenderTextureId);
            } else { // 缓存池中没有空闲的纹理(系统繁忙直接渲染 OES纹理)
                isTextureInUse = true;
            }
        }

        // 通过纹理id可以知道是否是OES纹理
        boolean isOesTexture = (toRenderTextureId == oesTextureId);
        // 提供采样矩阵,因为和parent不是同一线程, 不可以保持锁在调用方一直用着(需要在线程1调用lock, 线程2
        // unlock), 所以texture在
        // 渲染完成后使用returnTextureFrame来释放锁. timestamp也需要传出去.拿了timestamp就知道了这一帧的纹理id和采样矩阵.
        long timestampNs = surfaceTexture.getTimestamp();
        // The timestamp goes out with the texture id and matrix so the consumer can pair them with
        // this frame.
        listener.onTexture2DFrameAvailable(toRenderTextureId, isOesTexture, transformMatrix, timestampNs);
    }

    /**
     * Posted with this helper as token, so resetEglContext can drop it; the pool only records the
     * new size, and each copy texture is reallocated on its next use in readyCopier.
     */
    @Override
    public void updateTextureSize(final int newWidth, final int newHeight) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                surfaceTexture.setDefaultBufferSize(newWidth, newHeight);
                if (mTextureCachePool != null) {
                    mTextureCachePool.updateTextureSize(newWidth, newHeight);
                }
            }
        }, this, SystemClock.uptimeMillis());
    }

    /**
     * Deletes this helper's GL objects on its handler thread and then drops its reference on the
     * shared handler, which quits the looper when this was the last helper there.
     */
    @Override
    protected void release() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        // Only reachable after dispose has set isQuitting and the consumer has returned the
        // texture.
        if (isTextureInUse || !isQuitting) {
            throw new IllegalStateException("Unexpected release.");
        }
        if (yuvConverter != null) {
            yuvConverter.release();
        }
        // sGlobalRefCount is changed here and in the constructor, each on its own helper's handler
        // thread; it is atomic, since helpers on different threads can change it at the same time.
        sGlobalRefCount.decrementAndGet();
        // Holding updateTexLock here means a native caller inside lockBeforeUseTexture finishes
        // first, and any later locker sees isTextureReleased set before it touches the texture.
        try {
            updateTexLock.lock();
            isTextureReleased = true;
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            surfaceTexture.release();
            if (mTextureCachePool != null) {
                mTextureCachePool.clear();
                mTextureCachePool = null;
            }
        } finally {
            updateTexLock.unlock();
        }
        // Must come last: it may quit the looper and release the EGL context these deletions need.
        handler.removeRefInstance(this);
    }

    /**
     * Minimal object pool: acquire may yield null, and release reports whether the instance was
     * taken back.
     */
    public interface Pool<T> {
        public T acquire();

        public boolean release(T instance);
    }

    /**
     * Bounded FIFO pool on a LinkedBlockingQueue; acquire never waits, while isIdleTextureNow and
     * release wait briefly.
     */
    class SimpleQueuePool<T> implements Pool<T> {
        private static final int DEFAULT_ACQUIRE_TIMEOUT = 3; // 3ms
        private static final int DEFAULT_RELEASE_TIMEOUT = 2; // 2ms

        private final LinkedBlockingQueue<T> mPool;

        public SimpleQueuePool(int maxSize) {
            mPool = new LinkedBlockingQueue<T>(maxSize);
        }

        // 限时取出一个元素后立即放回, 只用于判断池中是否有空闲元素
        public boolean isIdleTextureNow() {
            // Waits up to 3 ms for an entry; an interruption counts as no idle entry.
            T ret;
            try {
                ret = mPool.poll(DEFAULT_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (ret == null) {
                    return false;
                }
                mPool.put(ret);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }

        public void clear() {
            mPool.clear();
        }

        /**
         * Returns null at once when the queue is empty.
         */
        @Override
        public T acquire() {
            T ret = null;
            if (mPool.size() > 0) {
                ret = mPool.poll();
            }
            return ret;
        }

        /**
         * The duplicate check compares by reference; a full queue makes offer fail after 2 ms, and
         * the method then returns false.
         */
        @Override
        public boolean release(T instance) {
            // 防止重复归还
            if (isInPool(instance)) {
                return false;
            }
            try {
                return mPool.offer(instance, DEFAULT_RELEASE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }

        private boolean isInPool(T instance) {
            for (T entry : mPool) {
                if (entry == instance) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fixed set of GL_TEXTURE_2D textures that receive OES frame copies; an id sits in the queue
     * only while no rendering of it is outstanding.
     */
    class SimpleTexturePool {
        /**
         * Every texture ever created, kept so clear can delete them whether or not they are idle.
         */
        private ArrayList<Integer> mTextureHistoryList = new ArrayList<>();
        // 我们定义为使用我们定义的Queue来管理释放回收纹理
        // 防止在不同线程之间的释放回收导致问题
        private SimpleQueuePool<Integer> mTextureQueuePool;
        private int mMaxCount = 0;
        // 记录每个缓存纹理当前分配的尺寸
        private ConcurrentHashMap<Integer, Size> mTextureSizeStatus = new ConcurrentHashMap<>();
        /**
         * Size the next copy should have; it stays 0 until updateTextureSize is called.
         */
        int targetWidth;
        int targetHeight;

        public SimpleTexturePool(int maxCount) {
            mMaxCount = maxCount;
            mTextureQueuePool = new SimpleQueuePool<>(mMaxCount);
        }

        /**
         * Needs a current GL context, so it runs in the constructor on the handler thread.
         */
        public void buildTexturePool() {
            for (int i = 0; i < mMaxCount; ++i) {
                int textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
                mTextureHistoryList.add(textureId);
                mTextureQueuePool.release(textureId);
            }
        }

        public void updateTextureSize(final int newWidth, final int newHeight) {
            targetWidth = newWidth;
            targetHeight = newHeight;
        }

        public boolean isIdleTexture() {
            return mTextureQueuePool.isIdleTextureNow();
        }

        public void cacheTexture(int idleTextureId) {
            mTextureQueuePool.release(idleTextureId);
        }

        // 取出一个空闲纹理, 没有时返回0
        public int getIdleTexture() {
            // 0 is safe as "none" because OpenGL never hands out 0 as a texture name.
            Integer idleTextureId = mTextureQueuePool.acquire();
            return idleTextureId != null ? idleTextureId : 0;
        }

        GlUtil.OESTo2DTextureCopier copier = null;

        /**
         * Creates the copier on first use and reallocates the target only when its recorded size
         * differs; e.g. a texture last allocated at 640x360 gets new 1280x720 RGBA storage once
         * the target becomes 1280x720.
         */
        private void readyCopier(int idleTextureId) {
            int texWidth = targetWidth;
            int texHeight = targetHeight;

            if (copier == null) {
                copier = new GlUtil.OESTo2DTextureCopier();
                copier.init(texWidth, texHeight);
            }
            Size curTexSize = mTextureSizeStatus.get(idleTextureId);
            // 分辨率变化了才会更新尺寸
            if (curTexSize == null || curTexSize.getWidth() != texWidth || curTexSize.getHeight() != texHeight) {
                copier.updateViewSize(texWidth, texHeight);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, idleTextureId);
                // Passing null allocates storage without uploading pixels; the copy fills it.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                                    texWidth, texHeight, 0, GLES20.GL_RGBA,
                                    GLES20.GL_UNSIGNED_BYTE, null);
                mTextureSizeStatus.remove(idleTextureId);
                mTextureSizeStatus.put(idleTextureId, new Size(texWidth, texHeight));
            }
        }

        /**
         * Returns the copy's id, or originTextureId when no texture is idle or the copy fails;
         * callers detect a copy by comparing the result with the original id.
         */
        public int backupTexture(int originTextureId, float[] texMatrix) {
            int idleTextureId = getIdleTexture();
            if (idleTextureId <= 0) {
                return originTextureId;
            }

            readyCopier(idleTextureId);
            boolean ret = copier.copy(originTextureId, idleTextureId, texMatrix);

            // 出错拷贝失败要主动放回队列中
            if (!ret)  {
                cacheTexture(idleTextureId);
            }
            // 切换渲染纹理配置参数
            return ret ? idleTextureId: originTextureId;
        }

        /**
         * Deletes every created texture, including copies still being rendered.
         */
        public void clear() {
            for (int textureId : mTextureHistoryList) {
                int[] textures = {textureId};
                GLES20.glDeleteTextures(1, textures, 0);
            }
            mTextureHistoryList.clear();
            mTextureQueuePool.clear();
            if (copier != null) {
                copier.release();
                copier = null;
            }
        }
    }

    /**
     * isOesTexture tells the consumer whether textureId is the external OES texture or a plain 2D
     * copy.
     */
    public interface OnTexture2DFrameAvailableListener {
        void onTexture2DFrameAvailable(int textureId, boolean isOesTexture, float[] transformMatrix, long timestampNs);
    }

    /**
     * Handler for one shared thread: owns the EGL context made current there and counts the
     * helpers using it.
     */
    private static final class SharedHandler extends Handler {
        public SharedHandler(Looper looper) {
            super(looper);
        }

        private EglBase.Context bindEglBaseContext;
        private EglBase eglBase;
        /**
         * Set only after a bind succeeds; later helpers on the thread skip binding when it is
         * true.
         */
        private boolean mHadThisThreadBindGLContext = false;
        private final HashSet<Object> mRefObjs = new HashSet<Object>();

        /**
         * Starts at 1 for the helper that causes the thread to be created; each reuse in create
         * adds one.
         */
        private final AtomicInteger mRefCount = new AtomicInteger(1);

        /**
         * Either makes the caller's context current on this thread or creates a pbuffer-config
         * EglBase sharing it; any earlier one of the same kind is released first.
         */
        public void bindedGLContext(EglBase.Context sharedContext, boolean bindContext) {
            // 直接绑定传入的上下文, 或者基于共享上下文创建 pbuffer 的 EglBase
            if (bindContext) {
                if (bindEglBaseContext != null) {
                    bindEglBaseContext.release();
                }
                sharedContext.bindCurrentContext();
                bindEglBaseContext = sharedContext;
            } else {
                if (eglBase != null) {
                    eglBase.release();
                }
                // On failure the new EglBase is released and the exception rethrown, so the thread
                // stays unbound.
                eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
                try {
                    eglBase.makeCurrentWithNOSurface();
                } catch (RuntimeException e) {
                    if (eglBase != null) {
                        eglBase.release();
                        eglBase = null;
                    }
                    throw e;
                }
            }
            mHadThisThreadBindGLContext = true;
        }

        public boolean isBindedGLContext() {
            return mHadThisThreadBindGLContext;
        }

        public void addRefInstance(Object o) {
            mRefObjs.add(o);
        }

        /**
         * Only a registered instance decrements the count, so a helper removed twice, e.g. after a
         * failed context reset and a later release, is counted once.
         */
        public void removeRefInstance(Object o) {
            if (mRefObjs.contains(o)) {
                mRefObjs.remove(o);
                releaseRefCount();
            }
        }

        /**
         * Increments only while the count is above zero; e.g. a count of 0 skips the loop, cur
         * stays 0 and false is returned, so create starts a new thread instead of reviving a
         * quitting one.
         */
        public boolean addRefCount() {
            int cur = mRefCount.get();
            while (cur > 0) {
                if (mRefCount.compareAndSet(cur, cur + 1)) {
                    break;
                }
                cur = mRefCount.get();
            }
            return cur != 0;
        }

        /**
         * The count reaching zero means no helper uses this thread any more.
         */
        private void releaseRefCount() {
            if (mRefCount.decrementAndGet() == 0) {
                quitLooper();
            }
        }

        /**
         * Runs on the thread that dropped the last reference; queued messages are discarded once
         * the looper quits.
         */
        private void quitLooper() {
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            if (bindEglBaseContext != null) {
                bindEglBaseContext.release();
                bindEglBaseContext = null;
            }

            mHadThisThreadBindGLContext = false;
            // 移除
            removeHandlerFromMap(SharedHandler.this);
            getLooper().quit();
        }
    }

    /**
     * Searches by handler identity rather than name, so a newer handler already stored under the
     * same name is left in place.
     */
    private static void removeHandlerFromMap(SharedHandler handler) {
        synchronized (sLock) {
            String key = null;
            for (Map.Entry<String, SharedHandler> entry : contextHandlerMap.entrySet()) {
                if (entry.getValue() == handler) {
                    key = entry.getKey();
                    break;
                }
            }
            if (key != null) {
                contextHandlerMap.remove(key);
            }
        }
    }

    /**
     * Uses an empty ssrc and the pbuffer path (bindContext false).
     */
    public static SharedSurfaceTextureHelper create(final String threadName, EglBase.Context sharedContext) {
        return create(threadName, "", sharedContext, false);
    }

    /**
     * Live helpers across all threads; compared with 8 in the constructor to choose cache mode.
     */
    private static final AtomicInteger sGlobalRefCount = new AtomicInteger(0);

    /**
     * Builds the helper on the shared thread and waits for it; returns null when construction
     * throws.
     */
    @CalledByNative
    public static SharedSurfaceTextureHelper create(final String threadName, final String ssrc,
                                                    final EglBase.Context sharedContext, final boolean bindContext) {
        final SharedHandler handler;
        synchronized (sLock) {
            SharedHandler foundHandler = null;
            if (contextHandlerMap.containsKey(threadName)) {
                foundHandler = contextHandlerMap.get(threadName);
                // A handler whose count already reached zero is discarded and replaced by a fresh
                // thread under the same name.
                if (foundHandler != null && !foundHandler.addRefCount()) {
                    foundHandler = null;
                }
            }
            if (foundHandler == null) {
                final HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_VIDEO);
                thread.start();
                foundHandler = new SharedHandler(thread.getLooper());
                contextHandlerMap.put(threadName, foundHandler);
            }
            handler = foundHandler;
        }
        // Running at the front of the queue builds the helper before tasks already queued for
        // other helpers on the thread.
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<SharedSurfaceTextureHelper>() {
            @Override
            public SharedSurfaceTextureHelper call() {
                SharedSurfaceTextureHelper surfaceTextureHelper = null;
                try {
                    surfaceTextureHelper = new SharedSurfaceTextureHelper(sharedContext, handler, bindContext, ssrc);
                } catch (RuntimeException r) {
                    AlivcLog.e(TAG, threadName + " create failure:" + r.getMessage());
                }
                return surfaceTextureHelper;
            }
        });
    }

    private final SharedHandler handler;
    private int oesTextureId;
    private SurfaceTexture surfaceTexture;

    private YuvConverter yuvConverter;
    /**
     * Shared between the handler thread and native callers through lockBeforeUseTexture;
     * ReentrantLock lets the same thread take it again.
     */
    private ReentrantLock updateTexLock = new ReentrantLock();

    private OnTexture2DFrameAvailableListener listener;
    // pendingListener is set in startListening() and the runnable is posted to the handler thread.
    final Runnable setListenerRunnable = new Runnable() {
        @Override
        public void run() {
            AlivcLog.d(TAG, "Setting listener to " + pendingListener);
            listener = pendingListener;
            pendingListener = null;
            // If a texture is pending, consume it now.
            if (hasPendingTexture) {
                // A frame that arrived before any listener is consumed without delivery so the
                // SurfaceTexture can take the next one.
                updateTexImage();
                hasPendingTexture = false;
            }
        }
    };

    private boolean hasPendingTexture = false;
    // This should only be accessed on the SurfaceTextureHelper thread so do not need synchronize.
    private volatile boolean isTextureInUse = false;
    /**
     * Set by dispose; returnTextureFrame then releases instead of delivering.
     */
    private boolean isQuitting = false;
    private OnTexture2DFrameAvailableListener pendingListener;
    /**
     * Texture type the current yuvConverter was built for.
     */
    public volatile int mTextureType = 0;
    public String mBindSSRC = "";
    // 实例数超过8个时启用渲染缓存模式
    private boolean mIsRenderCacheMode = false;
    // 渲染缓存池(当某个纹理渲染完成之前， 不能添加到待渲染队列)
    private SimpleTexturePool mTextureCachePool;
    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener;
    /**
     * Copies handed to the listener and not yet returned, oldest first; returns are matched to
     * them in that order.
     */
    private ArrayList<Integer> mWaitRenderFinishedTextureList = new ArrayList<>();

    /**
     * Construct a new SurfaceTextureHelper sharing OpenGL resources with `sharedContext` on the given
     * shared handler thread. Throws if the GL context cannot be bound.
     */
    protected SharedSurfaceTextureHelper(EglBase.Context sharedContext, Handler handler, boolean bindContext, String ssrc) {
        mBindSSRC = ssrc;
        this.handler = (SharedHandler) handler;
        // Registered before binding so a bind failure can unregister this instance and drop the
        // handler's count.
        this.handler.addRefInstance(this);
        if (!this.handler.isBindedGLContext()) {
            try {
                this.handler.bindedGLContext(sharedContext, bindContext);
            } catch (Exception e) {
                // 如果绑定失败则弹出该实例的引用
                this.handler.removeRefInstance(this);
                throw e;
            }
        }
        // Decided once per helper; e.g. the ninth live helper sees 9 and uses cache mode, while
        // the first eight keep direct OES delivery.
        mIsRenderCacheMode = sGlobalRefCount.incrementAndGet() > 8;
        oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Without a handler argument, SurfaceTexture posts this callback to the creating thread's
        // looper, which is the handler thread that tryDeliverTextureFrame requires.
        surfaceTexture.setOnFrameAvailableListener(
                new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        hasPendingTexture = true;
                        tryDeliverTextureFrame();
                    }
                });
        // 默认最大的缓存纹理的数量
        if (isRenderCacheMode()) {
            // Built while the shared context is current on this thread.
            mTextureCachePool = new SimpleTexturePool(2);
            mTextureCachePool.buildTexturePool();
        }
    }

    /**
     * Start to stream textures to the given `listener`.
     * <p>
     * 在设置这个新listener的时候， 前一个listener主动置废呀
     */
    @Override
    public void startListening(final SurfaceTextureHelper.OnTextureFrameAvailableListener listener) {
        // Replacing a listener clears the old one synchronously first, so it gets no frames after
        // this call.
        if (this.listener != null || pendingListener != null) {
            stopListening();
        }
        pendingListener = listener;
        // The listener is installed on the handler thread, so the change is ordered with frame
        // delivery.
        handler.postAtTime(setListenerRunnable, this, SystemClock.uptimeMillis());
    }

    /**
     * Stop listening. The listener set in startListening() is guaranteed to not receive any more
     * onTextureFrameAvailable() callbacks after this function returns.
     */
    @Override
    public void stopListening() {
        AlivcLog.d(TAG, "stopListening()");
        // Removing a not-yet-run set task keeps a pending listener from being installed after the
        // synchronous clear that follows.
        handler.removeCallbacks(setListenerRunnable);
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                listener = null;
                pendingListener = null;
            }
        });
    }

    /**
     * Retrieve the underlying SurfaceTexture. The SurfaceTexture should be passed in to a video
     * producer such as a camera or decoder.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public boolean isNeedUpdateTexture() {
        // Outside cache mode, or after release has cleared the pool, the answer is always true; in
        // cache mode it may wait up to 3 ms probing for an idle copy.
        boolean ret = true;
        // 缓存模式下判断是否有空闲纹理
        if (mTextureCachePool != null) {
            ret = mTextureCachePool.isIdleTexture();
        }
        return ret;
    }

    @Override
    public boolean isRenderCacheMode() {
        return mIsRenderCacheMode;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Call this when the delivered texture frame has been rendered. Releases the helper if it is
     * quitting, otherwise returns the cached texture to the pool and tries to deliver the next frame.
     */
    @Override
    @CalledByNative
    public void returnTextureFrame() {
        // surfaceTexture 是可安全访问的.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Frees the OES texture for the next frame in either branch.
                isTextureInUse = false;
                if (isQuitting) {
                    // Each return takes back one copied frame; release runs once, when the last
                    // one is back.
                    if (mWaitRenderFinishedTextureList.size() > 0) {
                        // Release is deferred until every delivered copy has come back.
                        mWaitRenderFinishedTextureList.remove(0);
                    }
                    if (mWaitRenderFinishedTextureList.isEmpty() && !isTextureReleased) {
                        release();
                    }
                } else {
                    // 渲染完成解锁装入缓存队列
                    if (mWaitRenderFinishedTextureList.size() > 0 && mTextureCachePool != null) {
                        // The oldest waiting copy is considered rendered and made reusable before
                        // the next delivery, so that delivery may use it.
                        int renderFinishedTexture = mWaitRenderFinishedTextureList.remove(0);
                        // 渲染完成后， 我们才能加入缓存池
                        mTextureCachePool.cacheTexture(renderFinishedTexture);
                    }
                    // Delivers a frame that arrived while the texture was locked.
                    tryDeliverTextureFrame();
                }
            }
        }, this, SystemClock.uptimeMillis());
    }

    /**
     * Call dispose() to stop receiving frames. OpenGL resources are released and the handler is
     * stopped when the texture frame has been released.
     */
    @Override
    @CalledByNative
    public void dispose() {
        // SurfaceTexture 是可安全访问的, 但是哪些线程可以使用这些接口我现在没法保证.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                isQuitting = true;
                // If the texture or any copy is still with the consumer, release waits for
                // returnTextureFrame.
                if (!isTextureInUse && mWaitRenderFinishedTextureList.isEmpty()) {
                    release();
                }
            }
        });
    }

    @Override
    @CalledByNative
    public boolean resetEglContext(final EglBase.Context sharedContext, final boolean bindContext) {
        AlivcLog.i(TAG, "reset eglcontext to:" + sharedContext);
        // This helper's queued tasks (posted with it as token) are dropped so none of them touches
        // the texture or SurfaceTexture that is about to be deleted; other helpers' tasks stay.
        if (handler != null) { // 消息可以移除的，防止后续绑定线程绑定失败等操作将会损坏对应的纹理并且反复重生失败.
            handler.removeCallbacksAndMessages(this);
        }
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<Boolean>() {
           @Override
           public Boolean call() {
               // The old converter's GL objects belong to the context being replaced.
               if (yuvConverter != null) {
                   yuvConverter.release();
                   yuvConverter = null;
               }
               GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
               surfaceTexture.release();

               // 绑定不上上下文直接退出
               try {
                   // Rebinds the context for the whole shared thread, not only this helper.
                   handler.bindedGLContext(sharedContext, bindContext);
               } catch (RuntimeException e) {
                   // This helper becomes unusable; if it was the last one on the thread, the
                   // looper quits.
                   handler.removeRefInstance(SharedSurfaceTextureHelper.this);
                   AlivcLog.i(TAG, "reset eglcontext failed:" + e.getMessage());
                   return false;
               }

               // State restarts as if newly built; the listener and cache pool are kept.
               hasPendingTexture = false;
               isTextureInUse = false;
               isQuitting = false;
               oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
               surfaceTexture = new SurfaceTexture(oesTextureId);
               surfaceTexture.setOnFrameAvailableListener(
                       new SurfaceTexture.OnFrameAvailableListener() {
                           @Override
                           public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                               hasPendingTexture = true;
                               tryDeliverTextureFrame();
                           }
                       });
               AlivcLog.i(TAG, "reset eglcontext success!");
               return true;
           }
       });
    }

    @Override
    @CalledByNative
    public void textureToYUV(final ByteBuffer buf, final int width, final int height, final int stride, final int textureId,
                             final int textureType, final float[] transformMatrix) {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                // The converter is rebuilt only when the type changes; e.g. starting from
                // mTextureType 0, the first call with another type discards any old converter.
                if (textureType != mTextureType) {
                    if (yuvConverter != null) {
                        yuvConverter.release();
                        yuvConverter = null;
                    }
                    mTextureType = textureType;
                }
                if (yuvConverter == null) {
                    yuvConverter = new YuvConverter(textureType);
                }
                // Conversion waits while a native caller holds the texture lock.
                try {
                    updateTexLock.lock();

                    yuvConverter.convert(buf, width, height, stride,
                            textureId, textureType, transformMatrix);
                } finally {
                    updateTexLock.unlock();
                }
            }
        });
    }

    private void updateTexImage() {
        // SurfaceTexture 的状态锁定. 对外授权用的.
        updateTexLock.lock();
        try {
            // A failed update is logged and swallowed; delivery goes on with whatever image the
            // texture last held.
            surfaceTexture.updateTexImage();
        } catch (Exception ex) {
            // let update failed
            AlivcLog.i(TAG,  "update texture ex:" + ex.toString());
        } finally {
            updateTexLock.unlock();
        }
    }

    @Override
    @CalledByNative
    public void lockBeforeUseTexture() {
        // Must be paired with unlockAfterUseTexture on the same thread, since ReentrantLock
        // rejects an unlock from a thread that does not hold it.
        updateTexLock.lock();
    }

    @Override
    @CalledByNative
    public void unlockAfterUseTexture() {
        updateTexLock.unlock();
    }

    @Override
    @CalledByNative
    public boolean checkTextureIsReleased() {
        // Read while holding the texture lock, it tells whether release has already deleted the
        // texture; release sets it under that lock.
        return isTextureReleased;
    }
}
