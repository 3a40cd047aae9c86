/*
 * Drives hardware earback through AudioManager key=value parameter strings. The constructor runs
 * init, which turns on KTV mode and sets an initial volume of 10. Support is read back from a
 * parameter query. destroy turns off the karaoke and KTV mode parameters and drops both
 * references. After that, init does nothing, the support check returns false, and enable returns
 * -1, while a volume call still returns 0.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;
import android.media.AudioManager;

public class MiHardwareEarback implements IHardwareEarback{
    private static final String TAG = "MiHardwareEarback";
    private Context mContext;
    private AudioManager mAudioManager = null;

    private static final String KARAOKE_ENABLE = "audio_karaoke_enable";
    private static final String KARAOKE_VOLUME = "audio_karaoke_volume";
    private static final String KARAOKE_SUPPORT = "audio_karaoke_support";
    private static final String KARAOKE_KTVMODE = "audio_karaoke_ktvmode";

    MiHardwareEarback (Context context) {
        mContext = context;
        init ();
    }

    @Override
    public void init() {
        if (mContext != null) {
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            // Each call passes one key=value string, here "audio_karaoke_ktvmode=enable".
            mAudioManager.setParameters(KARAOKE_KTVMODE + "=enable");
            mAudioManager.setParameters(KARAOKE_VOLUME + "=10");
        }
    }

    @Override
    public boolean isHardwareEarbackSupported() {
        if (mAudioManager != null) {
            String support = mAudioManager.getParameters(KARAOKE_SUPPORT);
            // A plain substring test: any reply containing "true" counts as supported, and the
            // reply is not parsed further.
            return support.contains("true");
        }
        return false;
    }

    @Override
    public int enableEarbackFeature(boolean enable) {
        if (mAudioManager != null) {
            // Writes "enable" or "disable", as the argument asks.
            mAudioManager.setParameters(KARAOKE_ENABLE + "=" + (enable ? "enable" : "disable"));
            return 0;
        }
        return - 1;
    }

    @Override
    public int setHardwareEarbackVolume(int volume) {
        // Clamp the volume to the range 0..15.
        if (volume < 0){
            volume = 0;
        }
        if (volume > 15) {
            volume = 15;
        }

        if (mAudioManager != null) {
            mAudioManager.setParameters(KARAOKE_VOLUME + "=" + volume);
        }
        // Returns 0 even when no AudioManager is held and nothing was sent.
        return 0;
    }

    @Override
    public void destroy() {
        // The karaoke and ktv mode parameters are turned off before the references are dropped.
        if (mAudioManager != null) {
            mAudioManager.setParameters(KARAOKE_ENABLE + "=disable");
            mAudioManager.setParameters(KARAOKE_KTVMODE + "=disable");
            mAudioManager = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }
}
