/*
 * Bridges the public client-engine API to a native media engine over JNI, keeping one shared
 * instance per process. createEngineInternal builds or reuses that instance under a static lock.
 * setupNative creates native handles for the listener, the audio and video frame observers and the
 * engine, then starts a device monitor whose network and app-state events are pushed to the
 * engine; destroyInternal tears all of it down. Almost every API method checks the engine handle,
 * logs start and end, converts enums and nullable fields to plain values, and returns the native
 * result code.
 */
package com.alibaba.aoq.clientsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitor;
import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Instances come only from createEngineInternal through the private constructor. Every handle
 * field is reset to 0 on release, so after destroyInternal the next create starts from empty
 * handles on a new instance.
 */
public final class AoqClientEngineImpl extends AoqClientEngine {
    private static final String TAG = "AoqClientEngineImpl";

    /**
     * Guards sInstance during create and destroy and also serializes render-view binding in
     * applyRenderView. Because releaseNative runs inside this lock, a view cannot be bound while
     * the engine is being released.
     */
    private static final Object sLock = new Object();

    /**
     * Null before the first create and after destroyInternal; a repeated create reuses this object
     * instead of replacing it.
     */
    @Nullable
    private static AoqClientEngineImpl sInstance;

    static {
        // A failed load is swallowed here, so the UnsatisfiedLinkError only surfaces when a native
        // method is first invoked, not when the class is initialized.
        try {
            System.loadLibrary("aoq_client_sdk");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Native engine pointer, where 0 means no engine exists. Nearly every API method checks it
     * before calling into native code. It is set in setupNative and cleared in releaseNative.
     */
    private long nativeEngineHandle;
    /**
     * Native wrapper around the Java listener. It is created once and rebound on later creates,
     * and it is passed into nativeCreateEngine, which is why releaseNative destroys it only after
     * the engine.
     */
    private long nativeListenerHandle;
    /**
     * The audio observer handle is passed to both setAudioFrameObserver and
     * enableAudioFrameObserver. The video handle below is passed only to setVideoFrameObserver.
     * Both stay alive until release, regardless of which Java listener is attached.
     */
    private long nativeAudioFrameObserverHandle;
    private long nativeVideoFrameObserverHandle;

    /**
     * Adapters bound to local render slots, keyed by track type value, with at most one per track.
     * applyRenderView and unbindTracksOnView keep a given source view in at most one entry across
     * this map and the remote one.
     */
    @NonNull
    private final Map<Integer, AoqRenderViewAdapter> localRenderViewAdapters = new HashMap<>();
    /**
     * Remote counterpart of localRenderViewAdapters, with the same one-adapter-per-track and
     * one-track-per-view rules.
     */
    @NonNull
    private final Map<Integer, AoqRenderViewAdapter> remoteRenderViewAdapters = new HashMap<>();

    /**
     * Application context stored by setupNative. startScreenCapture, registerOrientationListener
     * and updateDeviceOrientation all return early while it is null.
     */
    @Nullable
    private Context appContext;

    /**
     * Latest listener given to create. onScreenCaptureState copies it into a local before the null
     * check, so the check and the call use the same instance.
     */
    @Nullable
    private AoqClientListener listener;

    /**
     * Obtained from AoqDeviceMonitor.getInstance only when the native listener is first created.
     * It is null after release, which makes startDeviceMonitor a no-op.
     */
    @Nullable
    private AoqDeviceMonitor deviceMonitor;

    /**
     * Created once per engine lifetime with this engine as its callback target, and registered
     * with native code as the screen-capture event sink right after the engine is created.
     */
    @Nullable
    private AoqScreenShareManager screenShareManager;

    /**
     * Non-null only while sensor orientation tracking is enabled. It is set back to null when the
     * device cannot detect orientation, so a later register attempt retries.
     */
    @Nullable
    private OrientationEventListener mOrientationEventListener;
    /**
     * Receiver for configuration changes. It is registered on appContext and must be unregistered
     * from that same context.
     */
    @Nullable
    private BroadcastReceiver mOrientationBroadcastReceiver;
    /**
     * Last display rotation pushed to native code, stored as the Display rotation constant (0 to
     * 3). -1 means nothing has been pushed yet, so the first real reading always differs and gets
     * sent.
     */
    private int mLastDisplayRotation = -1;

    private AoqClientEngineImpl() {}

    /**
     * Returns the singleton and creates it on the first call. A repeated call without
     * destroyInternal reuses the instance: setupNative rebinds the existing native listener to the
     * new one, but because the engine handle is already non-zero, the new config never reaches
     * nativeCreateEngine.
     */
    @NonNull
    static AoqClientEngineImpl createEngineInternal(
            @NonNull Context context,
            @NonNull AoqCreateConfig config,
            @NonNull AoqClientListener listener) {
        AlivcLog.i(TAG, "createEngineInternal [API] start");
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AoqClientEngineImpl();
            }
            // The application context outlives single components, so it is what the engine, the
            // screen-share manager and the receivers keep. If getApplicationContext returns null,
            // the given context is used instead.
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            sInstance.setupNative(appContext, config, listener);
            AlivcLog.i(TAG, "createEngineInternal [API] end");
            return sInstance;
        }
    }

    /**
     * Releases native resources and clears the singleton while holding the lock. It returns 0 even
     * when no instance exists, so it can be called repeatedly.
     */
    static int destroyInternal() {
        AlivcLog.i(TAG, "destroyInternal [API] start");
        synchronized (sLock) {
            if (sInstance != null) {
                sInstance.releaseNative();
                sInstance = null;
            }
            AlivcLog.i(TAG, "destroyInternal [API] end, 0");
            return 0;
        }
    }

    /**
     * Static and handle-free, so it works before any engine is created. A null native string is
     * turned into an empty string.
     */
    @NonNull
    static String getVersionInternal() {
        String version = nativeGetVersion();
        return version == null ? "" : version;
    }

    /**
     * The order of steps matters. ContextUtils is initialized before any native object is created.
     * The listener handle must exist before nativeCreateEngine, which takes it. The screen-share
     * manager must exist before the engine, so it can be registered as the sink right after
     * creation. Each handle is created only while it is 0, so a repeated call fills only missing
     * handles.
     */
    private void setupNative(
            @NonNull Context appContext,
            @NonNull AoqCreateConfig config,
            @NonNull AoqClientListener listener) {
        this.appContext = appContext;
        if (screenShareManager == null) {
            screenShareManager = new AoqScreenShareManager(appContext, this);
        }
        this.listener = listener;

        ContextUtils.initialize(appContext);
        // The first create builds the native listener and the hardware info; later creates only
        // rebind the existing native listener to the new Java listener.
        if (nativeListenerHandle == 0L) {
            nativeListenerHandle = nativeCreateListener(listener);
            deviceMonitor = AoqDeviceMonitor.getInstance();
            deviceMonitor.nativeCreateHardWareInfo();
        } else {
            nativeUpdateListener(nativeListenerHandle, listener);
        }
        if (nativeAudioFrameObserverHandle == 0L) {
            nativeAudioFrameObserverHandle = nativeCreateAudioFrameObserver();
        }
        if (nativeVideoFrameObserverHandle == 0L) {
            nativeVideoFrameObserverHandle = nativeCreateVideoFrameObserver();
        }
        // Null workDir and extras become empty strings, because the native signature marks both as
        // non-null.
        if (nativeEngineHandle == 0L) {
            nativeEngineHandle = nativeCreateEngine(
                    appContext,
                    config.workDir == null ? "" : config.workDir,
                    config.enableDumpAudio,
                    config.isBTScoMode,
                    config.maxEncodedVideoFrameBytes,
                    config.enableDropOversizedVideoFrame,
                    config.extras == null ? "" : config.extras,
                    nativeListenerHandle);
            // The sink is registered only when native creation succeeded. A 0 handle here leaves
            // every guarded API method returning the state-invalid code.
            if (nativeEngineHandle != 0L) {
                nativeSetScreenCaptureEventSink(nativeEngineHandle, screenShareManager);
            }
        }
        // Runs on every setupNative call, including repeated creates, each time with a fresh
        // delegate.
        startDeviceMonitor(appContext);
    }

