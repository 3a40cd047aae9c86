package com.huawei.multimedia.aoq.audiokit.interfaces;

import android.content.Context;

public class HwAudioKit {
    public enum FeatureType {
        HWAUDIO_FEATURE_KARAOKE
    }

    public HwAudioKit(Context context, IAudioKitCallback callback) {
    }

    public void initialize() {
    }

    public void destroy() {
    }

    public HwAudioKaraokeFeatureKit createFeature(FeatureType type) {
        return null;
    }
}
