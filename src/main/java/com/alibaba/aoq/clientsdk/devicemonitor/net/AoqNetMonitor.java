package com.alibaba.aoq.clientsdk.devicemonitor.net;

import android.content.Context;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;

public class AoqNetMonitor {
    public interface Listener {
        void onNetStatusChanged(AoqDeviceMonitorTypes.NetStatusInfo info);
    }

    public void start(Context appContext, Listener listener) {
    }

    public void stop() {
    }
}
