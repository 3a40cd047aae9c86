package com.alibaba.aoq.clientsdk.devicemonitor.appstate;

import android.app.Application;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;

public class AoqAppStateMonitor {
    public interface Listener {
        void onAppStateChanged(AoqDeviceMonitorTypes.AppStateInfo info);
    }

    public void start(Application application, Listener listener) {
    }

    public void stop() {
    }
}
