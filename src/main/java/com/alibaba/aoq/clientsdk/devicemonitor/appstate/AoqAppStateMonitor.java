package com.alibaba.aoq.clientsdk.devicemonitor.appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes.AoqAppRunState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Keeps the app's started activities: Foreground is reported when the first one starts,
 * Background when the last one stops. A stop for a configuration change is not counted as leaving,
 * and a state equal to the last one reported is not reported again.
 */
public class AoqAppStateMonitor {
    private static final String TAG = "AoqAppStateMonitor";

    public interface Listener {
        void onAppStateChanged(AoqDeviceMonitorTypes.AppStateInfo info);
    }

    private Application application;
    private Listener listener;
    /**
     * Identity set: each activity object counts once, whatever its equals does, so a repeated
     * start is not counted twice.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    private AoqAppRunState lastState;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Only the change from none to one started activity reports Foreground.
            if (startedActivities.add(activity) && startedActivities.size() == 1) {
                report(AoqAppRunState.AoqAppRunStateForeground);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // An activity started before the monitor was is not in the set; its stop still leaves
            // the app in the background when no activity seen starting is left.
            startedActivities.remove(activity);
            // A stop during a configuration change is followed by the recreated activity's start,
            // so no Background is reported between them.
            if (startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
                report(AoqAppRunState.AoqAppRunStateBackground);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * The current state is not reported here; the first report comes with the next activity start
     * or stop.
     */
    public void start(Application application, Listener listener) {
        this.application = application;
        this.listener = listener;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * lastState is cleared so that the next start reports either state afresh.
     */
    public void stop() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            application = null;
        }
        listener = null;
        startedActivities.clear();
        lastState = null;
    }

    private void report(AoqAppRunState state) {
        Listener current = listener;
        // Events after stop are dropped, and a state equal to the last one reported is suppressed.
        if (current == null || state == lastState) {
            return;
        }
        lastState = state;
        AlivcLog.i(TAG, "app state changed, runState=" + state);
        current.onAppStateChanged(new AoqDeviceMonitorTypes.AppStateInfo(state));
    }
}
