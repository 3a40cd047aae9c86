package com.alibaba.aoq.clientsdk.devicemonitor;

import android.content.Context;

import org.webrtc.aoq.utils.AlivcLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples this process's CPU time (/proc/self/stat) and the whole system's (/proc/stat) every
 * interval. Both percentages are of all cores together over the last interval, and stay 0 until
 * the second sample. Where /proc/stat cannot be read (newer Android versions deny it to apps), the
 * process share is taken against the elapsed time of all cores and the system share stays 0.
 */
class AoqProcessCpuTracker {
    private static final String TAG = "AoqProcessCpuTracker";
    // Clock ticks per second of the times in /proc (USER_HZ).
    private static final long TICKS_PER_SECOND = 100;

    private ScheduledExecutorService executor;

    private volatile float myPidCpuPercent;
    private volatile float totalSysCpuPercent;

    /**
     * -1 marks that no sample has been taken yet, so the first round only sets baselines.
     */
    private long lastProcTicks = -1;
    private long lastSysTotal = -1;
    private long lastSysIdle = -1;
    private long lastUptimeMs = -1;

    /**
     * As with the memory monitor, a second start while running is ignored.
     */
    synchronized void start(Context context, int intervalMs) {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, TAG));
        executor.scheduleWithFixedDelay(this::sample, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    void stop() {
        ScheduledExecutorService current;
        synchronized (this) {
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
        myPidCpuPercent = 0f;
        totalSysCpuPercent = 0f;
    }

    float getMyPidCpuPercent() {
        return myPidCpuPercent;
    }

    float getTotalSysCpuPercent() {
        return totalSysCpuPercent;
    }

    private void sample() {
        // Monotonic milliseconds, used only as a difference between samples.
        long uptimeMs = System.nanoTime() / 1000000L;
        long procTicks = readProcessTicks();
        long[] sys = readSystemTicks();
        // An unreadable process stat skips the whole round and keeps the previous baselines.
        if (procTicks < 0) {
            return;
        }
        // For example, 30 process ticks and 100 idle ticks out of 400 total give 7.5% for the
        // process and 75% for the system.
        if (sys != null && lastSysTotal >= 0 && lastProcTicks >= 0) {
            long total = sys[0] - lastSysTotal;
            long idle = sys[1] - lastSysIdle;
            if (total > 0) {
                myPidCpuPercent = (procTicks - lastProcTicks) * 100f / total;
                totalSysCpuPercent = (total - idle) * 100f / total;
            }
        } else if (sys == null && lastProcTicks >= 0) {
            // Ticks become milliseconds times 10 at 100 Hz. For example, 30 ticks is 300 ms; over
            // 1000 ms on 4 cores that is 7.5%.
            long elapsedMs = uptimeMs - lastUptimeMs;
            int cores = Runtime.getRuntime().availableProcessors();
            if (elapsedMs > 0) {
                myPidCpuPercent = (procTicks - lastProcTicks) * 1000f / TICKS_PER_SECOND * 100f
                        / (elapsedMs * cores);
            }
        }
        lastProcTicks = procTicks;
        lastUptimeMs = uptimeMs;
        // The system baselines move only when /proc/stat was read.
        if (sys != null) {
            lastSysTotal = sys[0];
            lastSysIdle = sys[1];
        }
    }

    /**
     * utime + stime of this process in clock ticks, or -1 when unreadable.
     */
    private static long readProcessTicks() {
        String line = readFirstLine("/proc/self/stat");
        if (line == null) {
            return -1;
        }
        // The command name in parentheses may hold spaces; the fields after it start at "state".
        String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
        try {
            // After the command name, index 0 is state, so indexes 11 and 12 are utime and stime.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "bad /proc/self/stat: " + e);
            return -1;
        }
    }

    /**
     * {total, idle} clock ticks of all cores from the first line of /proc/stat, or null when
     * unreadable. Total is user through steal, idle includes iowait.
     */
    private static long[] readSystemTicks() {
        String line = readFirstLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        String[] fields = line.substring(4).trim().split("\\s+");
        try {
            long total = 0;
            // Guest columns after steal are not added. A line with fewer columns is summed as far
            // as it goes.
            for (int i = 0; i < Math.min(8, fields.length); i++) {
                total += Long.parseLong(fields[i]);
            }
            // Idle plus iowait. A line with fewer than 5 columns throws here and is reported as
            // unreadable.
            long idle = Long.parseLong(fields[3]) + Long.parseLong(fields[4]);
            return new long[]{total, idle};
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "bad /proc/stat: " + e);
            return null;
        }
    }

    /**
     * A missing or denied file counts as unreadable and yields null.
     */
    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