    /**
     * Forwards monitor callbacks to native setters as enum values. The callbacks read
     * nativeEngineHandle when each event arrives, so events delivered after release are dropped
     * instead of reaching a freed engine.
     */
    private void startDeviceMonitor(@NonNull Context context) {
        if (deviceMonitor == null) return;
        deviceMonitor.start(context, new AoqDeviceMonitor.Delegate() {
            @Override
            public void onNetStatusChanged(@NonNull AoqDeviceMonitorTypes.NetStatusInfo info) {
                if (nativeEngineHandle != 0L) {
                    // Each network event updates both reachability and network type, in that
                    // order.
                    nativeSetNetworkStatus(nativeEngineHandle, info.reachability.getValue());
                    nativeSetNetworkType(nativeEngineHandle, info.netType.getValue());
                }
            }
            @Override
            public void onAppStateChanged(@NonNull AoqDeviceMonitorTypes.AppStateInfo info) {
                if (nativeEngineHandle != 0L) {
                    nativeSetAppState(nativeEngineHandle, info.runState.getValue());
                }
            }
        });
    }

    /**
     * Tears down in dependency order. First go the Java-side pieces that feed or reference the
     * engine: orientation tracking, screen share, the device monitor and the view adapters. Then
     * the engine itself is destroyed, and only then the listener and observer handles it was
     * given. Each handle is zeroed after destruction, so later API calls see the engine as absent.
     */
    private void releaseNative() {
        unregisterOrientationListener();

        if (screenShareManager != null) {
            screenShareManager.close();
            screenShareManager = null;
        }

        if (deviceMonitor != null) {
            // Hardware info is destroyed before the monitor is stopped, which mirrors the first
            // create, where it is built right after the instance is obtained.
            deviceMonitor.nativeDestroyHardWareInfo();
            deviceMonitor.stop();
            deviceMonitor = null;
        }
        // Adapters are only detached and cleared on the Java side; no per-track nativeSetLocalView
        // or nativeSetRemoteView clear is issued before the engine is destroyed.
        releaseRenderViewAdapters(localRenderViewAdapters);
        releaseRenderViewAdapters(remoteRenderViewAdapters);

        if (nativeEngineHandle != 0L) {
            nativeDestroyEngine(nativeEngineHandle);
            nativeEngineHandle = 0L;
        }
        if (nativeListenerHandle != 0L) {
            nativeDestroyListener(nativeListenerHandle);
            nativeListenerHandle = 0L;
        }
        if (nativeAudioFrameObserverHandle != 0L) {
            nativeDestroyAudioFrameObserver(nativeAudioFrameObserverHandle);
            nativeAudioFrameObserverHandle = 0L;
        }
        if (nativeVideoFrameObserverHandle != 0L) {
            nativeDestroyVideoFrameObserver(nativeVideoFrameObserverHandle);
            nativeVideoFrameObserverHandle = 0L;
        }
    }

    /**
     * Flattens the relay list into parallel arrays that share one index, because the JNI signature
     * takes strings and primitive arrays. The track lists are likewise split into a type array and
     * a mode array of equal length.
     */
    @Override
    public int connect(@NonNull AoqConnectConfig config) {
        // A null relay list counts as zero relays, which yields four empty arrays rather than null
        // ones.
        int relayCount = config.relayEndpoints == null ? 0 : config.relayEndpoints.size();
        AlivcLog.i(TAG, "connect [API] start, relayCount=" + relayCount
                + ",pubCount=" + (config.publishTracks == null ? 0 : config.publishTracks.size())
                + ",subCount=" + (config.subscribeTracks == null ? 0 : config.subscribeTracks.size()));
        // When no engine exists, the method returns the state-invalid code before building any
        // arrays. The same guard opens almost every API method below.
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "connect [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }

        String[] relayEndpoints = new String[relayCount];
        int[] relayPorts = new int[relayCount];
        int[] relayTcpPorts = new int[relayCount];
        int[] relayRouteIndexes = new int[relayCount];
        for (int i = 0; i < relayCount; ++i) {
            AoqRelayEndpoint endpoint = config.relayEndpoints.get(i);
            // A null entry still takes its slot, so all four arrays stay aligned: it becomes an
            // empty endpoint with ports 0.
            relayEndpoints[i] = endpoint == null || endpoint.endpoint == null ? "" : endpoint.endpoint;
            relayPorts[i] = endpoint == null ? 0 : endpoint.port;
            relayTcpPorts[i] = endpoint == null ? 0 : endpoint.tcpPort;
            // A missing or negative routeIndex falls back to the entry's position. Example: three
            // relays whose route indexes are 5, -1 and 7 produce the route array {5, 1, 7}.
            relayRouteIndexes[i] = endpoint == null || endpoint.routeIndex < 0 ? i : endpoint.routeIndex;
        }
        // Null token, sid, fingerprint and workspace hash are sent as empty strings, so native
        // code never receives null for them.
        int ret = nativeConnect(
                nativeEngineHandle,
                config.token == null ? "" : config.token,
                config.sid == null ? "" : config.sid,
                config.certFingerprint == null ? "" : config.certFingerprint,
                relayEndpoints,
                relayPorts,
                relayTcpPorts,
                relayRouteIndexes,
                config.workspaceIdHash == null ? "" : config.workspaceIdHash,
                tracksToTypes(config.publishTracks),
                tracksToTypes(config.subscribeTracks),
                tracksToTrackModes(config.publishTracks),
                tracksToTrackModes(config.subscribeTracks));
        AlivcLog.i(TAG, "connect [API] end, " + ret);
        return ret;
    }

    /**
     * Leaves nativeEngineHandle set, so the Java-side checks still allow a later connect. Only
     * destroyInternal clears the handle.
     */
    @Override
    public int disconnect() {
        AlivcLog.i(TAG, "disconnect [API] start");
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "disconnect [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeDisconnect(nativeEngineHandle);
        AlivcLog.i(TAG, "disconnect [API] end, " + ret);
        return ret;
    }

