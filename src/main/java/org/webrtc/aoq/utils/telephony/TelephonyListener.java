/*
 * Callbacks for the three phone call states: idle, ringing and off-hook.
 */
package org.webrtc.aoq.utils.telephony;

public interface TelephonyListener {

    /**
     * 通话状态空闲
     */
    void onCallStateIdle();

    /**
     * 通话状态响铃
     */
    void onCallStateRinging();

    /**
     * 通话状态接通
     */
    void onCallStateOffHook();
}
