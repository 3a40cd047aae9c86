/*
 * A backend with no effect: it ignores the context, reports no support, and its enable and volume
 * calls return 0 without doing anything.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;

public class OppoHardwareEarback implements IHardwareEarback {

    OppoHardwareEarback (Context context) {

    }

    @Override
    public void init() {

    }

    @Override
    public boolean isHardwareEarbackSupported() {
        return false;
    }

    @Override
    public int enableEarbackFeature(boolean enable) {
        return 0;
    }

    @Override
    public int setHardwareEarbackVolume(int volume) {
        return 0;
    }

    @Override
    public void destroy() {

    }
}
