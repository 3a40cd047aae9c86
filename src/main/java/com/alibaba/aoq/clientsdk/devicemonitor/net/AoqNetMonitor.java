/*
 * Reports the device's reachability and network type to one listener, taken from
 * ConnectivityManager's active network and, on cellular, the telephony data type. start reports
 * the current state right away, then registers a receiver for the connectivity broadcast, and each
 * broadcast reruns the same update. update keeps the last reported pair and calls the listener
 * only when it differs, so repeated broadcasts for an unchanged network are dropped. Every entry
 * point synchronizes on the monitor, so stop and an update cannot interleave.
 */
package com.alibaba.aoq.clientsdk.devicemonitor.net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes.AoqNetReachability;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes.AoqNetType;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Watches the active network through the connectivity broadcast. The current status is reported
 * once on start, and afterwards only when reachability or net type differ from the last report.
 */
public class AoqNetMonitor {
    private static final String TAG = "AoqNetMonitor";

    public interface Listener {
        void onNetStatusChanged(AoqDeviceMonitorTypes.NetStatusInfo info);
    }

    private Context context;
    private Listener listener;
    private BroadcastReceiver receiver;
    /**
     * Null before the first update and after stop, so the first update after start always reports,
     * whatever it finds.
     */
    private AoqNetReachability lastReachability;
    private AoqNetType lastNetType;

    public synchronized void start(Context appContext, Listener listener) {
        this.context = appContext;
        this.listener = listener;
        // Runs before the receiver exists, so the listener gets the starting state even if no
        // broadcast ever arrives.
        update();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    update();
                }
            }
        };
        // If a broadcast arrives for the state just reported, update finds the pair unchanged and
        // stays quiet.
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stop() {
        if (receiver != null) {
            // Unregistering throws when the receiver is not registered; the error is only logged
            // so stop still clears its state.
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                AlivcLog.w(TAG, "unregisterReceiver exception: " + e.getMessage());
            }
            receiver = null;
        }
        listener = null;
        context = null;
        lastReachability = null;
        lastNetType = null;
    }

    private synchronized void update() {
        // After stop the listener is null, so a broadcast delivered late is ignored.
        if (listener == null) {
            return;
        }
        // These defaults cover both no active network and a network that is not connected:
        // Disconnected with type Unknown.
        AoqNetReachability reachability = AoqNetReachability.AoqNetReachabilityDisconnected;
        AoqNetType netType = AoqNetType.AoqNetTypeUnknown;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            reachability = AoqNetReachability.AoqNetReachabilityConnected;
            // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet, count as
            // Connected with type Unknown.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = AoqNetType.AoqNetTypeWiFi;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = cellularType(info);
            }
        }
        // Example: after Wi-Fi connected has been reported, another broadcast still on Wi-Fi
        // matches both fields and sends nothing; a switch to LTE changes the type and is reported.
        if (reachability == lastReachability && netType == lastNetType) {
            return;
        }
        lastReachability = reachability;
        lastNetType = netType;
        AlivcLog.i(TAG, "net status changed, reachability=" + reachability + ", netType=" + netType);
        listener.onNetStatusChanged(new AoqDeviceMonitorTypes.NetStatusInfo(reachability, netType));
    }

    /**
     * The telephony service gives the data network type when the phone-state permission is held,
     * otherwise the subtype of the active network is used.
     */
    private AoqNetType cellularType(NetworkInfo info) {
        // The network info's subtype is the value used when the telephony path below is not taken.
        int type = info.getSubtype();
        // getDataNetworkType needs API 24 and the phone-state permission, so both are checked
        // before it is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                type = tm.getDataNetworkType();
            }
        }
        // Maps the radio technology to a generation: HSPA+ gives 3G, LTE gives 4G, and any code
        // not listed, including the unknown type, gives Unknown.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return AoqNetType.AoqNetType2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return AoqNetType.AoqNetType3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // NETWORK_TYPE_LTE_CA, hidden in the SDK
                return AoqNetType.AoqNetType4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return AoqNetType.AoqNetType5G;
            default:
                return AoqNetType.AoqNetTypeUnknown;
        }
    }
}
