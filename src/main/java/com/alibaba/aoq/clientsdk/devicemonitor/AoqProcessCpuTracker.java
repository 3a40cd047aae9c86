package com.alibaba.aoq.clientsdk.devicemonitor;

import android.content.Context;

class AoqProcessCpuTracker {
    void start(Context context, int intervalMs) {
    }

    void stop() {
    }

    float getMyPidCpuPercent() {
        return 0f;
    }

    float getTotalSysCpuPercent() {
        return 0f;
    }
}
