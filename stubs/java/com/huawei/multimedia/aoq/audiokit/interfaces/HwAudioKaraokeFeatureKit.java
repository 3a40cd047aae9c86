/*
 * Stand-in for the vendor audio kit, which cannot be had here. HwAudioKit never creates this
 * feature on this host; its calls report failure and no support.
 */
package com.huawei.multimedia.aoq.audiokit.interfaces;

public class HwAudioKaraokeFeatureKit {
    /**
     * Returned by the calls that need the vendor service.
     */
    private static final int RESULT_FAILED = -1;

    public enum ParameName {
        CMD_SET_VOCAL_VOLUME_BASE
    }

    public int enableKaraokeFeature(boolean enable) {
        return RESULT_FAILED;
    }

    public int setParameter(ParameName name, int value) {
        return RESULT_FAILED;
    }

    public void destroy() {
    }

    public boolean isKaraokeFeatureSupport() {
        return false;
    }
}
