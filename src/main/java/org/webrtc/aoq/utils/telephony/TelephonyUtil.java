package org.webrtc.aoq.utils.telephony;

import android.content.Context;
import android.os.Build;

import org.webrtc.aoq.utils.telephony.impl.TelephonyCallbackImpl;
import org.webrtc.aoq.utils.telephony.impl.TelephonyPhoneStateImpl;

public class TelephonyUtil implements ITelephony {

    private ITelephony mTelephonyImpl = null;

    /**
     * register phone state listener
     * if the device runs an API level earlier than 31, it will register PhoneStateListener
     * if the device runs API 31 and later, it will register TelephonyCallback
     */
    @Override
    public void register(Context context, TelephonyListener telephonyListener) {
        // Choice is made on every register, so a repeated register replaces the old impl without
        // unregistering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API level 31) first added TelephonyCallback.
            // PhoneStateListener is deprecated
            mTelephonyImpl = new TelephonyCallbackImpl();
        } else {
            mTelephonyImpl = new TelephonyPhoneStateImpl();
        }
        // Registration may silently do nothing if the context is null, READ_PHONE_STATE is missing
        // or no TelephonyManager exists.
        mTelephonyImpl.register(context, telephonyListener);
    }

    /**
     * unregister phone state listener
     */
    @Override
    public void unregister() {
        if (mTelephonyImpl != null) {
            mTelephonyImpl.unregister();
        }
        // Cleared even when null so a later unregister is a no-op.
        mTelephonyImpl = null;
    }
}
