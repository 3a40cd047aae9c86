/*
 * Keeps the latest system and process memory figures, refreshed on one background thread with a
 * fixed delay between samples. start creates the thread and takes the first sample at once; stop
 * ends it, waits up to one second and zeroes the figures. The getters read volatile fields written
 * by the sampling thread, so callers on other threads see the newest sample without locking.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import org.webrtc.aoq.utils.AlivcLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples the system's total and used memory (ActivityManager.MemoryInfo) and this process's
 * total PSS (Debug.MemoryInfo) every interval. All values are in bytes and stay 0 until the first
 * sample.
 */
class AoqMemoryMonitor {
    private static final String TAG = "AoqMemoryMonitor";

    private final ActivityManager activityManager;
    /**
     * Non-null only between start and stop and guarded by the monitor's lock, which is why a
     * second start is ignored.
     */
    private ScheduledExecutorService executor;

    private volatile long systemTotalMemory;
    private volatile long systemMemoryUsed;
    private volatile long processMemory;

    AoqMemoryMonitor(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    synchronized void start(int intervalMs) {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, TAG));
        // Fixed delay, not fixed rate: a slow sample pushes the next one back instead of letting
        // runs pile up.
        executor.scheduleWithFixedDelay(this::sample, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    void stop() {
        ScheduledExecutorService current;
        synchronized (this) {
            // The executor is taken and cleared under the lock but shut down outside it, so the
            // one-second wait does not hold the lock against start.
            current = executor;
            executor = null;
        }
        if (current == null) {
            return;
        }
        current.shutdownNow();
        try {
            current.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so readers see 0 again, as before the first sample.
        systemTotalMemory = 0;
        systemMemoryUsed = 0;
        processMemory = 0;
    }

    long getSystemTotalMemory() {
        return systemTotalMemory;
    }

    long getSystemMemoryUsed() {
        return systemMemoryUsed;
    }

    long getProcessMemory() {
        return processMemory;
    }

    private void sample() {
        // An exception would end the scheduled sampling, so it is logged and the next round runs.
        try {
            if (activityManager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);
                systemTotalMemory = info.totalMem;
                // Used memory is derived: with 8 GiB total and 3 GiB available it is 5 GiB.
                systemMemoryUsed = info.totalMem - info.availMem;
            }
            Debug.MemoryInfo processInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(processInfo);
            // getTotalPss is in kilobytes, and multiplying by 1024L does the math in long, so
            // 51200 KB becomes 52428800 bytes without int overflow.
            processMemory = processInfo.getTotalPss() * 1024L;
        } catch (Exception e) {
            AlivcLog.e(TAG, "sample error: " + e);
        }
    }
}
