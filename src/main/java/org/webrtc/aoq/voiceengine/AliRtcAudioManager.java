/*
 * Every change of routing goes through updateAudioRoute, which is only reached from methods that
 * hold this object's lock. The callers are the setters for the default and selected device,
 * startMonitor, and the platform callbacks for broadcasts, device lists and call state. That
 * method picks the device in effect and saves the original mode and speakerphone state once. It
 * then applies the target mode and speaker, either on the calling thread or in order on one
 * background worker, and reports route changes to the listener. startMonitor registers the
 * callbacks and stopMonitor removes them. restoreState puts back the saved state, and the focus
 * request is handled on its own by the register and unregister pair.
 */
package org.webrtc.aoq.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.telephony.TelephonyListener;
import org.webrtc.aoq.utils.telephony.TelephonyUtil;

/**
 * Audio router driven by WebRtcAudioManager. It keeps a default and a selected output device and
 * applies the one in effect to AudioManager (mode and speakerphone). An attached device wins over
 * both: bluetooth SCO first, then a wired headset, then USB; otherwise the selected device, else
 * the default. While monitoring it follows headset plugs, SCO state, USB devices, volume changes
 * and phone calls, and reports them through its listener.
 */
public class AliRtcAudioManager {
    private static final String TAG = "AliRtcAudioManager";

    /**
     * Volume changes arrive as this broadcast; the handler rereads both stream volumes instead of
     * using its extras.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    // AoqAudioDeviceRouteType values reported through onAudioRouteChanged.
    private static final int ROUTE_HEADSET = 1;
    private static final int ROUTE_EARPIECE = 2;
    /**
     * Reported for a wired headset when the last plug broadcast said it has no microphone.
     */
    private static final int ROUTE_HEADSET_NO_MIC = 3;
    private static final int ROUTE_SPEAKER_PHONE = 4;
    private static final int ROUTE_USB = 5;
    private static final int ROUTE_BLUETOOTH = 6;

