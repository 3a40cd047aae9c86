package org.webrtc.aoq.voiceengine;

class WebRtcAudioEffects {
    static WebRtcAudioEffects create() {
        return null;
    }

    static boolean canUseAcousticEchoCanceler() {
        return false;
    }

    static boolean canUseNoiseSuppressor() {
        return false;
    }

    boolean setAEC(boolean enable) {
        return false;
    }

    boolean setNS(boolean enable) {
        return false;
    }

    void enable(int audioSessionId) {
    }

    void release() {
    }
}
