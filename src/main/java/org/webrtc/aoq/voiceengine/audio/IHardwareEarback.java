/*
 * Operations a hardware earback backend supplies. The shown backends return 0 for success and -1
 * for failure.
 */
package org.webrtc.aoq.voiceengine.audio;

public interface IHardwareEarback {
    public void init();
    public boolean isHardwareEarbackSupported();
    public int enableEarbackFeature(boolean enable);
    public int setHardwareEarbackVolume(int volume);
    public void destroy();

}
