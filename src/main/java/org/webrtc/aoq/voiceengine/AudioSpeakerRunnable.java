/*
 * Applies an audio mode and a speakerphone state on whichever thread runs it. It then reads the
 * speaker state back and passes true to setCheckSpeaker when that state differs from the requested
 * one.
 */
package org.webrtc.aoq.voiceengine;

import android.media.AudioManager;

import org.webrtc.aoq.utils.AlivcLog;

class AudioSpeakerRunnable implements Runnable {
    private final int audioMode;
    private final boolean speakerOn;
    private final AudioManager mAudioManager;
    private final AliRtcAudioManager mAliRtcAudioManager;

    public AudioSpeakerRunnable(int audioMode, boolean speakerOn, AudioManager audioManager,
                                AliRtcAudioManager aliRtcAudioManager) {
        this.audioMode = audioMode;
        this.speakerOn = speakerOn;
        this.mAudioManager = audioManager;
        mAliRtcAudioManager = aliRtcAudioManager;
    }

    @Override
    public void run() {

        // limit set audio mode
        if ((audioMode != AudioManager.MODE_INVALID) && (mAudioManager.getMode() != audioMode)) {
            mAudioManager.setMode(audioMode);
        }

        mAudioManager.setSpeakerphoneOn(speakerOn);

        final boolean setSpeaker = mAudioManager.isSpeakerphoneOn();
        AlivcLog.i("AliRtcAudioManager", "setSpeakerphoneOn ASync end, current status=" + setSpeaker + ", mode=" + audioMode);

        mAliRtcAudioManager.setCheckSpeaker(setSpeaker != speakerOn);
    }
}
