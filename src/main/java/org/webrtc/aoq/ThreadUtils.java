package org.webrtc.aoq;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Blocking helpers for running work on a handler's thread and for waiting on threads without
 * being cut short by interrupts. An interrupt that arrives while waiting is restored afterwards.
 */
public class ThreadUtils {

    /**
     * Runs the callable on the handler's thread, ahead of what is queued there, and returns its
     * result. On that thread itself the callable runs at once. An exception thrown by the callable
     * is rethrown here as a RuntimeException. When the handler's looper has quit, null is returned.
     */
    public static <V> V invokeAtFrontUninterruptibly(final Handler handler, final Callable<V> callable) {
        // On the handler's own thread the callable runs directly; waiting for a task queued behind
        // the current one would never end.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                // The exception is wrapped so checked exceptions pass through the generic
                // signature.
                throw new RuntimeException(e);
            }
        }
        // The arrays let the task hand values back. countDown/await orders the task's writes
        // before the reads below.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch barrier = new CountDownLatch(1);
        // A handler whose looper has quit refuses the task; it can never run, so nothing waits.
        boolean posted = handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    error[0] = e;
                }
                barrier.countDown();
            }
        });
        // When the task was refused, result stays unset and null is returned.
        if (posted) {
            awaitUninterruptibly(barrier);
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    /**
     * Runs the runnable on the handler's thread, ahead of what is queued there, and waits for it.
     */
    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        invokeAtFrontUninterruptibly(handler, new Callable<Void>() {
            @Override
            public Void call() {
                runner.run();
                return null;
            }
        });
    }

    /**
     * Waits at most timeoutMs for the thread to end. Returns false when it is still alive.
     */
    public static boolean joinUninterruptibly(final Thread thread, long timeoutMs) {
        final long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;
        // A timeoutMs of 0 or less does not wait and only reports isAlive().
        while (timeRemainingMs > 0) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                // The remaining time is taken from the start, so interrupts never stretch the
                // total wait. A 1000 ms timeout interrupted at 300 ms waits 700 ms more.
                timeRemainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTimeMs);
            }
        }
        if (wasInterrupted) {
            // The interrupt is restored for the caller.
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean wasInterrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
