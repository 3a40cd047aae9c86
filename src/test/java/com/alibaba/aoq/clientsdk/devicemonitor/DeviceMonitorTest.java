/*
 * Checks what the engine's device monitor writes to the log: network status and type, app
 * foreground state, chipset, signal and performance info. Robolectric shadows change the network,
 * permissions, activities and memory, and newLines returns only the lines logged since its last
 * call, so each assertion sees just the reaction to the step before it. Logged values are compared
 * as exact strings. The listener releases a latch when a connection fails, and a reflective count
 * of the application's lifecycle callbacks shows that the monitor registers once and unregisters
 * on destroy.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.utils.AlivcLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File logFile;
    /**
     * Byte offset in the log file that newLines has already consumed.
     */
    private long logOffset;
    /**
     * Released once the listener sees a Failed connection status.
     */
    private final CountDownLatch failed = new CountDownLatch(1);
    private final AoqClientListener listener = new AoqClientListener() {
        @Override
        public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus state) {
            if (state == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed) {
                failed.countDown();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AoqClientEngine.getVersion(); // loads the native library before AlivcLog is used
        AlivcLog.changeLogLevel(AlivcLog.AliRtcLogLevelInfo);
        assertEquals(0, AlivcLog.setLogDirPath(tmp.getRoot().getAbsolutePath()));
        // The log file written under the temporary folder, which newLines reads.
        logFile = new File(tmp.getRoot(), "aoq_client_sdk.log");
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
    }

    private AoqClientEngine create() {
        return AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), listener);
    }

    /** The stand-in's lines containing key ("networkStatus=" ...) logged since the last call. */
    private List<String> newLines(String... keys) throws Exception {
        // Decodes only the bytes after logOffset and then moves logOffset to the end of the file,
        // so each call returns only new lines.
        byte[] all = Files.readAllBytes(logFile.toPath());
        String text = new String(all, (int) logOffset, all.length - (int) logOffset, StandardCharsets.UTF_8);
        logOffset = all.length;
        List<String> out = new ArrayList<>();
        // Each line is checked against every key, and a match is kept from the key onward,
        // dropping the log's prefix; a line holding two keys gives two entries.
        for (String line : text.split("\n")) {
            for (String key : keys) {
                int at = line.indexOf(key);
                if (at >= 0) out.add(line.substring(at));
            }
        }
        return out;
    }

    private void setActiveNetwork(NetworkInfo info) {
        // Swaps the active network, broadcasts the change, then idles the main looper so the
        // monitor's receiver handles it before the log is read.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo network(int type, int subType) {
        // Both the available and connected flags are true.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, true);
    }

    @Test
    public void networkChangesReachEngine() throws Exception {
        // Robolectric's default active network is a connected mobile EDGE one; without the phone
        // state permission its subtype gives the generation.
        AoqClientEngine engine = create();
        // Creating the engine logs the starting network once.
        assertEquals(List.of("networkStatus=1", "networkType=1"), newLines("networkStatus=", "networkType="));

        setActiveNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        // Switching to Wi-Fi keeps status 1 but logs a different networkType.
        assertEquals(List.of("networkStatus=1", "networkType=5"), newLines("networkStatus=", "networkType="));

        // With the permission the telephony service's data network type wins over the subtype.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The subtype is unknown, so the LTE type can only have come from the telephony service.
        setActiveNetwork(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals(List.of("networkStatus=1", "networkType=3"), newLines("networkStatus=", "networkType="));

        // An unchanged status is not reported again.
        setActiveNetwork(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        // The same network again logs nothing.
        assertEquals(List.of(), newLines("networkStatus=", "networkType="));

        setActiveNetwork(null);
        // With no active network, both the status and the type change.
        assertEquals(List.of("networkStatus=2", "networkType=0"), newLines("networkStatus=", "networkType="));

        assertEquals(0, engine.connect(connectConfig()));
        // connect returned 0, yet Failed still arrives through the listener, so a 0 from connect
        // does not mean the connection succeeded.
        assertTrue("connect while disconnected reports Failed", failed.await(5, TimeUnit.SECONDS));
    }

    private static AoqClientEngine.AoqConnectConfig connectConfig() {
        AoqClientEngine.AoqConnectConfig config = new AoqClientEngine.AoqConnectConfig();
        config.token = "token";
        AoqClientEngine.AoqRelayEndpoint relay = new AoqClientEngine.AoqRelayEndpoint();
        relay.endpoint = "relay.example";
        relay.port = 443;
        config.relayEndpoints.add(relay);
        return config;
    }

    @Test
    public void appStateReachesEngine() throws Exception {
        create();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Creating the engine and starting an activity logs appState=1.
        assertEquals(List.of("appState=1"), newLines("appState="));
        activity.pause().stop();
        // Pausing and stopping the only activity logs 2.
        assertEquals(List.of("appState=2"), newLines("appState="));
        activity.destroy();

        // An app that creates the engine from an activity already on screen goes to the background
        // when that activity stops.
        AoqClientEngine.destroy();
        // This activity is already on screen before create.
        ActivityController<Activity> joining = Robolectric.buildActivity(Activity.class).setup();
        create();
        // Discards the lines that create logged.
        newLines("appState=");
        joining.pause().stop();
        // Stopping logs 2, so the monitor counts the activity that was started before it was
        // created.
        assertEquals(List.of("appState=2"), newLines("appState="));
        joining.destroy();
    }

    @Test
    public void secondCreateRestartsMonitorsOnce() throws Exception {
        // Baseline taken before any engine exists.
        int lifecycleCallbacks = lifecycleCallbackCount();
        create();
        create();
        newLines("networkStatus=", "appState=");
        // The second create leaves one connectivity receiver, not two.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // Exactly one lifecycle callback is added over the two creates.
        assertEquals(lifecycleCallbacks + 1, lifecycleCallbackCount());
        setActiveNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        // One line for the Wi-Fi change, so only one receiver handled it.
        assertEquals(List.of("networkStatus=1"), newLines("networkStatus="));

        // destroy unregisters both.
        AoqClientEngine.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertEquals(lifecycleCallbacks, lifecycleCallbackCount());
    }

    private int lifecycleCallbackCount() {
        // Reads the Application's private callback list by reflection.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        return callbacks.size();
    }

    @Test
    public void performanceInfoReachesTheLogWhileConnectedAndIsClearedOnDestroy() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available, so the log should show 4 GiB total and 3 GiB used.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        AoqClientEngine engine = create();
        // The engine reads the device once through the monitor's hooks when it is created (the host
        // reports no Wi-Fi signal: -127)...
        assertEquals(List.of("OnFetchChipsetInfo " + Build.HARDWARE, "OnGetNetWorkRSSIJNI -127"),
                newLines("OnFetchChipsetInfo", "OnGetNetWorkRSSIJNI"));

        // ...and its CPU and memory with each second's stats while connected.
        assertEquals(0, engine.connect(connectConfig()));
        JSONObject info = new JSONObject();
        // Loops for up to 10 seconds until the CPU figures and the total memory are all nonzero.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && (info.optDouble("cpu_usage", 0) == 0
                || info.optDouble("system_cpu_usage", 0) == 0 || info.optLong("system_total_mem", 0) == 0)) {
            // Busy for a while so this process has CPU time to report.
            long spin = System.nanoTime() + 50_000_000L;
            while (System.nanoTime() < spin) Thread.onSpinWait();
            // Keeps the last performance line from this pass.
            for (String line : newLines("OnFetchPerformanceInfo ")) {
                info = new JSONObject(line.substring("OnFetchPerformanceInfo ".length()));
            }
        }
        assertEquals(4L << 30, info.getLong("system_total_mem"));
        // 4 GiB minus 1 GiB available gives 3 GiB, that is 3221225472 bytes.
        assertEquals(3L << 30, info.getLong("system_mem_usage"));
        float cpu = (float) info.getDouble("cpu_usage");
        float sysCpu = (float) info.getDouble("system_cpu_usage");
        // Both CPU figures must be positive, and the system figure may not exceed 100.
        assertTrue("cpu " + cpu + " sys " + sysCpu, cpu > 0 && sysCpu > 0 && sysCpu <= 100);

        AoqClientEngine.destroy();
        // After destroy, the static hook returns zeros, so earlier readings were cleared.
        info = new JSONObject(AoqDeviceMonitor.OnFetchPerformanceInfo());
        assertEquals(0, info.getDouble("cpu_usage"), 0);
        assertEquals(0, info.getDouble("system_cpu_usage"), 0);
        assertEquals(0, info.getLong("system_total_mem"));
        assertEquals(0, info.getLong("mem_usage"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AoqProcessCpuTracker") || t.getName().equals("AoqMemoryMonitor")) {
                t.join(5000); // an executor ends a moment before its thread exits
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }
}
