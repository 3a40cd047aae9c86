package org.webrtc.aoq.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * Platform acoustic echo canceler and noise suppressor for one recording session. setAEC and
 * setNS say what is wanted; enable attaches the wanted effects that the platform has to the
 * session, and release detaches them.
 */
class WebRtcAudioEffects {
    private static final String TAG = "WebRtcAudioEffects";

    private AcousticEchoCanceler aec = null;
    private NoiseSuppressor ns = null;

    private boolean shouldEnableAec = false;
    private boolean shouldEnableNs = false;

    static WebRtcAudioEffects create() {
        return new WebRtcAudioEffects();
    }

    static boolean canUseAcousticEchoCanceler() {
        return WebRtcAudioUtils.BuiltInAECIsAvailable();
    }

    /**
     * Any exception from the availability check counts as unavailable.
     */
    static boolean canUseNoiseSuppressor() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    private WebRtcAudioEffects() {
    }

    /**
     * Returns false when the echo canceler is asked for but the platform has none. Applies at once
     * to an attached effect, else at the next enable.
     */
    boolean setAEC(boolean enable) {
        // The wanted flag is cleared, so a later enable does not try to attach the effect.
        if (enable && !canUseAcousticEchoCanceler()) {
            AlivcLog.w(TAG, "[audio]::Platform AEC is not available");
            shouldEnableAec = false;
            return false;
        }
        shouldEnableAec = enable;
        // Turning it off leaves the effect attached but disabled until release.
        if (aec != null) {
            aec.setEnabled(enable);
        }
        return true;
    }

    /**
     * Returns false when the noise suppressor is asked for but the platform has none.
     */
    boolean setNS(boolean enable) {
        if (enable && !canUseNoiseSuppressor()) {
            AlivcLog.w(TAG, "[audio]::Platform NS is not available");
            shouldEnableNs = false;
            return false;
        }
        shouldEnableNs = enable;
        if (ns != null) {
            ns.setEnabled(enable);
        }
        return true;
    }

    /**
     * Drops the effects of any earlier session first, so at most one of each is attached. If
     * creation fails, the field stays null and the effect is skipped.
     */
    void enable(int audioSessionId) {
        AlivcLog.i(TAG, "[audio]::enable, audioSession: " + audioSessionId + ", aec: " + shouldEnableAec
                + ", ns: " + shouldEnableNs);
        release();
        if (shouldEnableAec && canUseAcousticEchoCanceler()) {
            aec = AcousticEchoCanceler.create(audioSessionId);
            if (aec != null) {
                int status = aec.setEnabled(true);
                AlivcLog.i(TAG, "[audio]::AcousticEchoCanceler enabled: " + aec.getEnabled() + ", status: " + status);
            } else {
                AlivcLog.e(TAG, "[audio]::Failed to create the AcousticEchoCanceler instance");
            }
        }
        if (shouldEnableNs && canUseNoiseSuppressor()) {
            ns = NoiseSuppressor.create(audioSessionId);
            if (ns != null) {
                int status = ns.setEnabled(true);
                AlivcLog.i(TAG, "[audio]::NoiseSuppressor enabled: " + ns.getEnabled() + ", status: " + status);
            } else {
                AlivcLog.e(TAG, "[audio]::Failed to create the NoiseSuppressor instance");
            }
        }
    }

    /**
     * Each field is nulled, so a second call does nothing.
     */
    void release() {
        if (aec != null) {
            aec.release();
            aec = null;
        }
        if (ns != null) {
            ns.release();
            ns = null;
        }
    }
}
