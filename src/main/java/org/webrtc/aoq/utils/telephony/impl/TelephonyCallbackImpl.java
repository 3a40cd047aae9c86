/*
 * Forwards system call-state changes to a TelephonyListener through the TelephonyCallback API. The
 * class subclasses TelephonyCallback, so the object registers itself. register stores the context
 * and listener before subscribing. unregister unsubscribes before clearing them, because the
 * shared helper needs the stored context. The system calls onCallStateChanged on the context's
 * main executor, and each of the three known states maps to one listener method.
 */
package org.webrtc.aoq.utils.telephony.impl;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.webrtc.aoq.utils.PermissionUtil;
import org.webrtc.aoq.utils.telephony.ITelephony;
import org.webrtc.aoq.utils.telephony.TelephonyListener;

public class TelephonyCallbackImpl extends TelephonyCallback implements ITelephony,
        TelephonyCallback.CallStateListener {
    private static final String TAG = "TelephonyCallbackImpl";
    private Context mContext = null;
    private TelephonyListener mTelephonyListener = null;

    @Override
    public void register(Context context, TelephonyListener telephonyListener) {
        mContext = context;
        mTelephonyListener = telephonyListener;
        registerTelephonyWithFlag(true);
    }

    @Override
    public void unregister() {
        registerTelephonyWithFlag(false);
        mContext = null;
        mTelephonyListener = null;
    }

    /**
     * register or unregister TelephonyCallback
     */
    private void registerTelephonyWithFlag(boolean blResgist) {
        // With no stored context, as after unregister, the call does nothing, so a second
        // unregister has no effect.
        if (null == mContext) {
            return ;
        }
        // When READ_PHONE_STATE is missing, both register and unregister log the error and return
        // without touching the TelephonyManager.
        if (!PermissionUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(TAG, "lack of READ_PHONE_STATE permission");
            return ;
        }
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telManager) {
            return ;
        }
        if (blResgist) {
            // The main executor makes the listener callbacks run on the main thread.
            telManager.registerTelephonyCallback(mContext.getMainExecutor(), this);
        } else {
            telManager.unregisterTelephonyCallback(this);
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        callbackWithState(state);
    }

    private void callbackWithState(int state) {
        if (null == mTelephonyListener) {
            return ;
        }
        // State values other than the three constants produce no callback.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                mTelephonyListener.onCallStateIdle();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mTelephonyListener.onCallStateRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                mTelephonyListener.onCallStateOffHook();
                break;
        }
    }
}
