/*
 * Stand-in for the vendor audio kit, which cannot be had here. It declares only what
 * HuaweiHardwareEarback uses.
 */
package com.huawei.multimedia.aoq.audiokit.interfaces;

/**
 * Receives the kit's results: 0 kit ready, 2 kit not installed, 1000 feature ready.
 */
public interface IAudioKitCallback {
    void onResult(int resultCode);
}
