package com.dralelio.common.crash;

import com.dralelio.common.AlivcNativeLoader;

/**
 * Hands a Java crash report to the native core, which writes it to the log.
 */
class AlivcJavaCrash {
    static {
        // Runs on first use of the class, so the library is in place before the native method is
        // bound.
        AlivcNativeLoader.loadLibrary("aoq_client_sdk");
    }

    static native void nativeOnCrashCallback(int pid, long threadId, String threadName, String crashStack);
}
