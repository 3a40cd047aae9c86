package org.webrtc.aoq.voiceengine;

import org.webrtc.aoq.AlivcBusiness;

public class AliRtcAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface IAudioDeviceEventListener {
        void onAudioRouteChanged(int audioRouteType);

        void onAudioInterrupted(boolean interrupted);

        void onAudioFocusChanged(int audioFocusChanged);

        void onAudioVolumeChanged(int mediaVolume, int voiceVolume);
    }

    AliRtcAudioManager(AlivcBusiness alivcBusiness, boolean useASyncSetSpeaker, boolean delayBluetooth, boolean newFocus, int focusUsage) {
    }

    void setAudioDeviceEventListener(IAudioDeviceEventListener listener) {
    }

    void setTargetAudioMode(int mode) {
    }

    void registerAudioFocusChangeListener() {
    }

    void unRegisterAudioFocusChangeListener() {
    }

    void setDefaultAudioDevice(AudioDevice device, boolean flag) {
    }

    void selectAudioDevice(AudioDevice device, boolean flag) {
    }

    void enableBluetoothSCO(boolean enable) {
    }

    void startMonitor() {
    }

    void stopMonitor() {
    }

    void restoreState() {
    }

    void setCheckSpeaker(boolean check) {
    }
}
