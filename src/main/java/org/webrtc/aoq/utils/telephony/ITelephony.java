/*
 * Contract for attaching one call-state listener to a Context and later releasing it.
 */
package org.webrtc.aoq.utils.telephony;

import android.content.Context;

public interface ITelephony {

    /**
     * 注册监听
     */
    void register(Context context, TelephonyListener telephonyListener);

    /**
     * 取消监听
     */
    void unregister();
}
