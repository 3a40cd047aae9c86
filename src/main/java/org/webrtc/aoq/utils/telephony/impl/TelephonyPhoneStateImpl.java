/*
 * Forwards call-state changes to a TelephonyListener through the older PhoneStateListener API,
 * which is used below API level 31. The constructor builds an anonymous PhoneStateListener only on
 * those levels. register stores the context and listener and subscribes for call-state events.
 * unregister stops the events and drops the listener. Incoming events pass through
 * callbackWithState, which maps each known state to one listener method.
 */
package org.webrtc.aoq.utils.telephony.impl;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.webrtc.aoq.utils.PermissionUtil;
import org.webrtc.aoq.utils.telephony.ITelephony;
import org.webrtc.aoq.utils.telephony.TelephonyListener;

public class TelephonyPhoneStateImpl implements ITelephony {
    private static final String TAG = "TelephonyPhoneStateImpl";
    private Context mContext = null;
    private TelephonyListener mTelephonyListener = null;
    private PhoneStateListener mPhoneStateListener = null;
    public TelephonyPhoneStateImpl() {
        // On API 31 and above the listener stays null, so registerTelephonyWithFlag returns early
        // and no events are delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // The incoming number is ignored; only the state is forwarded.
                    callbackWithState(state);
                }
            };
        }
    }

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

    private void registerTelephonyWithFlag(boolean blResgist) {
        if (null == mContext) {
            return ;
        }
        if (null == mPhoneStateListener) {
            return ;
        }
        if (!PermissionUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(TAG, "lack of READ_PHONE_STATE permission");
            return ;
        }
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telManager) {
            return ;
        }
        if (blResgist) {
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            // The listener is discarded after unsubscribing, so a later register on this instance
            // returns early and a new instance is needed.
            mPhoneStateListener = null;
        }
    }

    private void callbackWithState(int state) {
        if (null == mTelephonyListener) {
            return ;
        }
        // Unknown state values produce no callback.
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
