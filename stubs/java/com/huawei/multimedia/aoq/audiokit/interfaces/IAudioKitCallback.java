package com.huawei.multimedia.aoq.audiokit.interfaces;

public interface IAudioKitCallback {
    void onResult(int resultCode);
}
