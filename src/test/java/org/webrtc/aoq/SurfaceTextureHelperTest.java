/*
 * Robolectric tests of how SurfaceTextureHelper and SharedSurfaceTextureHelper hand frames out on
 * their handler thread. produceFrame fakes the frame-available event. drain waits until a
 * handler's queue has run, so a test can produce frames and then check what the helper thread did.
 * The tests cover one frame out at a time, stopping, and disposing with a frame still out. They
 * also cover shared helpers of one name using one thread until the last is disposed, resets that
 * fail or that run while other work is queued, and the copying mode a helper enters once many are
 * alive.
 */
package org.webrtc.aoq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Handler;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureHelperTest {

    // The helpers log through AlivcLog, which the engine's native library serves, as in the SDK.
    @Before
    public void createEngine() {
        AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
    }

    @After
    public void destroyEngine() {
        AoqClientEngine.destroy();
    }

    /** What the producer's buffer queue does on a device when a frame is queued. */
    public static void produceFrame(SurfaceTexture surfaceTexture) {
        // Calls SurfaceTexture's private static native callback by reflection, which makes the
        // texture notify its frame-available listener.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
    }

    /** Waits until everything queued on the handler so far has run. */
    public static void drain(Handler handler) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The posted task runs after every message queued before it. The 5 s bound fails the test
        // instead of hanging it.
        handler.post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void deliversOneFrameAtATimeUntilStoppedAndDisposed() throws Exception {
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("t", null);
        assertNotNull(helper);
        // The helper's looper thread is kept, to check where the listener runs and when the thread
        // ends.
        Thread helperThread = helper.getHandler().getLooper().getThread();
        BlockingQueue<Thread> frames = new LinkedBlockingQueue<>();
        helper.startListening((oesTextureId, matrix, timestampNs) -> {
            // 16 values make the 4x4 texture transform matrix.
            assertEquals(16, matrix.length);
            frames.add(Thread.currentThread());
        });
        // Draining lets anything startListening queued run before the first frame is produced.
        drain(helper.getHandler());

        produceFrame(helper.getSurfaceTexture());
        assertSame(helperThread, frames.poll(5, TimeUnit.SECONDS));

        // The first frame is still out: a second one waits for returnTextureFrame().
        produceFrame(helper.getSurfaceTexture());
        drain(helper.getHandler());
        assertTrue(frames.isEmpty());
        helper.returnTextureFrame();
        assertSame(helperThread, frames.poll(5, TimeUnit.SECONDS));

        // Once listening stops, returning the outstanding frame and producing a new one delivers
        // nothing.
        helper.stopListening();
        helper.returnTextureFrame();
        produceFrame(helper.getSurfaceTexture());
        drain(helper.getHandler());
        assertTrue(frames.isEmpty());

        // A frame still out when dispose() is called keeps everything until it is returned.
        helper.startListening((oesTextureId, matrix, timestampNs) -> frames.add(Thread.currentThread()));
        drain(helper.getHandler());
        produceFrame(helper.getSurfaceTexture());
        assertSame(helperThread, frames.poll(5, TimeUnit.SECONDS));
        helper.dispose();
        assertTrue(helperThread.isAlive());
        assertFalse(helper.checkTextureIsReleased());
        helper.returnTextureFrame();
        // Once the last frame is back, the disposed helper ends its thread within 5 s and releases
        // its texture.
        helperThread.join(5000);
        assertFalse(helperThread.isAlive());
        assertTrue(helper.checkTextureIsReleased());
    }

    @Test
    public void sharedHelpersShareOneThreadUntilBothAreDisposed() throws Exception {
        // The same name "shared" puts both helpers on one looper thread, which the next lines
        // confirm.
        SharedSurfaceTextureHelper first = SharedSurfaceTextureHelper.create("shared", "a", null, false);
        SharedSurfaceTextureHelper second = SharedSurfaceTextureHelper.create("shared", "b", null, false);
        assertNotNull(first);
        assertNotNull(second);
        Thread thread = first.getHandler().getLooper().getThread();
        assertSame(thread, second.getHandler().getLooper().getThread());

        // The converter runs on the shared thread: a valid layout converts, a bad one is refused.
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // The good buffer holds 64 x (48 + 24) = 4608 bytes: Y plus the U and V planes. The bad
        // one holds only 64 x 48 = 3072, the Y plane alone.
        int width = 64;
        int height = 48;
        first.textureToYUV(ByteBuffer.allocateDirect(width * (height + height / 2)), width, height, width,
                1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, identity);
        try {
            first.textureToYUV(ByteBuffer.allocateDirect(width * height), width, height, width,
                    1, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, identity);
            fail("a buffer without room for U and V must be refused");
        } catch (RuntimeException expected) {
            // The converter's failure is rethrown to the caller with the IllegalArgumentException
            // as its cause.
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }

        first.dispose();
        // Draining the second helper's handler ensures the first dispose has run before the thread
        // is checked.
        drain(second.getHandler());
        assertTrue(thread.isAlive());
        second.dispose();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // The name is free again: a new helper gets a new thread.
        SharedSurfaceTextureHelper third = SharedSurfaceTextureHelper.create("shared", "c", null, false);
        Thread newThread = third.getHandler().getLooper().getThread();
        // The check compares references: the new helper must not reuse the ended thread.
        assertTrue(newThread != thread);
        third.dispose();
        newThread.join(5000);
        assertFalse(newThread.isAlive());
    }

    @Test
    public void aFailedResetEndsTheSharedThreadOfItsLastHelper() throws Exception {
        SharedSurfaceTextureHelper helper = SharedSurfaceTextureHelper.create("reset", "a", null, false);
        Thread thread = helper.getHandler().getLooper().getThread();
        // A null context cannot be bound as the current one.
        assertFalse(helper.resetEglContext(null, true));
        // The failed helper is the only one on its thread, so the thread ends.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Disposing of it afterwards returns.
        Thread disposer = new Thread(helper::dispose);
        disposer.start();
        disposer.join(5000);
        assertFalse(disposer.isAlive());
    }

    @Test
    public void aResetKeepsWhatOtherHelpersQueuedOnTheThread() throws Exception {
        SharedSurfaceTextureHelper first = SharedSurfaceTextureHelper.create("queued", "a", null, false);
        SharedSurfaceTextureHelper second = SharedSurfaceTextureHelper.create("queued", "b", null, false);
        BlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        // The second helper's listener is still queued when the first resets its context.
        CountDownLatch reset = new CountDownLatch(1);
        // Running on the shared thread puts the second helper's listener setup in the queue ahead
        // of the first helper's reset.
        first.getHandler().post(() -> {
            second.startListening((textureId, matrix, timestampNs) -> frames.add(textureId));
            first.resetEglContext(null, false);
            reset.countDown();
        });
        assertTrue(reset.await(5, TimeUnit.SECONDS));
        produceFrame(second.getSurfaceTexture());
        // The second helper still receives a frame after the first one reset.
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        // The frame is returned before both helpers are disposed.
        second.returnTextureFrame();
        first.dispose();
        second.dispose();
    }

    @Test
    public void aCachingHelperIsReleasedOnceWhenItsLastCopiedFrameIsBack() throws Exception {
        // Past 8 live helpers, a new one hands out copies of its frames from a pool of two textures.
        List<SharedSurfaceTextureHelper> others = new ArrayList<>();
        SharedSurfaceTextureHelper helper = SharedSurfaceTextureHelper.create("pool", "s", null, false);
        // Earlier helpers stay alive in the list, since the mode depends on how many are live.
        while (!helper.isRenderCacheMode()) {
            others.add(helper);
            helper = SharedSurfaceTextureHelper.create("pool", "s" + others.size(), null, false);
        }
        BlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        helper.startListening((textureId, matrix, timestampNs) -> frames.add(textureId));
        drain(helper.getHandler());
        // Two frames arrive without the first being returned, unlike a plain helper, because each
        // is a copy.
        produceFrame(helper.getSurfaceTexture());
        produceFrame(helper.getSurfaceTexture());
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));

        // Dispose leaves the texture held until both copied frames are back. Each return is
        // handled on the thread, hence the drain after it.
        helper.dispose();
        assertFalse(helper.checkTextureIsReleased());
        helper.returnTextureFrame();
        drain(helper.getHandler());
        assertFalse(helper.checkTextureIsReleased());
        helper.returnTextureFrame();
        drain(helper.getHandler());
        assertTrue(helper.checkTextureIsReleased());
        // The helpers kept alive to reach the caching mode are disposed last.
        for (SharedSurfaceTextureHelper other : others) {
            other.dispose();
        }
    }
}