    /**
     * The argument order here is isExternal, isVoipMode, channel, which differs from
     * nativeStartAudioPlayer. Keep each call matched to its own native signature.
     */
    @Override
    public int startAudioCapture(@NonNull AoqAudioCaptureConfig config) {
        AlivcLog.i(TAG, "startAudioCapture [API] start, isExternal=" + config.isExternal
                + ",channel=" + config.channel);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "startAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStartAudioCapture(nativeEngineHandle, config.isExternal, config.isVoipMode, config.channel);
        AlivcLog.i(TAG, "startAudioCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioCapture() {
        AlivcLog.i(TAG, "stopAudioCapture [API] start");
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "stopAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopAudioCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int muteAudioCapture(boolean mute) {
        AlivcLog.i(TAG, "muteAudioCapture [API] start, mute=" + mute);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "muteAudioCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeMuteAudioCapture(nativeEngineHandle, mute);
        AlivcLog.i(TAG, "muteAudioCapture [API] end, " + ret);
        return ret;
    }

    /**
     * In this native call isDefaultSpeaker comes first and isVoipMode last.
     */
    @Override
    public int startAudioPlayer(@NonNull AoqAudioPlaybackConfig config) {
        AlivcLog.i(TAG, "startAudioPlayer [API] start, isExternal=" + config.isExternal
                + ",channel=" + config.channel);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "startAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStartAudioPlayer(nativeEngineHandle,
                config.isDefaultSpeaker,
                config.isExternal,
                config.channel,
                config.isVoipMode);
        AlivcLog.i(TAG, "startAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioPlayer() {
        AlivcLog.i(TAG, "stopAudioPlayer [API] start");
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "stopAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopAudioPlayer(nativeEngineHandle);
        AlivcLog.i(TAG, "stopAudioPlayer [API] end, " + ret);
        return ret;
    }

    /**
     * fadeMs is forwarded without any range check on the Java side, as in resumeAudioPlayer.
     */
    @Override
    public int pauseAudioPlayer(int fadeMs) {
        AlivcLog.i(TAG, "pauseAudioPlayer [API] start, fadeMs=" + fadeMs);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "pauseAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePauseAudioPlayer(nativeEngineHandle, fadeMs);
        AlivcLog.i(TAG, "pauseAudioPlayer [API] end, " + ret);
        return ret;
    }

    @Override
    public int resumeAudioPlayer(int fadeMs) {
        AlivcLog.i(TAG, "resumeAudioPlayer [API] start, fadeMs=" + fadeMs);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "resumeAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeResumeAudioPlayer(nativeEngineHandle, fadeMs);
        AlivcLog.i(TAG, "resumeAudioPlayer [API] end, " + ret);
        return ret;
    }

    /**
     * Unlike pause and resume, this call targets a single track type, which is passed as its enum
     * value.
     */
    @Override
    public int interruptAudioPlayer(@NonNull AoqTrackType trackType, int fadeMs) {
        AlivcLog.i(TAG, "interruptAudioPlayer [API] start, trackType=" + trackType.getValue()
                + ",fadeMs=" + fadeMs);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "interruptAudioPlayer [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeInterruptAudioPlayer(nativeEngineHandle, trackType.getValue(), fadeMs);
        AlivcLog.i(TAG, "interruptAudioPlayer [API] end, " + ret);
        return ret;
    }

    /**
     * The setter goes through native code, while isSpeakerphoneEnabled below reads the platform
     * AudioManager instead of asking native code.
     */
    @Override
    public int enableSpeakerphone(boolean enable) {
        AlivcLog.i(TAG, "enableSpeakerphone [API] start, enable=" + enable);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "enableSpeakerphone [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableSpeakerphone(nativeEngineHandle, enable);
        AlivcLog.i(TAG, "enableSpeakerphone [API] end, " + ret);
        return ret;
    }

    /**
     * Returns false when there is no engine, context or AudioManager, or when any exception is
     * thrown. On devices without the telephony feature it returns true without consulting
     * AudioManager; the log calls that case having no earpiece.
     */
    @Override
    public boolean isSpeakerphoneEnabled() {
        AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] start");
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "isSpeakerphoneEnabled [API] end, false");
            return false;
        }

        final boolean isSpeakerphoneOn;
        try {
            // Reads the context registered with ContextUtils in setupNative rather than the
            // appContext field.
            Context context = ContextUtils.getApplicationContext();
            if (context == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] context is null");
                return false;
            }

            boolean hasTelephony = context.getApplicationContext()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (!hasTelephony) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] no earpiece");
                return true;
            }

            AudioManager audioManager = (AudioManager) context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] audio manager is null");
                return false;
            }

            isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            AlivcLog.i(TAG, "isSpeakerphoneEnabled [API] isSpeakerphoneOn=" + isSpeakerphoneOn);
        } catch (Exception ignored) {
            return false;
        }
        return isSpeakerphoneOn;
    }

    /**
     * One AoqAudioCodecConfig shape serves both encoder and decoder, and all five values, bitrate
     * included, are forwarded in both cases.
     */
    @Override
    public int setAudioEncoderConfig(@NonNull AoqAudioCodecConfig config) {
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioEncoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioEncoderConfig(
                nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);
        AlivcLog.i(TAG, "setAudioEncoderConfig [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioDecoderConfig(@NonNull AoqAudioCodecConfig config) {
        AlivcLog.i(TAG, "setAudioDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channel=" + config.channel
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioDecoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioDecoderConfig(
                nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.sampleRate,
                config.channel,
                config.bitrate);
        AlivcLog.i(TAG, "setAudioDecoderConfig [API] end, " + ret);
        return ret;
    }

    /**
     * fileId is the key that the later stop, pause, resume, position and volume calls use.
     * fileName, cycles, start position and both volumes are forwarded as given.
     */
    @Override
    public int startAudioFile(@NonNull String fileId, @NonNull AoqAudioFileMixConfig config) {
        AlivcLog.i(TAG, "startAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "startAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStartAudioFile(
                nativeEngineHandle,
                fileId,
                config.fileName,
                config.cycles,
                config.startPosMs,
                config.publishVolume,
                config.playoutVolume);
        AlivcLog.i(TAG, "startAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "stopAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "stopAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "stopAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int pauseAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "pauseAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "pauseAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePauseAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "pauseAudioFile [API] end, " + ret);
        return ret;
    }

    @Override
    public int resumeAudioFile(@NonNull String fileId) {
        AlivcLog.i(TAG, "resumeAudioFile [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "resumeAudioFile [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeResumeAudioFile(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "resumeAudioFile [API] end, " + ret);
        return ret;
    }

    /**
     * Returns a long. With no engine it returns the negated state-invalid code value, unlike the
     * int setters, which return the value unchanged. The position getter and both volume getters
     * use the same negation.
     */
    @Override
    public long getAudioFileDuration(@NonNull String fileId) {
        AlivcLog.i(TAG, "getAudioFileDuration [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "getAudioFileDuration [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        long ret = nativeGetAudioFileDuration(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "getAudioFileDuration [API] end, " + ret);
        return ret;
    }

    @Override
    public long getAudioFileCurrentPosition(@NonNull String fileId) {
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] start, fileId=" + fileId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "getAudioFileCurrentPosition [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        long ret = nativeGetAudioFileCurrentPosition(nativeEngineHandle, fileId);
        AlivcLog.i(TAG, "getAudioFileCurrentPosition [API] end, " + ret);
        return ret;
    }

    /**
     * positionMillis is forwarded as a long without clamping to the duration.
     */
    @Override
    public int setAudioFilePositionMillis(@NonNull String fileId, long positionMillis) {
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] start, fileId=" + fileId
                + ",positionMillis=" + positionMillis);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioFilePositionMillis [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioFilePositionMillis(nativeEngineHandle, fileId, positionMillis);
        AlivcLog.i(TAG, "setAudioFilePositionMillis [API] end, " + ret);
        return ret;
    }

    /**
     * type is sent as its enum value in the native direction argument; volume is passed through
     * unchecked.
     */
    @Override
    public int setAudioFileVolume(@NonNull String fileId, @NonNull AoqAudioStreamDirection type, int volume) {
        AlivcLog.i(TAG, "setAudioFileVolume [API] start, fileId=" + fileId
                + ",type=" + type.getValue()
                + ",volume=" + volume);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioFileVolume [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioFileVolume(nativeEngineHandle, fileId, type.getValue(), volume);
        AlivcLog.i(TAG, "setAudioFileVolume [API] end, " + ret);
        return ret;
    }

    @Override
    public int getAudioFileVolume(@NonNull String fileId, @NonNull AoqAudioStreamDirection type) {
        AlivcLog.i(TAG, "getAudioFileVolume [API] start, fileId=" + fileId
                + ",type=" + type.getValue());
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "getAudioFileVolume [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeGetAudioFileVolume(nativeEngineHandle, fileId, type.getValue());
        AlivcLog.i(TAG, "getAudioFileVolume [API] end, " + ret);
        return ret;
    }

    /**
     * Registers a stream under streamId, which the push, volume, clear and remove calls below then
     * refer to. codecType, both volumes and maxBufferDuration are forwarded even though the log
     * shows only some of the fields.
     */
    @Override
    public int addAudioExternalStream(@NonNull String streamId, @NonNull AoqAudioExternalStreamConfig config) {
        AlivcLog.i(TAG, "addAudioExternalStream [API] start, streamId=" + streamId
                + ",trackType=" + config.trackType.getValue()
                + ",channels=" + config.channels
                + ",sampleRate=" + config.sampleRate
                + ",enable3A=" + config.enable3A);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "addAudioExternalStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeAddAudioExternalStream(
                nativeEngineHandle,
                streamId,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.channels,
                config.sampleRate,
                config.playoutVolume,
                config.publishVolume,
                config.maxBufferDuration,
                config.enable3A);
        AlivcLog.i(TAG, "addAudioExternalStream [API] end, " + ret);
        return ret;
    }

    /**
     * Logs at debug level because this is called once per pushed frame. dataSize travels
     * separately from the byte array, and the two are not checked against each other here.
     */
    @Override
    public int pushAudioExternalStreamData(@NonNull String streamId, @NonNull AoqAudioFrameData data) {
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] start, streamId=" + streamId
                + ",numOfSamples=" + data.numOfSamples
                + ",dataSize=" + data.dataSize);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "pushAudioExternalStreamData [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePushAudioExternalStreamData(
                nativeEngineHandle,
                streamId,
                data.dataPtr,
                data.numOfSamples,
                data.bytesPerSample,
                data.numOfChannels,
                data.samplesPerSec,
                data.pushSequence,
                data.timeStamp,
                data.dataSize);
        AlivcLog.d(TAG, "pushAudioExternalStreamData [API] end, " + ret);
        return ret;
    }

    @Override
    public int setAudioExternalStreamVolume(@NonNull String streamId,
                                            @NonNull AoqAudioStreamDirection type,
                                            int volume) {
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] start, streamId=" + streamId
                + ",type=" + type.getValue()
                + ",volume=" + volume);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioExternalStreamVolume [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioExternalStreamVolume(nativeEngineHandle, streamId, type.getValue(), volume);
        AlivcLog.i(TAG, "setAudioExternalStreamVolume [API] end, " + ret);
        return ret;
    }

    @Override
    public int getAudioExternalStreamVolume(@NonNull String streamId,
                                            @NonNull AoqAudioStreamDirection type) {
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] start, streamId=" + streamId
                + ",type=" + type.getValue());
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "getAudioExternalStreamVolume [API] end, -1");
            return -AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeGetAudioExternalStreamVolume(nativeEngineHandle, streamId, type.getValue());
        AlivcLog.i(TAG, "getAudioExternalStreamVolume [API] end, " + ret);
        return ret;
    }

    /**
     * Returns nothing, so a missing engine shows up only in the error log.
     */
    @Override
    public void clearAudioExternalStreamBuffer(@NonNull String streamId, int fadeoutMs) {
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] start, streamId=" + streamId
                + ",fadeoutMs=" + fadeoutMs);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "clearAudioExternalStreamBuffer [API] end, null");
            return;
        }
        nativeClearAudioExternalStreamBuffer(nativeEngineHandle, streamId, fadeoutMs);
        AlivcLog.i(TAG, "clearAudioExternalStreamBuffer [API] end");
    }

    @Override
    public int removeAudioExternalStream(@NonNull String streamId) {
        AlivcLog.i(TAG, "removeAudioExternalStream [API] start, streamId=" + streamId);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "removeAudioExternalStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeRemoveAudioExternalStream(nativeEngineHandle, streamId);
        AlivcLog.i(TAG, "removeAudioExternalStream [API] end, " + ret);
        return ret;
    }

    /**
     * A null listener is forwarded as is. The observer handle created in setupNative is reused on
     * every call and not recreated.
     */
    @Override
    public int setAudioFrameObserver(@Nullable AoqClientListener.AoqAudioFrameListener listener) {
        AlivcLog.i(TAG, "setAudioFrameObserver [API] start, observer=" + (listener != null));
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setAudioFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetAudioFrameObserver(nativeEngineHandle, nativeAudioFrameObserverHandle, listener);
        AlivcLog.i(TAG, "setAudioFrameObserver [API] end, " + ret);
        return ret;
    }

    /**
     * Sends the observer handle together with source, sample rate, channels and delivery mode;
     * mode is sent but not logged.
     */
    @Override
    public int enableAudioFrameObserver(boolean enabled,
                                        @NonNull AoqAudioSource audioSource,
                                        @NonNull AoqAudioObserverConfig config) {
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] start, enabled=" + enabled
                + ",audioSource=" + audioSource.getValue()
                + ",sampleRate=" + config.sampleRate
                + ",channels=" + config.channels);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "enableAudioFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableAudioFrameObserver(
                nativeEngineHandle,
                nativeAudioFrameObserverHandle,
                enabled,
                audioSource.getValue(),
                config.sampleRate,
                config.channels,
                config.mode.getValue());
        AlivcLog.i(TAG, "enableAudioFrameObserver [API] end, " + ret);
        return ret;
    }

    /**
     * The three values from config are forwarded unchanged, and they are also what the start log
     * records.
     */
    @Override
    public int enableLocalAudioVolumeIndication(@NonNull AoqAudioVolumeIndicationConfig config) {
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] start, reportSpeech="
                + config.reportSpeech + ",interval=" + config.interval + ",smooth=" + config.smooth);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "enableLocalAudioVolumeIndication [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableLocalAudioVolumeIndication(
                nativeEngineHandle, config.reportSpeech, config.interval, config.smooth);
        AlivcLog.i(TAG, "enableLocalAudioVolumeIndication [API] end, " + ret);
        return ret;
    }

    /**
     * Orientation tracking starts only when the native start returned 0 and capture is not
     * external. External capture never registers the sensor listener or the configuration
     * receiver.
     */
    @Override
    public int startVideoCapture(@NonNull AoqVideoCaptureConfig config) {
        AlivcLog.i(TAG, "startVideoCapture [API] start, width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",isExternal=" + config.isExternal);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "startVideoCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStartVideoCapture(
                nativeEngineHandle,
                config.width,
                config.height,
                config.fps,
                config.isExternal,
                config.cameraDirection.getValue());
        if (ret == 0 && !config.isExternal) {
            registerOrientationListener();
        }
        AlivcLog.i(TAG, "startVideoCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int stopVideoCapture() {
        AlivcLog.i(TAG, "stopVideoCapture [API] start");
        // Orientation tracking is torn down before the handle check, so it stops even when the
        // engine is already gone.
        unregisterOrientationListener();
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "stopVideoCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeStopVideoCapture(nativeEngineHandle);
        AlivcLog.i(TAG, "stopVideoCapture [API] end, " + ret);
        return ret;
    }

    @Override
    public int switchCamera(@NonNull AoqCameraDirection direction) {
        AlivcLog.i(TAG, "switchCamera [API] start, direction=" + direction.getValue());
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "switchCamera [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // The camera direction is passed as its enum value; orientation tracking stays registered
        // across the switch.
        int ret = nativeSwitchCamera(nativeEngineHandle, direction.getValue());
        AlivcLog.i(TAG, "switchCamera [API] end, " + ret);
        return ret;
    }

    /**
     * Views that are neither SurfaceView nor TextureView are rejected before any state changes. A
     * null canvas or a null view is accepted and means the track is unbound.
     */
    @Override
    public int setLocalView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setLocalView [API] start, trackType=" + trackType.getValue());
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setLocalView [API] end, -1, AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        int ret = applyRenderView(true, trackType, canvas);
        AlivcLog.i(TAG, "setLocalView [API] end, " + ret);
        return ret;
    }

    @Override
    public int setRemoteView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas) {
        AlivcLog.i(TAG, "setRemoteView [API] start, trackType=" + trackType.getValue());
        if (!isSupportedRenderView(canvas)) {
            AlivcLog.e(TAG, "setRemoteView [API] end, -1, AoqVideoCanvas.view must be SurfaceView or TextureView");
            return AoqErrorCode.AoqECParamInvalid.getValue();
        }
        // Remote binding for the screen track is refused with the unsupported code before any
        // adapter is touched.
        if (trackType == AoqTrackType.AoqTrackTypeScreen) {
            AlivcLog.e(TAG, "setRemoteView [API] end, screen track does not support subscribe");
            return AoqErrorCode.AoqECUnSupport.getValue();
        }
        int ret = applyRenderView(false, trackType, canvas);
        AlivcLog.i(TAG, "setRemoteView [API] end, " + ret);
        return ret;
    }

    /**
     * Passes for a null canvas or view, because those mean unbind, not an invalid view.
     */
    private static boolean isSupportedRenderView(@Nullable AoqVideoCanvas canvas) {
        return canvas == null || canvas.view == null
                || canvas.view instanceof SurfaceView || canvas.view instanceof TextureView;
    }

    /**
     * A missing canvas or render mode falls back to auto mode.
     */
    private static int getRenderModeValue(@Nullable AoqVideoCanvas canvas) {
        return (canvas == null || canvas.renderMode == null
                ? AoqRenderMode.AoqRenderModeAuto : canvas.renderMode).getValue();
    }

    /**
     * Picks the local or remote map, then under sLock replaces whatever adapter the track had with
     * one for the new view. A null view clears the track natively. A failed native bind leaves the
     * track with no adapter, because the previous one was already detached.
     */
    private int applyRenderView(boolean local,
                                @NonNull AoqTrackType trackType,
                                @Nullable AoqVideoCanvas canvas) {
        Map<Integer, AoqRenderViewAdapter> adapters =
                local ? localRenderViewAdapters : remoteRenderViewAdapters;
        // The track value and render mode are computed before taking the lock, since neither
        // depends on shared state.
        int track = trackType.getValue();
        View view = canvas == null ? null : canvas.view;
        int mode = getRenderModeValue(canvas);
        synchronized (sLock) {
            // The handle is rechecked inside the lock, so binding cannot race with
            // destroyInternal, which releases under the same lock.
            if (nativeEngineHandle == 0L) {
                return AoqErrorCode.AoqECStateInvalid.getValue();
            }
            // The track's old adapter is removed and detached first, whatever happens next. Even
            // when the new bind fails, the track does not keep its old view.
            AoqRenderViewAdapter previous = adapters.remove(track);
            if (previous != null) {
                previous.detach();
            }
            // Unbinding sends a null adapter to native code and adds nothing to the map.
            if (view == null) {
                if (local) {
                    return nativeSetLocalView(nativeEngineHandle, null, mode, track);
                }
                return nativeSetRemoteView(nativeEngineHandle, null, mode, track);
            }
            // A view can feed only one track across both maps, so any other local or remote track
            // bound to this view is cleared first. Example: if the local camera track renders to V
            // and setRemoteView binds V, the local entry is cleared natively, detached, removed
            // and logged as preempted.
            unbindTracksOnView(view);
            AoqRenderViewAdapter adapter = AoqRenderViewAdapter.attach(view);
            int ret = local
                    ? nativeSetLocalView(nativeEngineHandle, adapter, mode, track)
                    : nativeSetRemoteView(nativeEngineHandle, adapter, mode, track);
            // On failure the fresh adapter is detached and never stored, so the map holds only
            // adapters that native code accepted.
            if (ret != 0) {
                adapter.detach();
                return ret;
            }
            adapters.put(track, adapter);
            return ret;
        }
    }

    private void unbindTracksOnView(@NonNull View view) {
        unbindTracksOnView(localRenderViewAdapters, view, true);
        unbindTracksOnView(remoteRenderViewAdapters, view, false);
    }

    /**
     * Clears every entry in one map whose adapter wraps this exact view, calling the matching
     * native setter with a null adapter before detaching.
     */
    private void unbindTracksOnView(@NonNull Map<Integer, AoqRenderViewAdapter> adapters,
                                    @NonNull View view,
                                    boolean local) {
        // Auto mode is sent when clearing, because the render mode has no effect for a null
        // adapter here.
        int mode = AoqRenderMode.AoqRenderModeAuto.getValue();
        // The loop uses the iterator's remove, so entries can be dropped mid-loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, AoqRenderViewAdapter>> it = adapters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AoqRenderViewAdapter> entry = it.next();
            AoqRenderViewAdapter bound = entry.getValue();
            // The source view is compared by identity, not with equals.
            if (bound.getSourceView() != view) {
                continue;
            }
            int track = entry.getKey();
            AlivcLog.w(TAG, "view preempted from " + (local ? "local" : "remote")
                    + " track " + track + ", it stops rendering");
            if (local) {
                nativeSetLocalView(nativeEngineHandle, null, mode, track);
            } else {
                nativeSetRemoteView(nativeEngineHandle, null, mode, track);
            }
            bound.detach();
            it.remove();
        }
    }

    /**
     * Detaches every adapter and empties the map. Native views are not cleared here, because
     * releaseNative destroys the engine right after.
     */
    private static void releaseRenderViewAdapters(@NonNull Map<Integer, AoqRenderViewAdapter> adapters) {
        for (AoqRenderViewAdapter adapter : adapters.values()) {
            adapter.detach();
        }
        adapters.clear();
    }

    /**
     * All of the video encoder fields go to native code, including minBitrate, keyframeInterval,
     * the mirror and orientation modes as enum values, and isExternal.
     */
    @Override
    public int setVideoEncoderConfig(@NonNull AoqVideoCodecConfig config) {
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps
                + ",bitrate=" + config.bitrate);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setVideoEncoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetVideoEncoderConfig(
                nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate,
                config.minBitrate,
                config.keyframeInterval,
                config.mirrorMode.getValue(),
                config.orientationMode.getValue(),
                config.isExternal);
        AlivcLog.i(TAG, "setVideoEncoderConfig [API] end, " + ret);
        return ret;
    }

    /**
     * Receives the same AoqVideoCodecConfig shape as the encoder, but only type, codec, size, fps
     * and bitrate are forwarded.
     */
    @Override
    public int setVideoDecoderConfig(@NonNull AoqVideoCodecConfig config) {
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] start, trackType=" + config.trackType.getValue()
                + ",codecType=" + config.codecType.getValue()
                + ",width=" + config.width
                + ",height=" + config.height
                + ",fps=" + config.fps);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setVideoDecoderConfig [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetVideoDecoderConfig(
                nativeEngineHandle,
                config.trackType.getValue(),
                config.codecType.getValue(),
                config.width,
                config.height,
                config.fps,
                config.bitrate);
        AlivcLog.i(TAG, "setVideoDecoderConfig [API] end, " + ret);
        return ret;
    }

    /**
     * Forwards every layout field a frame may carry, alongside its format: packed data, separate
     * Y, U and V planes with strides, or a texture id with matrix and EGL context. eglChanged is
     * always false on this path.
     */
    @Override
    public int pushExternalVideoCapturedFrame(@NonNull AoqTrackType trackType, @NonNull AoqVideoFrame frame) {
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] start, trackType=" + trackType.getValue()
                + ",width=" + frame.width
                + ",height=" + frame.height);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "pushExternalVideoCapturedFrame [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePushExternalVideoFrame(
                nativeEngineHandle,
                trackType.getValue(),
                frame.format.getValue(),
                frame.width,
                frame.height,
                frame.data,
                frame.dataY,
                frame.dataU,
                frame.dataV,
                frame.strideY,
                frame.strideU,
                frame.strideV,
                frame.textureId,
                frame.transformMatrix,
                frame.eglContext,
                false,
                frame.timeStamp);
        AlivcLog.d(TAG, "pushExternalVideoCapturedFrame [API] end, " + ret);
        return ret;
    }

    /**
     * Encoded frames carry codec, size, payload and timestamp only, with the codec passed as its
     * enum value.
     */
    @Override
    public int pushExternalVideoEncodedFrame(@NonNull AoqTrackType trackType,
                                             @NonNull AoqVideoEncodedFrame frame) {
        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] start, trackType="
                + trackType.getValue()
                + ",width=" + frame.width
                + ",height=" + frame.height);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "pushExternalVideoEncodedFrame [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativePushExternalVideoEncodedFrame(
                nativeEngineHandle,
                trackType.getValue(),
                frame.codec.getValue(),
                frame.width,
                frame.height,
                frame.data,
                frame.timeStamp);
        AlivcLog.d(TAG, "pushExternalVideoEncodedFrame [API] end, " + ret);
        return ret;
    }

    /**
     * Needs appContext as well as the engine. The start is delegated to the screen-share manager,
     * and its result is returned.
     */
    @Override
    public int startScreenCapture(@NonNull AoqScreenCaptureConfig config) {
        AlivcLog.i(TAG, "startScreenCapture [API] start, isExternal=" + config.isExternal);
        if (nativeEngineHandle == 0L || appContext == null) {
            AlivcLog.e(TAG, "startScreenCapture [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        if (screenShareManager == null) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return screenShareManager.start(config);
    }

    /**
     * Returns 0 whenever the engine exists, even if the manager is null or stopping does nothing.
     */
    @Override
    public int stopScreenCapture() {
        if (nativeEngineHandle == 0L) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        AoqScreenShareManager manager = screenShareManager;
        if (manager != null) {
            manager.stop();
        }
        return 0;
    }

    /**
     * A public method on the implementation only, not an override. It switches the native
     * screen-capture input on, and stopScreenCaptureInput switches it off.
     */
    public int startScreenCaptureInput() {
        if (nativeEngineHandle == 0L) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(nativeEngineHandle, true);
    }

    public int stopScreenCaptureInput() {
        if (nativeEngineHandle == 0L) {
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        return nativeSetScreenCaptureInput(nativeEngineHandle, false);
    }

    /**
     * Silently dropped when no engine exists. The strings and numbers are forwarded unchanged.
     */
    public void reportScreenCaptureDiagnostic(long captureId, String mode,
                                              String stage, int code,
                                              String detail, long elapsedMs) {
        if (nativeEngineHandle == 0L) {
            return;
        }
        nativeReportScreenCaptureDiagnostic(nativeEngineHandle, captureId, mode,
                stage, code, detail, elapsedMs);
    }

    private static native void nativeReportScreenCaptureDiagnostic(
            long handle, long captureId,
            String mode, String stage,
            int code, String detail, long elapsedMs);

    /**
     * Needs only the listener, not the engine handle, so state changes are still delivered after
     * the engine handle is cleared. A new state object is built for each event.
     */
    public void onScreenCaptureState(AoqScreenCaptureStateCode state, int reason) {
        AoqClientListener current = listener;
        if (current == null) {
            return;
        }
        AoqScreenCaptureState captureState = new AoqScreenCaptureState();
        captureState.state = state;
        captureState.reason = reason;
        current.onScreenCaptureStateChanged(captureState);
    }

    /**
     * Packed byte data only: the plane arrays are null, strides and texture id are 0, and there is
     * no matrix or EGL context. The native return code is ignored.
     */
    public void pushScreenCaptureFrameRaw(int format, int width, int height, @NonNull byte[] data, long timestampMs) {
        if (nativeEngineHandle == 0L) {
            return;
        }
        nativePushExternalVideoFrame(
                nativeEngineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                format,
                width,
                height,
                data,
                null,
                null,
                null,
                0,
                0,
                0,
                0,
                null,
                null,
                false,
                timestampMs);
    }

    /**
     * Always tagged with the OES texture format on the screen track. eglChanged is passed through,
     * unlike the external-frame path, which always sends false.
     */
    public void pushScreenCaptureFrameTexture(int textureId, int width, int height,
                                              @NonNull float[] transformMatrix,
                                              @NonNull EGLContext eglContext,
                                              boolean eglChanged,
                                              long timestampMs) {
        if (nativeEngineHandle == 0L) {
            return;
        }
        nativePushExternalVideoFrame(
                nativeEngineHandle,
                AoqTrackType.AoqTrackTypeScreen.getValue(),
                AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES.getValue(),
                width,
                height,
                null,
                null,
                null,
                null,
                0,
                0,
                0,
                textureId,
                transformMatrix,
                eglContext,
                eglChanged,
                timestampMs);
    }

    /**
     * trackType and enable are forwarded unchanged as a type value and a flag.
     */
    @Override
    public int enableSendMediaStream(@NonNull AoqTrackType trackType, boolean enable) {
        AlivcLog.i(TAG, "enableSendMediaStream [API] start, trackType=" + trackType.getValue()
                + ",enable=" + enable);
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "enableSendMediaStream [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableSendMediaStream(nativeEngineHandle, trackType.getValue(), enable);
        AlivcLog.i(TAG, "enableSendMediaStream [API] end, " + ret);
        return ret;
    }

    /**
     * As with audio, the video observer handle created at setup is reused, and a null listener is
     * forwarded unchanged.
     */
    @Override
    public int setVideoFrameObserver(@Nullable AoqClientListener.AoqVideoFrameListener listener) {
        AlivcLog.i(TAG, "setVideoFrameObserver [API] start, observer=" + (listener != null));
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "setVideoFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeSetVideoFrameObserver(nativeEngineHandle, nativeVideoFrameObserverHandle, listener);
        AlivcLog.i(TAG, "setVideoFrameObserver [API] end, " + ret);
        return ret;
    }

    /**
     * Unlike the audio version, this call does not pass the observer handle. trackType, format,
     * alignment, mode and mirrorApplied all come from config.
     */
    @Override
    public int enableVideoFrameObserver(boolean enabled,
                                        @NonNull AoqVideoSource videoSource,
                                        @NonNull AoqVideoObserverConfig config) {
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] start, enabled=" + enabled
                + ",videoSource=" + videoSource.getValue());
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "enableVideoFrameObserver [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        int ret = nativeEnableVideoFrameObserver(
                nativeEngineHandle,
                enabled,
                videoSource.getValue(),
                config.trackType.getValue(),
                config.format.getValue(),
                config.alignment.getValue(),
                config.mode.getValue(),
                config.mirrorApplied);
        AlivcLog.i(TAG, "enableVideoFrameObserver [API] end, " + ret);
        return ret;
    }

    @Override
    public int sendDataMsg(@NonNull AoqDataMsg msg) {
        AlivcLog.d(TAG, "sendDataMsg [API] start, dataSize=" + (msg.data == null ? 0 : msg.data.length));
        if (nativeEngineHandle == 0L) {
            AlivcLog.e(TAG, "sendDataMsg [API] end, -1");
            return AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // A null payload is sent as an empty array, because the native signature requires non-null
        // data.
        int ret = nativeSendDataMsg(nativeEngineHandle, msg.data == null ? new byte[0] : msg.data);
        AlivcLog.d(TAG, "sendDataMsg [API] end, " + ret);
        return ret;
    }

    /**
     * Only a null list is mapped to an empty array; every element must be non-null with a non-null
     * trackType.
     */
    private static int[] tracksToTypes(@Nullable List<AoqTrackParam> tracks) {
        if (tracks == null) {
            return new int[0];
        }
        int[] values = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); ++i) {
            values[i] = tracks.get(i).trackType.getValue();
        }
        return values;
    }

    /**
     * A null mode defaults to segment mode. Example: modes {null, M} become {segment value, value
     * of M}, matching the type array index for index.
     */
    private static int[] tracksToTrackModes(@Nullable List<AoqTrackParam> tracks) {
        if (tracks == null) {
            return new int[0];
        }
        int[] values = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); ++i) {
            AoqTrackMode trackMode = tracks.get(i).trackMode;
            if (trackMode == null) {
                trackMode = AoqTrackMode.AoqTrackModeSegment;
            }
            values[i] = trackMode.getValue();
        }
        return values;
    }

    private static native String nativeGetVersion();

    /**
     * Returns the native listener handle; nativeUpdateListener rebinds it and
     * nativeDestroyListener frees it.
     */
    private static native long nativeCreateListener(@NonNull AoqClientListener listener);

    private static native void nativeUpdateListener(long listenerHandle, @NonNull AoqClientListener listener);

    private static native void nativeDestroyListener(long listenerHandle);

    /**
     * A 0 return means creation failed, which setupNative checks before registering the
     * screen-capture sink.
     */
    private static native long nativeCreateEngine(
            @NonNull Context appContext,
            @NonNull String workDir,
            boolean enableDumpAudio,
            boolean isBTScoMode,
            int maxEncodedVideoFrameBytes,
            boolean enableDropOversizedVideoFrame,
            @NonNull String extras,
            long listenerHandle);

    private static native void nativeDestroyEngine(long handle);

    /**
     * All four relay arrays must share one length, and each track type array must match its mode
     * array in length.
     */
    private static native int nativeConnect(long handle,
                                            String token,
                                            String sid,
                                            String certFingerprint,
                                            String[] relayEndpoints,
                                            int[] relayPorts,
                                            int[] relayTcpPorts,
                                            int[] relayRouteIndexes,
                                            String workspaceIdHash,
                                            int[] publishTrackTypes,
                                            int[] subscribeTrackTypes,
                                            int[] publishTrackModes,
                                            int[] subscribeTrackModes);

    private static native int nativeDisconnect(long handle);

    private static native int nativeStartAudioCapture(long handle,
                                                      boolean isExternal,
                                                      boolean isVoipMode,
                                                      int channel);

    private static native int nativeStopAudioCapture(long handle);

    private static native int nativeMuteAudioCapture(long handle, boolean mute);

    private static native int nativeStartAudioPlayer(long handle,
                                                     boolean isDefaultSpeaker,
                                                     boolean isExternal,
                                                     int channel,
                                                     boolean isVoipMode);

    private static native int nativeStopAudioPlayer(long handle);

    private static native int nativePauseAudioPlayer(long handle, int fadeMs);

    private static native int nativeResumeAudioPlayer(long handle, int fadeMs);

    private static native int nativeInterruptAudioPlayer(long handle, int trackType, int fadeMs);

    private static native int nativeEnableSpeakerphone(long handle, boolean enable);

    private static native int nativeSetAudioEncoderConfig(
            long handle, int trackType, int codecType, int sampleRate, int channel, int bitrate);

    private static native int nativeSetAudioDecoderConfig(
            long handle, int trackType, int codecType, int sampleRate, int channel, int bitrate);

    private static native int nativeStartAudioFile(long handle,
                                                   String fileId,
                                                   String fileName,
                                                   int cycles,
                                                   long startPosMs,
                                                   int publishVolume,
                                                   int playoutVolume);

    private static native int nativeStopAudioFile(long handle, String fileId);

    private static native int nativePauseAudioFile(long handle, String fileId);

    private static native int nativeResumeAudioFile(long handle, String fileId);

    private static native long nativeGetAudioFileDuration(long handle, String fileId);

    private static native long nativeGetAudioFileCurrentPosition(long handle, String fileId);

    private static native int nativeSetAudioFilePositionMillis(long handle,
                                                               String fileId,
                                                               long positionMillis);

    private static native int nativeSetAudioFileVolume(long handle,
                                                       String fileId,
                                                       int direction,
                                                       int volume);

    private static native int nativeGetAudioFileVolume(long handle,
                                                       String fileId,
                                                       int direction);

    private static native int nativeAddAudioExternalStream(long handle,
                                                           String streamId,
                                                           int trackType,
                                                           int codecType,
                                                           int channels,
                                                           int sampleRate,
                                                           int playoutVolume,
                                                           int publishVolume,
                                                           int maxBufferDuration,
                                                           boolean enable3A);

    private static native int nativePushAudioExternalStreamData(long handle,
                                                                String streamId,
                                                                @Nullable byte[] dataPtr,
                                                                int numOfSamples,
                                                                int bytesPerSample,
                                                                int numOfChannels,
                                                                int samplesPerSec,
                                                                int pushSequence,
                                                                long timeStamp,
                                                                int dataSize);

    private static native int nativeSetAudioExternalStreamVolume(long handle,
                                                                 String streamId,
                                                                 int direction,
                                                                 int volume);

    private static native int nativeGetAudioExternalStreamVolume(long handle,
                                                                 String streamId,
                                                                 int direction);

    private static native void nativeClearAudioExternalStreamBuffer(long handle,
                                                                    String streamId,
                                                                    int fadeoutMs);

    private static native int nativeRemoveAudioExternalStream(long handle, String streamId);

    /**
     * Observer handles come from these create functions and are freed only in releaseNative.
     */
    private static native long nativeCreateAudioFrameObserver();

    private static native void nativeDestroyAudioFrameObserver(long observerHandle);

    private static native int nativeSetAudioFrameObserver(long handle,
                                                          long observerHandle,
                                                          Object listener);

    private static native int nativeEnableAudioFrameObserver(long handle,
                                                             long observerHandle,
                                                             boolean enabled,
                                                             int audioSource,
                                                             int sampleRate,
                                                             int channels,
                                                             int mode);

    private static native int nativeEnableLocalAudioVolumeIndication(long handle,
                                                                      boolean reportSpeech,
                                                                      int interval,
                                                                      int smooth);

    private static native long nativeCreateVideoFrameObserver();

    private static native void nativeDestroyVideoFrameObserver(long observerHandle);

    private static native int nativeSetVideoFrameObserver(long handle,
                                                          long observerHandle,
                                                          Object listener);

    private static native int nativeEnableVideoFrameObserver(long handle,
                                                             boolean enabled,
                                                             int videoSource,
                                                             int trackType,
                                                             int format,
                                                             int alignment,
                                                             int mode,
                                                             boolean mirrorApplied);

    private static native int nativeStartVideoCapture(long handle,
                                                      int width,
                                                      int height,
                                                      int fps,
                                                      boolean isExternal,
                                                      int cameraDirection);

    private static native int nativeStopVideoCapture(long handle);

    private static native int nativeSetScreenCaptureInput(long handle, boolean enable);

    /**
     * Takes the screen-share manager as the receiver of native screen-capture events.
     */
    private static native void nativeSetScreenCaptureEventSink(long handle,
                                                               @Nullable AoqScreenShareManager screenShareManager);

    private static native int nativeSwitchCamera(long handle, int direction);

    /**
     * Shared by external frames and both screen-capture paths; fields that do not apply are passed
     * as null or 0.
     */
    private static native int nativePushExternalVideoFrame(long handle,
                                                           int trackType,
                                                           int format,
                                                           int width,
                                                           int height,
                                                           @Nullable byte[] data,
                                                           @Nullable byte[] dataY,
                                                           @Nullable byte[] dataU,
                                                           @Nullable byte[] dataV,
                                                           int strideY,
                                                           int strideU,
                                                           int strideV,
                                                           int textureId,
                                                           @Nullable float[] transformMatrix,
                                                           @Nullable EGLContext eglContext,
                                                           boolean eglChanged,
                                                           long timestamp);

    private static native int nativePushExternalVideoEncodedFrame(long handle,
                                                                   int trackType,
                                                                   int codec,
                                                                   int width,
                                                                   int height,
                                                                   @Nullable byte[] data,
                                                                   long timeStamp);

    /**
     * A null adapter clears the track's view, which is how the unbind paths use this call and
     * nativeSetRemoteView.
     */
    private static native int nativeSetLocalView(long handle,
                                                 @Nullable AoqRenderViewAdapter viewAdapter,
                                                 int renderMode,
                                                 int trackType);

    private static native int nativeSetRemoteView(long handle,
                                                  @Nullable AoqRenderViewAdapter viewAdapter,
                                                  int renderMode,
                                                  int trackType);

    private static native int nativeEnableSendMediaStream(long handle, int trackType, boolean enable);

    private static native int nativeSetVideoEncoderConfig(long handle,
                                                          int trackType,
                                                          int codecType,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int bitrate,
                                                          int minBitrate,
                                                          int keyframeInterval,
                                                          int mirrorMode,
                                                          int orientationMode,
                                                          boolean isExternal);

    private static native int nativeSetVideoDecoderConfig(long handle,
                                                          int trackType,
                                                          int codecType,
                                                          int width,
                                                          int height,
                                                          int fps,
                                                          int bitrate);

    private static native int nativeSendDataMsg(long handle, @NonNull byte[] data);

    private static native int nativeSetNetworkStatus(long handle, int status);

    private static native int nativeSetNetworkType(long handle, int netType);

    private static native int nativeSetAppState(long handle, int appState);

    /**
     * Receives the display rotation in degrees, 0, 90, 180 or 270, from updateDeviceOrientation.
     */
    private static native int nativeSetDeviceOrientationMode(long handle, int orientationDegree);

    /**
     * Does nothing when the sensor listener already exists or no context is stored. It then
     * enables the sensor listener if possible, registers the configuration receiver once, and
     * forces an initial rotation push.
     */
    private void registerOrientationListener() {
        if (mOrientationEventListener != null) return;
        if (appContext == null) return;

        mOrientationEventListener = new OrientationEventListener(
                appContext, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings of unknown orientation, such as a device lying flat, are skipped.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                if (nativeEngineHandle == 0L) {
                    return;
                }

                // The sensor reports degrees 0 to 359. Four 40-degree bands lie around 0, 180, 270
                // and 90. Example: 345 falls in the portrait band, while 45 matches no band and is
                // ignored.
                boolean isNaturalPortrait = (orientation > 340 || orientation < 20);
                boolean isReversePortrait = (orientation > 160 && orientation < 200);
                boolean isNaturalLandscape = (orientation > 250 && orientation < 290);
                boolean isReverseLandscape = (orientation > 70 && orientation < 110);

                // Even inside a band, the update reaches native code only when the display
                // rotation actually changed, because forceUpdate is false here.
                if (isNaturalPortrait || isReversePortrait || isNaturalLandscape || isReverseLandscape) {
                    updateDeviceOrientation(false);
                }
            }
        };

        // When orientation cannot be detected, the listener is dropped so a later call can retry.
        // The configuration receiver below is still registered either way.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
            AlivcLog.i(TAG, "registerOrientationListener: enabled");
        } else {
            AlivcLog.w(TAG, "registerOrientationListener: cannot detect orientation");
            mOrientationEventListener = null;
        }

        // Registered only once. It catches configuration changes, such as rotation, that reach the
        // app whether or not the sensor listener is active.
        if (mOrientationBroadcastReceiver == null) {
            mOrientationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                        if (nativeEngineHandle != 0L) {
                            AlivcLog.d(TAG, "CONFIGURATION_CHANGED received");
                            updateDeviceOrientation(false);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            appContext.registerReceiver(mOrientationBroadcastReceiver, filter);
        }

        // Forcing the update sends the current rotation right away instead of waiting for the
        // first sensor or configuration event.
        updateDeviceOrientation(true);
    }

    /**
     * Safe to call when nothing is registered; each part is torn down only if present.
     */
    private void unregisterOrientationListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
            AlivcLog.i(TAG, "unregisterOrientationListener: disabled");
        }
        // Unregistering a receiver that the context does not hold throws. The error is logged and
        // the field is cleared anyway.
        if (mOrientationBroadcastReceiver != null && appContext != null) {
            try {
                appContext.unregisterReceiver(mOrientationBroadcastReceiver);
            } catch (Exception e) {
                AlivcLog.w(TAG, "unregisterReceiver exception: " + e.getMessage());
            }
            mOrientationBroadcastReceiver = null;
        }
        // Resetting to -1 makes the next comparison treat any rotation as changed.
        mLastDisplayRotation = -1;
    }

    /**
     * Reads the default display rotation and converts it to degrees. It pushes the value when
     * forced or when the rotation differs from the last one sent. Exceptions are logged and
     * swallowed.
     */
    private void updateDeviceOrientation(boolean forceUpdate) {
        if (appContext == null || nativeEngineHandle == 0L) return;
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm == null ? null : wm.getDefaultDisplay();
            if (display == null) {
                AlivcLog.e(TAG, "updateDeviceOrientation: display is null");
                return;
            }
            int rotation = display.getRotation();
            if (forceUpdate || rotation != mLastDisplayRotation) {
                mLastDisplayRotation = rotation;
                // Rotation constants run from 0 to 3, so the degree is the constant times 90.
                // Example: a rotation of 3 gives 270.
                int degree = rotation * 90;
                AlivcLog.i(TAG, "updateDeviceOrientation: rotation=" + rotation + ", degree=" + degree);
                // The same degree value goes both to the device monitor's static setter and to the
                // native engine.
                AoqDeviceMonitor.setOrientation(degree);
                nativeSetDeviceOrientationMode(nativeEngineHandle, degree);
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "updateDeviceOrientation exception: " + e.getMessage());
        }
    }
}
