/*
 * Bridges a native audio engine to Android audio services: native code constructs this object with
 * an opaque handle, and that handle is passed back as the last argument of every native method.
 * updateAudioParameters probes hardware effects and low-latency support and caches them in native.
 * getAudioRecordParameters and getAudioPlayoutParameters then derive sample rates and buffer sizes
 * from those cached low-latency flags, so they depend on updateAudioParameters running first.
 * Route, focus, speaker, Bluetooth and earback requests are forwarded to AliRtcAudioManager or
 * HardwareEarbackManager, mostly by posting to a main-looper Handler, so the native call returns
 * before the work is done. Device events come back through the listener methods and reach native
 * only between init and dispose, and only while mUiCallbackEnable is set.
 */
package org.webrtc.aoq.voiceengine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;
import org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice;
import org.webrtc.aoq.voiceengine.audio.HardwareEarbackManager;

/**
 * Registered as the device-event listener of its own AliRtcAudioManager in the constructor and
 * detached again in dispose, so listener callbacks can only arrive between those two points.
 */
@CalledByNative
public class WebRtcAudioManager implements
        AliRtcAudioManager.IAudioDeviceEventListener {
    private static final String TAG = "WebRtcAudioManager";

    // Number of bits per sample. Most used PCM format.
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * Fallback frame count, used when the output-frames-per-buffer property is absent or the OS is
     * older than Jelly Bean MR1.
     */
    private static final int DEFAULT_FRAME_PER_BUFFER = 256;

    /**
     * Lower bound on the native output buffer duration; at 48000 Hz this is 48000 * 10 / 1000 =
     * 480 frames.
     */
    private static final int MIN_NATIVE_OUTPUT_BUFFER_IN_MS = 10;

    /**
     * Last-resort input buffer size in frames, used only when probing every candidate sample rate
     * still yields a size of zero or less.
     */
    private static final int DEFAULT_MIN_BUFFER_SIZE = 4096;

    /**
     * Only used to make the audio mode readable in the init log; an unrecognised value such as 7
     * becomes "MODE_UNKNOWN(7)".
     */
    private static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "MODE_UNKNOWN(" + mode + ")";
        }
    }

    /**
     * Opaque handle supplied by native code; it is never dereferenced here, only passed back so
     * native code can locate its own object.
     */
    private final long nativeAudioManager;
    private final AudioManager audioManager;
    /**
     * Set by init and cleared by dispose; the listener callbacks drop events while it is false,
     * and the parameter getters only log a warning.
     */
    private boolean initialized = false;
    /**
     * Last earback state requested through enableHardwareEarback, written on the main thread;
     * resetHardwareEarback and onAudioRouteChanged read it to decide whether earback must be
     * re-applied.
     */
    private boolean enableHardwareEarback = false;
    /**
     * Bound to the main looper, so posted work runs in FIFO order on the main thread regardless of
     * which thread native code calls from.
     */
    private Handler mHandler;

    // Native cache audio parameters.
    private boolean hardwareAEC;
    /**
     * These cached values mirror what was last sent to native; the low-latency flags also choose
     * how buffer sizes are computed in the parameter getters.
     */
    private boolean hardwareAGC;
    private boolean hardwareNS;
    private boolean lowLatencyOutput;
    private boolean lowLatencyInput;
    private boolean proAudio;
    private int sampleRate;
    private int outputChannels;
    private int inputChannels;
    private int outputBufferSize;
    private int inputBufferSize;

    // The min volume threshold
    private float min_volume_threshold = 0.0F;

    /**
     * This class reflects different types of audio routes competition among different applications.
     */
    private final AliRtcAudioManager aliRtcAudioManager;

    /**
     * Chosen by ordinal from the integer native passes in, and logged as that ordinal.
     */
    private AlivcBusiness alivcBusiness;

    /**
     * When true, Bluetooth SCO changes are posted to the main thread instead of running on the
     * caller's thread.
     */
    private boolean delayStartBluetooth = false;

    // Setting this field false disables callbacks of audio events to native.
    public static boolean mUiCallbackEnable = true;

    /**
     * pAlivcBusiness indexes AlivcBusiness.values(), so an out-of-range value throws
     * ArrayIndexOutOfBoundsException before anything else is set up. The listener is attached only
     * after aliRtcAudioManager exists.
     */
    @CalledByNative
    WebRtcAudioManager(long nativeAudioManager, int pAlivcBusiness, boolean useASyncSetSpeaker, boolean delayBluetooth,
            boolean newFocus, int focusUsage) {
        AlivcLog.i(TAG,
                "[audio]::WebRtcAudioManager ctor" + WebRtcAudioUtils.getThreadInfo() + ",alivcBusiness:"
                        + pAlivcBusiness);

        delayStartBluetooth = delayBluetooth;
        this.nativeAudioManager = nativeAudioManager;
        audioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        alivcBusiness = AlivcBusiness.values()[pAlivcBusiness];
        aliRtcAudioManager = new AliRtcAudioManager(alivcBusiness, useASyncSetSpeaker, delayBluetooth, newFocus,
                focusUsage);
        aliRtcAudioManager.setAudioDeviceEventListener(this);

        mHandler = new Handler(Looper.getMainLooper());

        // Must come after mHandler is created, because initHardwareEarback posts to it.
        initHardwareEarback();
    }

    /**
     * Clears the earback flag on the calling thread, then initialises HardwareEarbackManager on
     * the main thread; a failure is logged, not propagated, so construction still succeeds.
     */
    private void initHardwareEarback() {
        enableHardwareEarback = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).init();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager Init error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the other earback calls, this one runs synchronously on the caller's thread, so it
     * can run before the posted init has completed.
     */
    @CalledByNative
    private boolean isHardwareEarbackSupported() {
        return HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).isHardwareEarbackSupported();
    }

    /**
     * Always returns 0 at once; the real result is not reported. The flag is stored before the
     * manager call, so it records the request even if that call throws.
     */
    @CalledByNative
    private int enableHardwareEarback(final boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    enableHardwareEarback = enable;
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext())
                            .enableHardwareEarback(enable);
                } catch (Exception e) {
                    AlivcLog.e(TAG,
                            "[audio]::init HardwareEarbackManager enableHardwareEarback error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * The volume is passed through unchanged on the main thread; the return value is 0 whatever
     * happens there.
     */
    @CalledByNative
    private int setHardwareEarbackVolume(final int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext())
                            .setHardwareEarbackVolume(volume);
                } catch (Exception e) {
                    AlivcLog.e(TAG,
                            "[audio]::init HardwareEarbackManager setHardwareEarbackVolume error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Turns earback off and back on, and only when it was last enabled, so the current route picks
     * it up again; when earback is disabled this does nothing.
     */
    @CalledByNative
    private int resetHardwareEarback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (enableHardwareEarback) {
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext())
                                .enableHardwareEarback(false);
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext())
                                .enableHardwareEarback(true);
                    }
                } catch (Exception e) {
                    AlivcLog.e(TAG,
                            "[audio]::init HardwareEarbackManager resetHardwareEarback error: " + e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Posted after any earlier earback tasks, and the Handler runs tasks in FIFO order, so destroy
     * runs only after those tasks have finished.
     */
    private void destroyHardwareEarback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).destroy();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "init HardwareEarbackManager Destroy error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns as soon as the task is posted; any exception thrown on the main thread is swallowed
     * without logging.
     */
    @CalledByNative
    public void setMinVolumeThreshold(int value) {
        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold start, value " + value);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InternalSetMinVolumeThreshold(value);
                } catch (Exception e) {
                }
            }
        });

        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold end");
    }

    /**
     * Only ever raises the volume, never lowers it. Example: value 3 gives a threshold of 0.3;
     * with a maximum volume of 15 the base is (int) 4.5 = 4, so a current volume of 2 becomes 4,
     * while 6 is left as is. Flag 0 sets the volume without showing UI.
     */
    private void InternalSetMinVolumeThreshold(int value) {
        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold start, value " + value);

        min_volume_threshold = (float) (value * 0.1);

        // if audioManager is null, just return.
        if (audioManager == null) {
            return;
        }

        // In MODE_NORMAL the music stream is adjusted; in any other mode, including in-call and
        // communication, the voice-call stream is adjusted.
        if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
            int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            int baseVolume = (int) (maxvolume * min_volume_threshold);

            AlivcLog.i(TAG, "[audio]::STREAM_MUSIC, maxVolume = " + maxvolume + ", " +
                    "currentVolume = " + currentVolume + "，" +
                    "setVolume = " + baseVolume);
            if (currentVolume < baseVolume) {
                currentVolume = baseVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        } else {
            int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int baseVolume = (int) (maxvolume * min_volume_threshold);

            AlivcLog.i(TAG, "::audio::STREAM_VOICE_CALL,  " +
                    "maxVolume = " + maxvolume + ", " +
                    "currentVolume = " + currentVolume + ", " +
                    "setVolume = " + baseVolume);

            if (currentVolume < baseVolume) {
                currentVolume = baseVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        }

        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold end");
    }

    /**
     * Forwards the mode to aliRtcAudioManager synchronously and always returns -1, whatever that
     * call does.
     */
    @CalledByNative
    public int setAudioMode(int mode) {
        AlivcLog.i(TAG, "[audio]::setMode start, mode " + mode);

        if (aliRtcAudioManager != null) {
            aliRtcAudioManager.setTargetAudioMode(mode);
        }

        return -1;
    }

    /**
     * Returns 0 before the focus listener is actually registered on the main thread; a
     * registration failure is only logged.
     */
    @CalledByNative
    public int RequestAudioFocus() {
        AlivcLog.i(TAG, "[audio]::" + "RequestAudioFocus, AlivcBusiness=" + alivcBusiness.ordinal());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.registerAudioFocusChangeListener();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "registerAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Like RequestAudioFocus, this returns 0 before the unregistration has run.
     */
    @CalledByNative
    public int AbandonAudioFocus() {
        AlivcLog.i(TAG, "[audio]::" + "AbandonAudioFocus , AlivcBusiness=" + alivcBusiness.ordinal());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.unRegisterAudioFocusChangeListener();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "unRegisterAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Reads the current speakerphone state on the main thread and sets it as the default device
     * again, passing true where setDefaultAudioRouteToSpeakerphone passes false.
     */
    @CalledByNative
    private void resetSpeakerphone() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();

                if (isSpeakerphoneOn) {
                    aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.SPEAKER_PHONE, true);
                } else {
                    aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.EARPIECE, true);
                }
            }
        });
    }

    /**
     * On devices whose brand is "alps", every feature is reported as unsupported. Hardware AEC is
     * probed only when isManualConfigAEC is true, and AGC is always reported false. Because the
     * low-latency flags set here are read later by the parameter getters, this must run before
     * them.
     */
    @CalledByNative
    private void updateAudioParameters(boolean isManualConfigAEC, boolean isUseHardwareAEC) {
        String brand = Build.BRAND;

        if (isManualConfigAEC && !brand.equals("alps")) {
            hardwareAEC = isAcousticEchoCancelerSupported();
        } else {
            hardwareAEC = false;
        }

        hardwareAGC = false;
        hardwareNS = false;
        lowLatencyOutput = false;
        lowLatencyInput = false;
        proAudio = false;

        if (!brand.equals("alps")) {
            hardwareNS = isNoiseSuppressorSupported();

            lowLatencyOutput = isLowLatencyOutputSupported();
            lowLatencyInput = isLowLatencyInputSupported();
            proAudio = isProAudioSupported();
        }

        // Cache the audio features in native.
        nativeCacheAudioFeatures(hardwareAEC, hardwareAGC, hardwareNS, lowLatencyOutput, lowLatencyInput, proAudio,
                nativeAudioManager);
    }

    /**
     * Sets only the default device (second argument false), whereas enableSpeakerphone selects a
     * device with true.
     */
    @CalledByNative
    private void setDefaultAudioRouteToSpeakerphone(final boolean defaultToSpeakerphone) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (defaultToSpeakerphone) {
                        aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.SPEAKER_PHONE, false);
                    } else {
                        aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.EARPIECE, false);
                    }
                }
            }
        });
    }

    /**
     * True selects the speaker and false selects the earpiece; no other device can be chosen
     * through this call.
     */
    @CalledByNative
    private void enableSpeakerphone(final boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (enable) {
                        aliRtcAudioManager.selectAudioDevice(AudioDevice.SPEAKER_PHONE, true);
                    } else {
                        aliRtcAudioManager.selectAudioDevice(AudioDevice.EARPIECE, true);
                    }
                }
            }
        });
    }

    /**
     * Without delayed Bluetooth, the SCO change runs synchronously on the native caller's thread,
     * unlike most other calls here.
     */
    @CalledByNative
    private void enableBluetoothSCOMode(final boolean enable) {
        // Runs immediately, or on the main thread when bluetooth start is delayed.
        Runnable fun = new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    AlivcLog.i(TAG, "[audio]::" + "enableBluetoothSCOMode " + enable);
                    aliRtcAudioManager.enableBluetoothSCO(enable);
                } else {
                    AlivcLog.e(TAG, "[audio]::" + "enableBluetoothSCOMode failed. enable: " + enable);
                }
            }
        };

        if (!delayStartBluetooth) {
            fun.run();
        } else {
            mHandler.post(fun);
        }
    }

    /**
     * Returns 0 before monitoring starts on the main thread; startup errors are only logged.
     */
    @CalledByNative
    private int startAudioRouter() {
        AlivcLog.i(TAG, "[audio]::" + "startAudioRouter" + WebRtcAudioUtils.getThreadInfo());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.startMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::" + "startAudioRouter error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Restores the saved audio state before stopping the monitor, both in one main-thread task, so
     * the restore runs before monitoring stops.
     */
    @CalledByNative
    private int stopAudioRouter() {
        AlivcLog.i(TAG, "[audio]::" + "stopAudioRouter" + WebRtcAudioUtils.getThreadInfo());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.restoreState();
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::" + "stopAudioRouter error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Idempotent: a second call returns true without doing anything. Apart from logging the
     * current mode, it only sets the flag that opens the listener callbacks.
     */
    @CalledByNative
    private boolean init() {
        AlivcLog.i(TAG,
                "[audio]::" + "init" + WebRtcAudioUtils.getThreadInfo() + ", " +
                        "AlivcBusiness=" + alivcBusiness.ordinal());

        if (initialized) {
            return true;
        }

        final int audioMode = audioManager.getMode();
        AlivcLog.i(TAG, "[audio]::audio mode is: " + audioModeToString(audioMode));

        initialized = true;
        return true;
    }

    /**
     * Does nothing unless init ran. The listener is detached first so teardown raises no
     * callbacks; restoreState runs on the caller's thread, while stopMonitor and earback destroy
     * are posted to the main thread and run later, in that order.
     */
    @CalledByNative
    private void dispose() {
        AlivcLog.i(TAG,
                "[audio]::" + "dispose" + WebRtcAudioUtils.getThreadInfo() + ", " +
                        "AlivcBusiness=" + alivcBusiness.ordinal());

        if (!initialized) {
            return;
        }

        initialized = false;

        aliRtcAudioManager.setAudioDeviceEventListener(null);
        aliRtcAudioManager.restoreState();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::" + "stopAudioRouter error: " + e.getMessage());
                }
            }
        });

        destroyHardwareEarback();
    }

    /**
     * Checked on each call rather than cached, so a permission granted at runtime is seen
     * immediately.
     */
    @CalledByNative
    private boolean hasAudioRecordPermission() {
        return WebRtcAudioUtils.hasPermission(
                ContextUtils.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Example for stereo at a preferred 16000 Hz: bytesPerFrame is 4, so a minimum of 2560 bytes
     * gives 640 frames. If that size is zero or less, preferredSampleRate is reset to 0 and the
     * device output rate is used instead.
     */
    @CalledByNative
    private void getAudioRecordParameters(boolean isUseJavaAudioClass, int inputChannels, int preferredSampleRate) {
        if (!initialized) {
            AlivcLog.w(TAG, "[audio]::" + "getAudioRecordParameters virtualAudioRecord ,without init");
        }

        this.inputChannels = inputChannels;
        if (preferredSampleRate > 0) {
            inputBufferSize = getMinInputFrameSize(preferredSampleRate, inputChannels);
            if (inputBufferSize <= 0) {
                preferredSampleRate = 0;
            }
        }
        // The buffer is computed again after the rate is chosen, because the low-latency path
        // ignores the preferred-rate result.
        sampleRate = preferredSampleRate > 0 ?
                preferredSampleRate : getNativeOutputSampleRate();
        inputBufferSize = lowLatencyInput ?
                getLowLatencyInputFramesPerBuffer() :
                getMinInputFrameSize(sampleRate, this.inputChannels);
        // Candidate rates are tried in this order, and the first with a positive frame count wins;
        // if every rate fails, sampleRate keeps its previous value.
        if (inputBufferSize <= 0 || sampleRate <= 0) {
            int[] sampleRates = new int[]{48000, 44100, 16000, 8000};
            for (int s : sampleRates) {
                inputBufferSize = getMinInputFrameSize(s, inputChannels);
                if (inputBufferSize > 0) {
                    sampleRate = s;
                    break;
                }
            }
        }

        // The fallback replaces a size of zero or less left by the probing above.
        if (inputBufferSize <= 0) {
            inputBufferSize = DEFAULT_MIN_BUFFER_SIZE;
        }

        nativeCacheAudioRecordParameters(sampleRate, this.inputChannels, inputBufferSize, nativeAudioManager);
    }

    /**
     * Writes the same sampleRate field as getAudioRecordParameters, so the field holds whichever
     * was called last, but each call sends its own value to native immediately.
     */
    @CalledByNative
    private void getAudioPlayoutParameters(boolean isUseJavaAudioClass, int outputChannels) {
        if (!initialized) {
            AlivcLog.w(TAG, "[audio]::" + "getAudioPlayoutParameters virtualAudioPlay ,without init");
        }

        this.outputChannels = outputChannels;
        sampleRate = getNativeOutputSampleRate();
        // The Java path uses the low-latency property or the AudioTrack minimum; the native path
        // uses the property raised to at least 10 ms.
        if (isUseJavaAudioClass) {
            outputBufferSize = lowLatencyOutput ?
                    getLowLatencyOutputFramesPerBuffer() :
                    getMinOutputFrameSize(sampleRate, this.outputChannels);
        } else {
            outputBufferSize = getMinNativeOutputFramesPerBuffer(sampleRate);
        }

        nativeCacheAudioPlayoutParameters(sampleRate, this.outputChannels, outputBufferSize, nativeAudioManager);
    }

    // Check if the device supports low-latency output.
    private boolean isLowLatencyOutputSupported() {
        // Reports only the package-manager feature flag, with no OS version check.
        return ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    // Check if the device supports low-latency input.
    public boolean isLowLatencyInputSupported() {
        // Low-latency input also requires Lollipop or later, on top of the output feature.
        return WebRtcAudioUtils.runningOnLollipopOrHigher()
                && isLowLatencyOutputSupported();
    }

    // Check for API level 23 to ensure that this method does no try to
    // call a method that does not exists.
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isProAudioSupported() {
        return WebRtcAudioUtils.runningOnMarshmallowOrHigher()
                && ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUDIO_PRO);
    }

    // Returns the native output sample rate for this device's output stream.
    private int getNativeOutputSampleRate() {
        // Use the overridden default sample rate if one is set.
        if (WebRtcAudioUtils.isDefaultSampleRateOverridden()) {
            // An override takes priority over the device property on every OS version.
            AlivcLog.i(TAG, "[audio]::Default sample rate is overriden " +
                    "to " + WebRtcAudioUtils.getDefaultSampleRateHz() + " Hz");
            return WebRtcAudioUtils.getDefaultSampleRateHz();
        }

        // The sampling rate retrieved from the "android.media.property.OUTPUT_SAMPLE_RATE"
        // property for default is used as the sample rate.
        int sampleRateHz;
        // Before Jelly Bean MR1 there is no property to read, so the utility default is used.
        if (WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            sampleRateHz = getSampleRateOnJellyBeanMR10OrHigher();
        } else {
            sampleRateHz = WebRtcAudioUtils.getDefaultSampleRateHz();
        }
        AlivcLog.i(TAG, "[audio]::Sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;
    }

    // Returns the native output buffer size for low-latency output streams.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getNativeOutputFramesPerBuffer() {
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer =
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return framesPerBuffer == null
                ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    /**
     * Example: at 48000 Hz, 240 frames is 5 ms, below the 10 ms minimum, so it becomes 480 frames;
     * 256 frames at 16000 Hz is 16 ms and is kept. The integer formula truncates, so 44100 Hz
     * gives 441 frames.
     */
    private int getMinNativeOutputFramesPerBuffer(int sampleRateInHz) {
        WebRtcAudioUtils.assertTrue(sampleRateInHz > 0);

        // Enforce a buffer of at least MIN_NATIVE_OUTPUT_BUFFER_IN_MS.
        int framesPerBuffer = getNativeOutputFramesPerBuffer();
        float bufferInMs = framesPerBuffer * 1000.0f / sampleRateInHz;
        if (bufferInMs < MIN_NATIVE_OUTPUT_BUFFER_IN_MS) {
            framesPerBuffer = sampleRateInHz * MIN_NATIVE_OUTPUT_BUFFER_IN_MS / 1000;
        }

        return framesPerBuffer;
    }

    // Returns the native output sample rate for this device's output stream.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getSampleRateOnJellyBeanMR10OrHigher() {
        // A null property falls back to the utility default rate; a non-numeric value throws
        // NumberFormatException.
        String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return (sampleRateString == null)
                ? WebRtcAudioUtils.getDefaultSampleRateHz() : Integer.parseInt(sampleRateString);
    }

    // Returns the native output buffer size for low-latency output streams.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getLowLatencyOutputFramesPerBuffer() {
        WebRtcAudioUtils.assertTrue(isLowLatencyOutputSupported());
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer =
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return framesPerBuffer == null
                ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    private static boolean isAcousticEchoCancelerSupported() {
        return WebRtcAudioEffects.canUseAcousticEchoCanceler();
    }

    private static boolean isNoiseSuppressorSupported() {
        return WebRtcAudioEffects.canUseNoiseSuppressor();
    }

    /**
     * Converts AudioTrack's minimum size in bytes into frames. Example: mono 16-bit gives 2 bytes
     * per frame, so 3840 bytes becomes 1920 frames. Any channel count other than 1 uses the stereo
     * config, but the divisor still uses the real count. Negative error codes are divided too, for
     * example -2 / 4 = 0, which is why callers test for a result of zero or less.
     */
    private static int getMinOutputFrameSize(int sampleRateInHz, int numChannels) {
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig =
                (numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT) / bytesPerFrame;
    }

    /**
     * Input reuses the output frames-per-buffer property; there is no separate input property.
     */
    private int getLowLatencyInputFramesPerBuffer() {
        WebRtcAudioUtils.assertTrue(isLowLatencyInputSupported());
        return getLowLatencyOutputFramesPerBuffer();
    }

    /**
     * Same byte-to-frame conversion as getMinOutputFrameSize, using AudioRecord and the input
     * channel configs.
     */
    private static int getMinInputFrameSize(int sampleRateInHz, int numChannels) {
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig =
                (numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT) / bytesPerFrame;
    }

    /**
     * Audio device events interface's implementation.
     */
    @Override
    public void onAudioRouteChanged(int audioRouteType) {
        // Events before init or after dispose are dropped, not queued.
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,without init");
            return;
        }

        // mUiCallbackEnable is static, so turning it off silences every instance at once.
        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioRouteChanged, audioDeviceType: " + audioRouteType);
        nativeOnAudioRouteChanged(audioRouteType, nativeAudioManager);

        // Re-apply hardware earback when the route changes to type 1.
        if (audioRouteType == 1 && enableHardwareEarback) {
            // Calls the native-facing method, so the re-enable is posted to the main thread and
            // runs after this callback returns.
            enableHardwareEarback(enableHardwareEarback);
        }
    }

    @Override
    public void onAudioInterrupted(boolean interrupted) {
        // The same two guards as the route callback decide whether the interruption reaches
        // native.
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,without init");
            return;
        }

        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioInterrupted, Interrupted: " + interrupted);
        nativeOnAudioInterrupted(interrupted, nativeAudioManager);
    }

    @Override
    public void onAudioFocusChanged(int audioFocusChanged) {
        // Focus changes are passed to native as the raw integer with no mapping.
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,without init");
            return;
        }

        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioFocusChanged, audioFocusChanged: " + audioFocusChanged);
        nativeOnAudioFocusChanged(audioFocusChanged, nativeAudioManager);
    }

    @Override
    public void onAudioVolumeChanged(int mediaVolume, int voiceVolume) {
        // Both volumes are forwarded together even if only one changed.
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,without init");
            return;
        }

        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,can not callback native");
            return;
        }

        AlivcLog.i(TAG, "[audio]::onAudioVolumeChanged, " +
                "mediaVolume: " + mediaVolume + " " +
                "voiceVolume: " + voiceVolume);

        nativeOnAudioVolumeChanged(mediaVolume, voiceVolume, nativeAudioManager);
    }

    // Native methods.
    @CalledByNative
    private native void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC,
            boolean hardwareNS, boolean lowLatencyOutput, boolean lowLatencyInput,
            boolean proAudio, long nativeAudioManager);

    /**
     * Receives the final rate, channel count and buffer size in frames chosen by
     * getAudioRecordParameters.
     */
    @CalledByNative
    private native void nativeCacheAudioRecordParameters(int sampleRate, int channels, int bufferSize,
            long nativeAudioManager);

    /**
     * Receives the playout rate, channel count and buffer size in frames chosen by
     * getAudioPlayoutParameters.
     */
    @CalledByNative
    private native void nativeCacheAudioPlayoutParameters(int sampleRate, int channels, int bufferSize,
            long nativeAudioManager);

    /**
     * Called only from onAudioRouteChanged, after both guards pass.
     */
    @CalledByNative
    private native void nativeOnAudioRouteChanged(int audioRouteType, long nativeAudioManager);

    @CalledByNative
    private native void nativeOnAudioInterrupted(boolean interrupted, long nativeAudioManager);

    @CalledByNative
    private native void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager);

    @CalledByNative
    private native void nativeOnAudioVolumeChanged(int mediaVolume, int voiceVolume,
            long nativeAudioManager);
}
