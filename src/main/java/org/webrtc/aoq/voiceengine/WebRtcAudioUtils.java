/*
 * Static helpers for the voice engine. They cover a small synchronized store for sample-rate
 * settings, API-level checks, permission and Bluetooth-permission tests, and a check for the
 * platform echo canceler. Converters turn platform integer constants into readable strings for
 * logs. The sample-rate fields are static and read or written only through methods synchronized on
 * the class, so a value set on one thread is visible to readers on other threads. The runningOn
 * checks compare against an SDK level read once when the class loads.
 */
package org.webrtc.aoq.voiceengine;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Process;

import org.webrtc.aoq.utils.AlivcLog;

public final class WebRtcAudioUtils {
    private static final String TAG = "WebRtcAudioUtils";

    /**
     * Starting value for both the default and the manual rate, so readers get 16000 until
     * something changes them.
     */
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static int defaultSampleRateHz = DEFAULT_SAMPLE_RATE_HZ;
    /**
     * Starts false, meaning defaultSampleRateHz still holds DEFAULT_SAMPLE_RATE_HZ.
     */
    private static boolean isDefaultSampleRateOverridden = false;

    /**
     * The flag and rate are set together by setManualConfigSampleRate. The rate is kept even when
     * the flag is false, so reading the rate alone does not tell whether it applies.
     */
    private static boolean useManualConfigSampleRate = false;
    private static int manualConfigSampleRate = DEFAULT_SAMPLE_RATE_HZ;

    /**
     * Captured once at class load, so every runningOn check compares against the same cached
     * value.
     */
    private static final int BUILD_VERSION_SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Writes the flag and the rate under the class lock in one call. The rate is not validated, so
     * 0 or a negative value is stored as given.
     */
    public static synchronized void setManualConfigSampleRate(boolean isManualConfig, int sampleRate) {
        useManualConfigSampleRate = isManualConfig;
        manualConfigSampleRate = sampleRate;
    }

    public static synchronized boolean isUseManualConfigSampleRate() {
        return useManualConfigSampleRate;
    }

    public static synchronized int getManualConfigSampleRate() {
        return manualConfigSampleRate;
    }

    public static synchronized boolean isDefaultSampleRateOverridden() {
        return isDefaultSampleRateOverridden;
    }

    public static synchronized int getDefaultSampleRateHz() {
        return defaultSampleRateHz;
    }

    /**
     * Each check is a plain >= on the cached level, so a device exactly at the named release
     * returns true.
     */
    public static boolean runningOnJellyBeanMR1OrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean runningOnJellyBeanMR2OrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean runningOnLollipopOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean runningOnNougatOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean runningOnOreoOrHigher() {
        return BUILD_VERSION_SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Formats the calling thread for log lines. For example, a thread named main with id 1 gives
     * "@[name=main, id=1]".
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId()
                + "]";
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so it reports what the running app holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Throws an unchecked exception, so callers need no throws clause. The message does not say
     * which condition failed.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Expected condition to be true");
        }
    }

    public static void threadSleep (long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    public static boolean hasBluetoothPermission(Context context) {
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

        // BLUETOOTH is required when the device runs below S or the app targets below S. A device
        // on S with target 30 must hold both BLUETOOTH_CONNECT and BLUETOOTH. A device and target
        // both at S or later need only BLUETOOTH_CONNECT. A device below S needs only BLUETOOTH.
        boolean checkBluetooth = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                || (targetSdkVersion < Build.VERSION_CODES.S);

        boolean checkBluetoothConnect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        // The connect permission is checked first. On a device at S or later lacking both
        // permissions, only the BLUETOOTH_CONNECT failure is logged before returning false.
        if (checkBluetoothConnect) {
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                AlivcLog.e(TAG, "lacks BLUETOOTH_CONNECT permission, API ="
                        + Build.VERSION.SDK_INT + ", target =" + targetSdkVersion);
                return false;
            }
        }

        if (checkBluetooth) {
            if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
                AlivcLog.e(TAG, "lacks BLUETOOTH permission, API=" + Build.VERSION.SDK_INT
                        + ", target =" + targetSdkVersion);
                return false;
            }
        }

        return true;
    }

    /**
     * Below JELLY_BEAN_MR2 the method returns false. Any exception from the platform query is also
     * reported as false.
     */
    public static boolean BuiltInAECIsAvailable() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return false;
            }
            return AcousticEchoCanceler.isAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Covers both adapter power states and profile connection states, so one helper can log
     * either; any other value yields "INVALID".
     */
    public static String bluetoothStateToString(int state) {
        // A Java switch cannot hold duplicate case values, so this compiles only because every
        // adapter and profile constant differs.
        switch(state) {
            case BluetoothAdapter.STATE_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "TURNING_OFF";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "INVALID";
        }
    }

    /**
     * Maps the SCO audio states; anything else yields "INVALID".
     */
    public static String bluetoothScoStateToString(int state) {
        switch(state) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "ERROR";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "DISCONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "CONNECTING";
            default:
                return "INVALID";
        }
    }

    /**
     * Unlike the Bluetooth helpers, unknown values map to a prefixed "AUDIOFOCUS_INVALID". The
     * null start value is always replaced, since every branch, default included, assigns str.
     */
    public static String audioFocusToString(int audioFocus) {
        String str = null;
        switch (audioFocus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                str = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                str = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                str = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                str = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                str = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                str = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                str = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            default:
                str = "AUDIOFOCUS_INVALID";
        }
        return str;
    }

    public static String audioFocusResultToString(int audioFocusResult) {
        String str = null;
        // Maps the three request results, for example AUDIOFOCUS_REQUEST_GRANTED to "GRANTED". Any
        // other code gives "UNKNOWN".
        switch (audioFocusResult) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                str = "FAILED";
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                str = "GRANTED";
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                str = "DELAYED";
                break;
            default:
                str = "UNKNOWN";
        }

        return str;
    }
}
