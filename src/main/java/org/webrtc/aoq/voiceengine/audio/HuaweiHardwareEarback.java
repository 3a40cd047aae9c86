/*
 * Hardware earback built on the HwAudioKit karaoke feature, with setup finishing asynchronously
 * through onResult. init starts the kit. A result of 0 creates the karaoke feature kit, and a
 * later 1000 records whether the feature is supported and marks the object ready. Until then, the
 * support check returns false, and enable and volume calls return -1. The last accepted volume is
 * kept and re-applied after each enable. destroy releases both kits and returns the object to the
 * not-ready state.
 */
package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;

import com.huawei.multimedia.aoq.audiokit.interfaces.HwAudioKaraokeFeatureKit;
import com.huawei.multimedia.aoq.audiokit.interfaces.HwAudioKit;
import com.huawei.multimedia.aoq.audiokit.interfaces.IAudioKitCallback;

import org.webrtc.aoq.utils.AlivcLog;

public class HuaweiHardwareEarback implements IHardwareEarback, IAudioKitCallback {
    private static final String TAG = "HuaweiHardwareEarback";
    private Context mContext;
    private HwAudioKit mHwAudioKit;
    private HwAudioKaraokeFeatureKit mHwAudioKaraokeFeatureKit;
    private boolean mIsSupportEarback;
    /**
     * Set only by the 1000 result and cleared by destroy. Every operation checks it first.
     */
    private boolean mInited;
    /**
     * Last accepted volume. It starts at 50 and is pushed to the kit after every successful
     * enable.
     */
    private int mVolume;

    HuaweiHardwareEarback(Context context) {
        mContext = context;
        mHwAudioKit = null;
        mHwAudioKaraokeFeatureKit = null;
        mInited = false;
        mIsSupportEarback = false;
        mVolume = 50;
    }

    @Override
    public void init() {
        if (mContext == null) { return; }
        // This object registers as the kit's callback, so results arrive later through onResult
        // rather than from initialize.
        mHwAudioKit = new HwAudioKit(mContext.getApplicationContext(), this);
        mHwAudioKit.initialize();
    }

    @Override
    public boolean isHardwareEarbackSupported() {
        if (!mInited) {return false;}
        return mIsSupportEarback;
    }

    @Override
    public int enableEarbackFeature(boolean enable) {
        // Combines the ready check and the support flag. For example, before onResult(1000)
        // arrives, this returns -1 without touching the kit.
        if (!isHardwareEarbackSupported()) {
            return -1;
        }
        AlivcLog.i(TAG,"[audio]::HuaweiHardwareEarback enableKaraokeFeature enable: " + enable);
        int retCode = -1;
        if (mHwAudioKaraokeFeatureKit != null) {
            retCode = mHwAudioKaraokeFeatureKit.enableKaraokeFeature(enable);
        }
        // A null feature kit leaves retCode at -1, so it is reported as a failure, the same as a
        // non-zero kit status.
        if (retCode != 0) {
            AlivcLog.i(TAG, "[audio]::HuaweiHardwareEarback enableKaraokeFeature failed, retCode: " + retCode);
            return -1;
        }
        // The stored volume's status becomes this method's result, so a volume the kit rejects
        // makes an otherwise successful enable return -1.
        return setHardwareEarbackVolume(mVolume);
    }

    @Override
    public int setHardwareEarbackVolume(int volume) {
        // The volume is stored and 0 is returned even when the feature kit is null, so the value
        // is applied on the next enable. A volume the kit rejects returns -1.
        if (!mInited) {return -1;}
        if (mHwAudioKaraokeFeatureKit != null) {
            int status = mHwAudioKaraokeFeatureKit.setParameter(
                    HwAudioKaraokeFeatureKit.ParameName.CMD_SET_VOCAL_VOLUME_BASE, volume);
            AlivcLog.i(TAG,"[audio]::HuaweiHardwareEarback setVolume setHardwareEarbackVolume: " + volume + ", status: " + status);
            if (status != 0) {
                return -1;
            }
        }
        // Reached only when the kit accepted the value or no feature kit exists. After a non-zero
        // status, mVolume keeps its old value.
        mVolume = volume;
        return 0;
    }

    @Override
    public void destroy() {
        AlivcLog.i(TAG, "[audio]::HuaweiHardwareEarback destroy");
        // The feature kit is destroyed before the kit that created it. Both references are nulled,
        // so a second destroy leaves them untouched.
        if (mHwAudioKaraokeFeatureKit != null) {
            mHwAudioKaraokeFeatureKit.destroy();
            mHwAudioKaraokeFeatureKit = null;
        }
        if (mHwAudioKit != null) {
            mHwAudioKit.destroy();
            mHwAudioKit = null;
        }
        mIsSupportEarback = false;
        mInited = false;
    }

    // Result codes: 0 = kit initialized, 2 = kit not installed, 1000 = karaoke feature ready.
    @Override
    public void onResult(int resultCode) {
        switch (resultCode) {
            case 0:
                // Creating the feature only starts its own setup. Its readiness arrives later as
                // the 1000 result.
                if (mHwAudioKit != null) {
                    AlivcLog.i(TAG,"[audio]::HuaweiHardwareEarback HwAudioKit init success");
                    mHwAudioKaraokeFeatureKit = (HwAudioKaraokeFeatureKit) mHwAudioKit.createFeature(HwAudioKit.FeatureType.HWAUDIO_FEATURE_KARAOKE);
                    if (mHwAudioKaraokeFeatureKit == null) {
                        AlivcLog.e(TAG,"[audio]::HuaweiHardwareEarback createFeature failed");
                    }
                }
                else {
                    AlivcLog.e(TAG,"[audio]::HuaweiHardwareEarback HwAudioKit init failed");
                }
                break;

            case 2:
                AlivcLog.e(TAG,"[audio]::HuaweiHardwareEarback HwAudioKit not installed");
                break;

            case 1000:
                // Support is read once here and cached. Later support checks return this snapshot
                // without asking the kit again.
                mIsSupportEarback = mHwAudioKaraokeFeatureKit.isKaraokeFeatureSupport();
                mInited = true;
                AlivcLog.i(TAG,"[audio]::HuaweiHardwareEarback HwAudioKaraokeFeatureKit init success, IsSupportEarback: " + mIsSupportEarback);
                break;

            default:
                AlivcLog.e(TAG,"[audio]::HuaweiHardwareEarback OnResult error number: " + resultCode);
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        AlivcLog.i(TAG, "[audio]::HuaweiHardwareEarback finalize");
        destroy();
        super.finalize();
    }
}
