package com.dralelio.component.capture;

import android.graphics.ImageFormat;

/**
 * Conversions between Android values and the native engine's.
 */
public class JNIUtils {
    // The native pixel formats, as AoqClientEngine.AoqVideoPixelFormat numbers them.
    private static final int NATIVE_FORMAT_UNKNOWN = 0;
    /**
     * These values must stay equal to the native enum's numbering; no Android format maps to 2
     * here.
     */
    private static final int NATIVE_FORMAT_I420 = 1;
    private static final int NATIVE_FORMAT_NV21 = 3;

    /**
     * An android.graphics.ImageFormat code as the native pixel format: NV21 stays NV21, flexible
     * YUV 4:2:0 is read as I420, anything else (YV12's V-before-U order too) is unknown.
     */
    public static int VideoFormatToNative(int androidFormat) {
        switch (androidFormat) {
            case ImageFormat.NV21:
                return NATIVE_FORMAT_NV21;
            case ImageFormat.YUV_420_888:
                return NATIVE_FORMAT_I420;
            default:
                return NATIVE_FORMAT_UNKNOWN;
        }
    }
}