    /**
     * Output kinds that deviceInEffect chooses among; when applied, only SPEAKER_PHONE turns the
     * speakerphone on.
     */
    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE,
        WIRED_HEADSET,
        BLUETOOTH,
        USB
    }

    /**
     * Route, interruption and volume callbacks are made while this object's lock is held; the
     * focus callback is made without it.
     */
    public interface IAudioDeviceEventListener {
        /**
         * Gets one of the ROUTE_ values, and only when it differs from the route reported last.
         */
        void onAudioRouteChanged(int audioRouteType);

        /**
         * True when a call starts ringing or goes off hook, false when the phone is idle again; it
         * is only called when the state changes.
         */
        void onAudioInterrupted(boolean interrupted);

        /**
         * Gets the raw AudioManager focus change code.
         */
        void onAudioFocusChanged(int audioFocusChanged);

        /**
         * Gets the STREAM_MUSIC and STREAM_VOICE_CALL volumes, only when at least one of them
         * differs from the last values seen.
         */
        void onAudioVolumeChanged(int mediaVolume, int voiceVolume);
    }

    /**
     * When true, mode and speaker changes run on a background worker instead of the calling
     * thread.
     */
    private final boolean useASyncSetSpeaker;
    /**
     * With API 26 or later this uses an AudioFocusRequest; otherwise the older stream-based
     * request is used.
     */
    private final boolean newFocus;
    /**
     * The AudioAttributes usage for focus; the older path also maps it to a stream type.
     */
    private final int focusUsage;
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Device callbacks and new-style focus callbacks are delivered on the main looper through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the focus callback reads it without taking the lock.
     */
    private volatile IAudioDeviceEventListener listener;

    /**
     * MODE_INVALID means the audio mode is left as it is.
     */
    private int targetAudioMode = AudioManager.MODE_INVALID;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    // Null until a device is selected.
    private AudioDevice selectedDevice = null;
    // What was applied last; null until the first apply and after restoreState/stopMonitor.
    private AudioDevice currentDevice = null;
    /**
     * -1 matches no ROUTE_ value, so the first update after a start or a restore always reports a
     * route.
     */
    private int currentRoute = -1;
    // Set when the speaker state read back differs from the requested one.
    private volatile boolean checkSpeaker = false;

    /**
     * Gates the broadcast, device and call handlers, so events that arrive after stopMonitor are
     * dropped.
     */
    private boolean monitoring = false;
    private boolean hasWiredHeadset = false;
    /**
     * Decides between ROUTE_HEADSET and ROUTE_HEADSET_NO_MIC for a wired headset.
     */
    private boolean wiredHeadsetHasMic = false;
    private boolean bluetoothScoConnected = false;
    /**
     * What enableBluetoothSCO last asked for; routing instead follows bluetoothScoConnected, which
     * tracks the reported SCO audio state.
     */
    private boolean bluetoothScoEnabled = false;
    /**
     * The last call state reported, so that repeated ringing or off-hook events are reported only
     * once.
     */
    private boolean interrupted = false;
    /**
     * -1 until startMonitor reads the real volumes, so that the first broadcast reports only an
     * actual change.
     */
    private int lastMediaVolume = -1;
    private int lastVoiceVolume = -1;

    // The mode and speakerphone state found before the first change.
    private boolean stateSaved = false;
    /**
     * Only meaningful while stateSaved is true.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;

    /**
     * Created on the first asynchronous change and kept afterwards; its thread ends when idle.
     */
    private ThreadPoolExecutor speakerExecutor = null;
    private BroadcastReceiver receiver = null;
    private AudioDeviceCallback deviceCallback = null;
    private TelephonyUtil telephonyUtil = null;
    /**
     * Non-null while focus is registered, which makes a second register call do nothing.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    /**
     * Only set on the AudioFocusRequest path; its presence picks the matching abandon call.
     */
    private AudioFocusRequest focusRequest = null;

    /**
     * delayBluetooth is applied by WebRtcAudioManager, which posts the SCO switch when it is set.
     */
    AliRtcAudioManager(AlivcBusiness alivcBusiness, boolean useASyncSetSpeaker, boolean delayBluetooth, boolean newFocus, int focusUsage) {
        // alivcBusiness must be non-null, since its ordinal is read here.
        AlivcLog.i(TAG, "[audio]::AliRtcAudioManager ctor, AlivcBusiness=" + alivcBusiness.ordinal()
                + ", useASyncSetSpeaker=" + useASyncSetSpeaker + ", delayBluetooth=" + delayBluetooth
                + ", newFocus=" + newFocus + ", focusUsage=" + focusUsage);
        this.useASyncSetSpeaker = useASyncSetSpeaker;
        this.newFocus = newFocus;
        this.focusUsage = focusUsage;
        // The application context is used, so receivers registered in startMonitor belong to the
        // application rather than to a caller's component.
        context = ContextUtils.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * May be set or replaced at any time without the lock, since the field is volatile.
     */
    void setAudioDeviceEventListener(IAudioDeviceEventListener listener) {
        this.listener = listener;
    }

    /**
     * The mode is applied together with the next route; MODE_INVALID leaves the mode alone.
     */
    synchronized void setTargetAudioMode(int mode) {
        AlivcLog.i(TAG, "[audio]::setTargetAudioMode " + mode);
        targetAudioMode = mode;
    }

    /**
     * The request result is only logged; focusListener stays set even when focus was not granted,
     * so a second call does nothing until unRegisterAudioFocusChangeListener runs.
     */
    synchronized void registerAudioFocusChangeListener() {
        if (focusListener != null) {
            return;
        }
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                AlivcLog.i(TAG, "[audio]::onAudioFocusChange " + WebRtcAudioUtils.audioFocusToString(focusChange));
                IAudioDeviceEventListener l = listener;
                if (l != null) {
                    l.onAudioFocusChanged(focusChange);
                }
            }
        };
        int result;
        if (newFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(focusUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener, mainHandler)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // For example, USAGE_VOICE_COMMUNICATION requests focus on STREAM_VOICE_CALL, while
            // USAGE_MEDIA or any other usage requests it on STREAM_MUSIC.
            int streamType = focusUsage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                    ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            result = audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
        }
        AlivcLog.i(TAG, "[audio]::requestAudioFocus " + WebRtcAudioUtils.audioFocusResultToString(result));
    }

    synchronized void unRegisterAudioFocusChangeListener() {
        if (focusListener == null) {
            return;
        }
        int result;
        // Focus is abandoned through the same object that requested it.
        if (focusRequest != null) {
            result = audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            result = audioManager.abandonAudioFocus(focusListener);
        }
        AlivcLog.i(TAG, "[audio]::abandonAudioFocus " + WebRtcAudioUtils.audioFocusResultToString(result));
        // Clearing both fields lets a later register call request focus again.
        focusRequest = null;
        focusListener = null;
    }

    /**
     * The device used when none is selected and none is attached. It is applied at once when apply
     * is set or while monitoring, else with the next route.
     */
    synchronized void setDefaultAudioDevice(AudioDevice device, boolean apply) {
        AlivcLog.i(TAG, "[audio]::setDefaultAudioDevice " + device + ", apply=" + apply);
        defaultDevice = device;
        // While monitoring, a change is applied at once so the route keeps following it.
        if (apply || monitoring) {
            // Forced, so mode and speaker are applied even when the device in effect is unchanged.
            updateAudioRoute(true);
        }
    }

    /**
     * The device chosen by the user; it wins over the default but not over an attached device.
     */
    synchronized void selectAudioDevice(AudioDevice device, boolean apply) {
        AlivcLog.i(TAG, "[audio]::selectAudioDevice " + device + ", apply=" + apply);
        selectedDevice = device;
        if (apply || monitoring) {
            updateAudioRoute(true);
        }
    }

    /**
     * Starts or stops the SCO link. The route follows the SCO audio state that the platform then
     * reports.
     */
    synchronized void enableBluetoothSCO(boolean enable) {
        // A repeated call with the same value does nothing, so the link is never started or
        // stopped twice.
        if (enable == bluetoothScoEnabled) {
            return;
        }
        // Only enabling needs the permission; disabling always goes through.
        if (enable && !WebRtcAudioUtils.hasBluetoothPermission(context)) {
            AlivcLog.e(TAG, "[audio]::enableBluetoothSCO without bluetooth permission");
            return;
        }
        // The flag is set only after the permission check, so a denied enable leaves it false and
        // a later enable tries again.
        bluetoothScoEnabled = enable;
        if (enable) {
            // The link is started before SCO is switched on; disabling turns SCO off before
            // stopping the link.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    synchronized void startMonitor() {
        AlivcLog.i(TAG, "[audio]::startMonitor, monitoring=" + monitoring);
        if (monitoring) {
            return;
        }
        monitoring = true;
        // isWiredHeadsetOn does not say whether there is a microphone, so an attached headset is
        // assumed to have one until a plug broadcast says otherwise.
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        wiredHeadsetHasMic = hasWiredHeadset;
        // SCO counts as disconnected until a SCO state broadcast reports CONNECTED.
        bluetoothScoConnected = false;
        // These baseline volumes make the first volume broadcast report only a real change.
        lastMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        lastVoiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onBroadcast takes this object's lock before touching any state.
                onBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(VOLUME_CHANGED_ACTION);
        // From API 33 the receiver is registered as not exported; it still gets these system
        // broadcasts, but not ones sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // USB detection relies on AudioDeviceInfo; below API 23 hasUsbDevice returns false and no
        // callback is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // The arrays are ignored because hasUsbDevice rereads the whole output list.
                    onDevicesChanged();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    onDevicesChanged();
                }
            };
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        }

        telephonyUtil = new TelephonyUtil();
        telephonyUtil.register(context, new TelephonyListener() {
            @Override
            public void onCallStateIdle() {
                // Only the idle state ends an interruption; ringing and off hook both start one.
                onCallState(false);
            }

            @Override
            public void onCallStateRinging() {
                onCallState(true);
            }

            @Override
            public void onCallStateOffHook() {
                onCallState(true);
            }
        });

        // Forced, so the mode and speaker are set when monitoring starts even if the device
        // matches the one applied last.
        updateAudioRoute(true);
    }

    synchronized void stopMonitor() {
        AlivcLog.i(TAG, "[audio]::stopMonitor, monitoring=" + monitoring);
        if (!monitoring) {
            return;
        }
        // Cleared before unregistering, so a handler that is still waiting for the lock finds it
        // false and returns.
        monitoring = false;
        context.unregisterReceiver(receiver);
        receiver = null;
        if (deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
        // Non-null here, because startMonitor sets it whenever monitoring becomes true.
        telephonyUtil.unregister();
        telephonyUtil = null;
        // These resets make the next startMonitor report a route again; mode, speaker and SCO are
        // left as they are.
        interrupted = false;
        currentDevice = null;
        currentRoute = -1;
    }

    /**
     * Puts back the mode and speakerphone state found before the first change. Later changes save
     * the state again.
     */
    synchronized void restoreState() {
        AlivcLog.i(TAG, "[audio]::restoreState, saved=" + stateSaved + ", mode=" + savedAudioMode
                + ", speakerphone=" + savedSpeakerphoneOn);
        // Nothing has changed since the last restore, so there is nothing to put back.
        if (!stateSaved) {
            return;
        }
        if (useASyncSetSpeaker) {
            // Queued after the changes still pending, so none of them overrides the restore.
            applyModeAndSpeaker(savedAudioMode, savedSpeakerphoneOn);
        } else {
            // On the synchronous path both values are written without comparing them to the
            // current ones.
            audioManager.setMode(savedAudioMode);
            audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        }
        // Cleared so that the next route update saves the state found at that moment.
        stateSaved = false;
        // Forgetting the applied device and route makes the next update apply and report again.
        currentDevice = null;
        currentRoute = -1;
    }

    /**
     * Called after each speaker change with whether the state read back differs from the
     * requested one; the next route update then applies the speaker even when the device is
     * unchanged.
     */
    void setCheckSpeaker(boolean check) {
        // The field is volatile and this method takes no lock, so it can be called while another
        // thread holds this object's lock.
        checkSpeaker = check;
    }

    private synchronized void onBroadcast(Intent intent) {
        if (!monitoring) {
            return;
        }
        String action = intent.getAction();
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            // Any state other than 1, including a missing extra that reads as 0, counts as
            // unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            wiredHeadsetHasMic = intent.getIntExtra("microphone", 0) == 1;
            AlivcLog.i(TAG, "[audio]::headset plug, plugged=" + hasWiredHeadset + ", mic=" + wiredHeadsetHasMic);
            updateAudioRoute(false);
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra reads as SCO_AUDIO_STATE_ERROR and so counts as disconnected.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            AlivcLog.i(TAG, "[audio]::sco audio state " + WebRtcAudioUtils.bluetoothScoStateToString(state));
            // States such as CONNECTING leave the flag unchanged, but the route is still checked
            // again.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                bluetoothScoConnected = true;
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                    || state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                bluetoothScoConnected = false;
            }
            // Not forced, so something is applied only when the device or route changed or the
            // last speaker change did not take.
            updateAudioRoute(false);
        } else if (VOLUME_CHANGED_ACTION.equals(action)) {
            int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // For example, if music goes from 5 to 6 while voice stays at 4, the listener gets (6,
            // 4); a repeated broadcast with the same values is not reported.
            if (mediaVolume != lastMediaVolume || voiceVolume != lastVoiceVolume) {
                lastMediaVolume = mediaVolume;
                lastVoiceVolume = voiceVolume;
                IAudioDeviceEventListener l = listener;
                if (l != null) {
                    l.onAudioVolumeChanged(mediaVolume, voiceVolume);
                }
            }
            // Volume broadcasts also recheck the route, which applies the speaker again when
            // checkSpeaker is set.
            updateAudioRoute(false);
        }
    }

    private synchronized void onDevicesChanged() {
        if (monitoring) {
            updateAudioRoute(false);
        }
    }

    private synchronized void onCallState(boolean inCall) {
        // Duplicate states are dropped; for example, ringing followed by off hook reports true
        // only once.
        if (!monitoring || inCall == interrupted) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::call state, in call=" + inCall);
        interrupted = inCall;
        IAudioDeviceEventListener l = listener;
        if (l != null) {
            l.onAudioInterrupted(inCall);
        }
        // The call may have changed the mode and speaker; they are applied again once it ends.
        if (!inCall) {
            updateAudioRoute(true);
        }
    }

    /**
     * Returns true when any output is a USB headset or a USB device.
     */
    private boolean hasUsbDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, with a wired headset plugged in and SPEAKER_PHONE selected, this returns
     * WIRED_HEADSET, so the speakerphone is turned off.
     */
    private AudioDevice deviceInEffect() {
        if (bluetoothScoConnected) {
            return AudioDevice.BLUETOOTH;
        }
        if (hasWiredHeadset) {
            return AudioDevice.WIRED_HEADSET;
        }
        if (hasUsbDevice()) {
            return AudioDevice.USB;
        }
        return selectedDevice != null ? selectedDevice : defaultDevice;
    }

    /**
     * WIRED_HEADSET is split by microphone; the default branch covers USB.
     */
    private int routeOf(AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                return ROUTE_SPEAKER_PHONE;
            case EARPIECE:
                return ROUTE_EARPIECE;
            case WIRED_HEADSET:
                return wiredHeadsetHasMic ? ROUTE_HEADSET : ROUTE_HEADSET_NO_MIC;
            case BLUETOOTH:
                return ROUTE_BLUETOOTH;
            default:
                return ROUTE_USB;
        }
    }

    /**
     * Applies the device in effect. Without force, nothing is applied when the device is unchanged
     * and the last speaker change took effect.
     */
    private void updateAudioRoute(boolean force) {
        AudioDevice device = deviceInEffect();
        int route = routeOf(device);
        // For example, a headset plug broadcast that leaves the device and route unchanged returns
        // here unless checkSpeaker is set.
        if (!force && device == currentDevice && route == currentRoute && !checkSpeaker) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::updateAudioRoute " + currentDevice + " -> " + device + ", route " + route
                + ", mode " + targetAudioMode);
        // The pre-change state is saved once, before the first change; restoreState clears the
        // flag so a later change saves again.
        if (!stateSaved) {
            savedAudioMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            stateSaved = true;
        }
        // The speakerphone is on only for SPEAKER_PHONE; earpiece, wired headset, bluetooth and
        // USB all turn it off.
        applyModeAndSpeaker(targetAudioMode, device == AudioDevice.SPEAKER_PHONE);
        // Recorded at once even on the asynchronous path, before the worker has made the change.
        currentDevice = device;
        // A forced update with an unchanged route applies the change but reports nothing.
        if (route != currentRoute) {
            currentRoute = route;
            IAudioDeviceEventListener l = listener;
            if (l != null) {
                l.onAudioRouteChanged(route);
            }
        }
    }

    private void applyModeAndSpeaker(int mode, boolean speakerOn) {
        if (useASyncSetSpeaker) {
            // One worker keeps the changes in order; it ends after a second without work.
            if (speakerExecutor == null) {
                // With zero core threads and an unbounded queue, submissions are never rejected,
                // and a single worker is started whenever none is alive.
                speakerExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());
            }
            // Returns before the change is made.
            speakerExecutor.execute(new AudioSpeakerRunnable(mode, speakerOn, audioManager, this));
            return;
        }
        // setMode is skipped for MODE_INVALID or when the mode is already the target.
        if (mode != AudioManager.MODE_INVALID && audioManager.getMode() != mode) {
            audioManager.setMode(mode);
        }
        // The speakerphone is written every time, even when unchanged, so a forced update sets it
        // again.
        audioManager.setSpeakerphoneOn(speakerOn);
        // The state is read back right after it is set; a mismatch makes the next non-forced
        // update apply again.
        setCheckSpeaker(audioManager.isSpeakerphoneOn() != speakerOn);
    }
}
