/*
 * Process-wide entry point for hardware earback. A lazily created singleton picks an
 * IHardwareEarback backend from the device brand and forwards init, the support query, enable,
 * volume and destroy to it. Each forwarding method logs its call. When no backend is held, it
 * returns a fixed fallback: false or -1. Any exception from the backend is caught, its message
 * logged, and the same fallback returned, so callers get a status value rather than an exception.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;
import android.os.Build;

import org.webrtc.aoq.utils.AlivcLog;

public class HardwareEarbackManager {

    private final String TAG = "HardwareEarbackManager";
    private IHardwareEarback mHardwareEarback = null;
    /**
     * The Context passed on the first getInstance call is the one the manager is built with.
     * Contexts passed on later calls are ignored.
     */
    private static HardwareEarbackManager mInstance = null;

    /**
     * Double-checked creation. The outer null test skips locking once the instance exists. The
     * inner test, under the class lock, stops two threads that both saw null from each building a
     * manager.
     */
    public static HardwareEarbackManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (HardwareEarbackManager.class) {
                if (mInstance == null) {
                    mInstance = new HardwareEarbackManager(context);
                }
            }
        }
        return mInstance;
    }

    private HardwareEarbackManager(Context context) {

        // The brand is trimmed and lower-cased so the substring tests below ignore case and
        // padding. For example, a brand of " ABC " becomes "abc".
        String manufacturer = Build.BRAND.trim().toLowerCase();
        AlivcLog.i(TAG, "HardwareEarbackManager, brand: " + manufacturer);

        // No vendor implementation is enabled; every brand ends up without hardware earback.
        if (manufacturer.contains("vivo")) {
            mHardwareEarback = null;
        } else if (manufacturer.contains("oppo")) {
            mHardwareEarback = null;
        } else if (manufacturer.contains("xiaomi")) {
            mHardwareEarback = null;
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            mHardwareEarback = null;
        } else {
            mHardwareEarback = null;
        }
    }

    public void init () {
        AlivcLog.i(TAG, "HardwareEarbackManager, init ");
        try{
            if (mHardwareEarback != null) {
                mHardwareEarback.init();
            }
        } catch (Exception e){
            AlivcLog.e(TAG, "HardwareEarbackManager, init error: " + e.getMessage());
        }
    }

    public boolean isHardwareEarbackSupported() {
        AlivcLog.i(TAG, "HardwareEarbackManager, isHardwareEarbackSupported");
        try {
            if (mHardwareEarback == null) {
                return false;
            }
            return mHardwareEarback.isHardwareEarbackSupported();
        }catch (Exception e) {
            AlivcLog.e(TAG, "HardwareEarbackManager, isHardwareEarbackSupported error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns -1 for no backend or an exception; otherwise the backend's own status is passed
     * through unchanged.
     */
    public  int enableHardwareEarback(boolean enable) {
        AlivcLog.i(TAG, "HardwareEarbackManager, enableHardwareEarback");
        try {
            if (mHardwareEarback == null) {
                return -1;
            }
            return mHardwareEarback.enableEarbackFeature(enable);
        } catch (Exception e) {
            AlivcLog.e(TAG, "HardwareEarbackManager, enableHardwareEarback error: " + e.getMessage());
            return -1;
        }
    }

    public  int setHardwareEarbackVolume(int volume) {
        AlivcLog.i(TAG, "HardwareEarbackManager, setHardwareEarbackVolume");
        try {
            if (mHardwareEarback == null) {
                return -1;
            }
            return mHardwareEarback.setHardwareEarbackVolume(volume);
        } catch (Exception e) {
            AlivcLog.e(TAG, "HardwareEarbackManager, setHardwareEarbackVolume error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * The backend reference is kept after destroy, so a later init call reaches the same object
     * again.
     */
    public void destroy() {
        AlivcLog.i(TAG, "HardwareEarbackManager, destroy");
        try {
            if (mHardwareEarback != null) {
                mHardwareEarback.destroy();
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "HardwareEarbackManager, destroy error: " + e.getMessage());
        }
    }
}
