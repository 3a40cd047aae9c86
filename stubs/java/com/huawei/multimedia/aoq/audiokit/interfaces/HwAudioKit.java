/*
 * Stand-in for the vendor audio kit, which cannot be had here. No vendor audio service exists on
 * this host, so initialize() reports 2 (not installed) through the callback and no feature can be
 * created.
 */
package com.huawei.multimedia.aoq.audiokit.interfaces;

import android.content.Context;

public class HwAudioKit {
    /**
     * Result reported when the vendor service is not installed.
     */
    private static final int AUDIO_KIT_NOT_INSTALLED = 2;

    public enum FeatureType {
        HWAUDIO_FEATURE_KARAOKE
    }

    private IAudioKitCallback mCallback;

    public HwAudioKit(Context context, IAudioKitCallback callback) {
        mCallback = callback;
    }

    /**
     * Looks for the vendor service; there is none here, so the callback hears "not installed".
     */
    public void initialize() {
        if (mCallback != null) {
            mCallback.onResult(AUDIO_KIT_NOT_INSTALLED);
        }
    }

    public void destroy() {
        mCallback = null;
    }

    /**
     * Without the vendor service no feature exists, so this returns null.
     */
    public HwAudioKaraokeFeatureKit createFeature(FeatureType type) {
        return null;
    }
}
