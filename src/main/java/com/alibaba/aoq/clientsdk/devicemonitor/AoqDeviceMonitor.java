/*
 * Collects device, OS and process information for the engine through static query methods, and
 * while started runs network, app-state, CPU and memory monitors. Network and app-state changes
 * from those monitors are passed to the current Delegate. The static fields (context, orientation,
 * cached OS profile) are shared by every caller of the static methods, and start also sets the
 * static context. CPU and memory figures are only non-zero between start and stop, because stop
 * clears the monitor fields that OnFetchPerformanceInfo reads.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import com.alibaba.aoq.clientsdk.devicemonitor.appstate.AoqAppStateMonitor;
import com.alibaba.aoq.clientsdk.devicemonitor.net.AoqNetMonitor;

import org.json.JSONObject;
import org.webrtc.aoq.utils.AlivcLog;

public class AoqDeviceMonitor {

    /**
     * Receives events only between start and stop; stop clears the delegate, so events that arrive
     * later are dropped.
     */
    public interface Delegate {
        void onNetStatusChanged(@NonNull AoqDeviceMonitorTypes.NetStatusInfo netStatusInfo);

        void onAppStateChanged(@NonNull AoqDeviceMonitorTypes.AppStateInfo appStateInfo);
    }

    private Delegate delegate;
    /**
     * Created eagerly at class load; every caller shares this one instance and its started state.
     */
    private static final AoqDeviceMonitor sInstance = new AoqDeviceMonitor();
    private static final String TAG = "AoqDeviceMonitor";

    private AoqDeviceMonitor() {
    }

    public static AoqDeviceMonitor getInstance() {
        return sInstance;
    }

    private boolean started = false;

    private AoqAppStateMonitor appStateMonitor;
    private AoqNetMonitor netMonitor;
    private AoqProcessCpuTracker cpuTracker;
    private AoqMemoryMonitor memoryMonitor;

    /**
     * Always an application context, so no Activity is held; set by setContext or by start.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Stored as given and returned unchanged by OnFetchDeviceOrientation; it stays
     * ORIENTATION_UNDEFINED until setOrientation is called.
     */
    private static int sOrientation = Configuration.ORIENTATION_UNDEFINED;

    public static void setOrientation(int orientation) {
        sOrientation = orientation;
    }


    public native void nativeCreateHardWareInfo();

    public native void nativeDestroyHardWareInfo();


    /**
     * An empty string means not yet built; a non-empty value is returned from then on without
     * rebuilding.
     */
    private static String osInfoCache = "";

    public static String OnCollectPlatformProfile(boolean enableUuid) {
        try {
            // Fast path without the lock; the check is repeated inside the lock so two first
            // callers build the profile only once.
            if (!osInfoCache.isEmpty()) {
                return osInfoCache;
            }
            synchronized (AoqDeviceMonitor.class) {
                if (!osInfoCache.isEmpty()) {
                    return osInfoCache;
                }
                JSONObject osInfo = new JSONObject();
                osInfo.putOpt("os_name", "android");
                osInfo.putOpt("os_sdk", Build.VERSION.SDK_INT);
                osInfo.putOpt("os_version", Build.VERSION.RELEASE);
                osInfo.putOpt("os_cpuabi", Build.CPU_ABI);
                osInfo.putOpt("devicename", Build.MODEL);
                osInfo.putOpt("brand", Build.BRAND);
                osInfo.putOpt("platform", Build.HARDWARE);
                String result = osInfo.toString();
                // An empty result is not cached, so the next call tries again.
                if (result.isEmpty()) {
                    return "";
                } else {
                    osInfoCache = result;
                }
            }
            return osInfoCache;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int OnFetchDeviceOrientation() {
        return sOrientation;
    }

    public static String OnFetchChipsetInfo() {
        return Build.HARDWARE;
    }

    /**
     * Missing monitors leave every value at zero, so before start the result holds "0.0" for both
     * CPU fields and "0" for each memory field.
     */
    public static String OnFetchPerformanceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            AoqDeviceMonitor deviceMonitor = AoqDeviceMonitor.getInstance();

            float cpuUsage = 0f;
            float sysCpuUsage = 0f;
            long totalMem = 0L;
            long sysMemUsage = 0L;
            long memUsage = 0L;
            // Read once, because stop() may clear the fields on another thread meanwhile.
            AoqProcessCpuTracker cpuTracker = deviceMonitor.cpuTracker;
            AoqMemoryMonitor memoryMonitor = deviceMonitor.memoryMonitor;
            if (cpuTracker != null) {
                cpuUsage = cpuTracker.getMyPidCpuPercent();
                sysCpuUsage = cpuTracker.getTotalSysCpuPercent();
            }
            if (memoryMonitor != null) {
                totalMem = memoryMonitor.getSystemTotalMemory();
                sysMemUsage = memoryMonitor.getSystemMemoryUsed();
                memUsage = memoryMonitor.getProcessMemory();
            }
            // Each number is stored as a string through String.valueOf, so a CPU value of 12.5f
            // appears as "12.5".
            jsonObject.putOpt("cpu_usage", String.valueOf(cpuUsage));
            jsonObject.putOpt("system_cpu_usage", String.valueOf(sysCpuUsage));
            jsonObject.putOpt("mem_usage", String.valueOf(memUsage));
            jsonObject.putOpt("system_mem_usage", String.valueOf(sysMemUsage));
            jsonObject.putOpt("system_total_mem", String.valueOf(totalMem));
        } catch (Exception exception) {
            // A failure partway through is only logged; the keys already added are still returned.
            AlivcLog.e(TAG, "OnFetchPerformanceInfo error: " + exception);
        }
        return jsonObject.toString();
    }

    public static String OnFetchAudioDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The port type is always the fixed value 0, so the result is {"AudioPortType":0}.
            jsonObject.putOpt("AudioPortType", 0);
        } catch (Exception ignore) {
        }
        return jsonObject.toString();
    }

    public static boolean OnFetchFileWritePermissionInfoJNI() {
        if (sContext == null) {
            return false;
        }
        // Checks the permission for this process's own pid and uid; without a context the answer
        // is false.
        return sContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static int OnGetNetWorkRSSIJNI() {
        if (sContext == null) {
            // -1 is returned when there is no context, no WifiManager, no connection info, or an
            // exception; otherwise the value comes straight from WifiInfo.getRssi.
            return -1;
        }
        try {
            WifiManager wm = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return -1;
            }
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) {
                return -1;
            }
            return info.getRssi();
        } catch (Exception exception) {
            AlivcLog.e(TAG, "OnGetNetWorkRSSIJNI error: " + exception);
        }
        return -1;
    }

    public static void OnShowDebugInfoJNI(int type, byte[] data) {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        // Only the type and the byte count are logged; the data itself is never read.
        AlivcLog.d(TAG, "OnShowDebugInfoJNI, showType=" + type + ", dataLen=" + dataLength);
    }


    private long nativeMonitorHandler = 0;

    public void OnAliEngineDeviceMonitorInit(long monitorHandler) {
        AlivcLog.i(TAG, "OnAliEngineDeviceMonitorInit, handler=" + monitorHandler);
        // The handle is only stored; the uninit callback below resets it to 0 whatever handle it
        // is given.
        nativeMonitorHandler = monitorHandler;
    }

    public void OnAliEngineDeviceMonitorUnInit(long monitorHandler) {
        AlivcLog.i(TAG, "OnAliEngineDeviceMonitorUnInit, handler=" + monitorHandler);
        nativeMonitorHandler = 0;
    }


    public void start(@NonNull Context context, @NonNull Delegate delegate) {
        // Calling start again restarts cleanly: the previous monitors are stopped and replaced.
        if (started) {
            stop();
        }
        this.delegate = delegate;
        this.started = true;
        // The application context is also written to sContext and cast to Application for the
        // app-state monitor.
        context = context.getApplicationContext();
        sContext = context;
        netMonitor = new AoqNetMonitor();
        netMonitor.start(context, netStatusInfo -> {
            // The delegate is read on each event rather than captured, so after stop sets it to
            // null further events are ignored.
            Delegate currentDelegate = this.delegate;
            if (currentDelegate != null) {
                currentDelegate.onNetStatusChanged(netStatusInfo);
            }
        });
        appStateMonitor = new AoqAppStateMonitor();
        appStateMonitor.start((Application) context, appStateInfo -> {
            Delegate currentDelegate = this.delegate;
            if (currentDelegate != null) {
                currentDelegate.onAppStateChanged(appStateInfo);
            }
        });
        cpuTracker = new AoqProcessCpuTracker();
        // The CPU tracker and the memory monitor both get the same interval argument, 2000.
        cpuTracker.start(context, 2000);
        memoryMonitor = new AoqMemoryMonitor(context);
        memoryMonitor.start(2000);
    }

    public void stop() {
        // Makes stop idempotent; it also runs from start when restarting.
        if (!started) {
            return;
        }
        this.started = false;
        if (netMonitor != null) {
            netMonitor.stop();
            netMonitor = null;
        }
        if (appStateMonitor != null) {
            appStateMonitor.stop();
            appStateMonitor = null;
        }
        if (cpuTracker != null) {
            cpuTracker.stop();
            // Nulling each field is what OnFetchPerformanceInfo sees, which then reports zeros.
            cpuTracker = null;
        }
        if (memoryMonitor != null) {
            memoryMonitor.stop();
            memoryMonitor = null;
        }
        delegate = null;
    }
}
