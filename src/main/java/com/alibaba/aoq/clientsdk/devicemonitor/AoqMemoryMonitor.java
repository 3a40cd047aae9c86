package com.alibaba.aoq.clientsdk.devicemonitor;

import android.content.Context;

class AoqMemoryMonitor {
    AoqMemoryMonitor(Context context) {
    }

    void start(int intervalMs) {
    }

    void stop() {
    }

    long getSystemTotalMemory() {
        return 0;
    }

    long getSystemMemoryUsed() {
        return 0;
    }

    long getProcessMemory() {
        return 0;
    }
}
