package com.huawei.multimedia.aoq.audiokit.interfaces;

public class HwAudioKaraokeFeatureKit {
    public enum ParameName {
        CMD_SET_VOCAL_VOLUME_BASE
    }

    public int enableKaraokeFeature(boolean enable) {
        return -1;
    }

    public int setParameter(ParameName name, int value) {
        return -1;
    }

    public void destroy() {
    }

    public boolean isKaraokeFeatureSupport() {
        return false;
    }
}
