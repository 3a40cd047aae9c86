package com.dralelio.component.capture;

public class JNIUtils {
    public static int VideoFormatToNative(int androidFormat) {
        return androidFormat;
    }
}
